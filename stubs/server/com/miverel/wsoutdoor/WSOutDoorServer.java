// Stands in for the WS_OutDoor web service, over HTTPS on localhost.
package com.miverel.wsoutdoor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;

public class WSOutDoorServer {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private final HttpsServer mServer;
	public final int mPort;
	public final HashSet<String> mTokens = new HashSet<>();
	// The functions called, the last header in, and the reply while set.
	public String mCalls = "";
	public String mHeader;
	public String mNext;
	private int mReplies;

	public WSOutDoorServer() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		keys.init(KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")),
				password), password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		mServer = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mServer.createContext("/WS_OUTDOOR_WEB/awws/WS_OutDoor.awws", this::handle);
		mServer.start();
		mPort = mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Document request = new Document();
		try {
			KXmlParser in = new KXmlParser();
			in.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			in.setInput(exchange.getRequestBody(), null);
			request.parse(in);
		} catch (Exception e) {
			throw new IOException(e);
		}
		Element header = request.getRootElement().getElement(0);
		mHeader = header.getChildCount() > 0 ? header.getElement(0).getText(0) : null;
		Element call = request.getRootElement().getElement(1).getElement(0);
		String function = call.getName();
		mCalls += function + " ";
		LinkedHashMap<String, String> params = new LinkedHashMap<>();
		params.put("Status", "OK");
		params.put("Message", "");
		for (int i = 0; i < call.getChildCount(); i++) {
			Element param = call.getElement(i);
			params.put(param.getName(), param.getChildCount() > 0 ? param.getText(0) : "");
		}
		String result = mNext != null ? mNext : answer(function, params);
		exchange.sendResponseHeaders(200, 0);
		exchange.getResponseBody().write(("<v:Envelope xmlns:v=\"" + ENV + "\"><v:Header><Replies>"
				+ ++mReplies + "</Replies></v:Header><v:Body><Response><result>"
				+ result.replace("&", "&amp;").replace("<", "&lt;")
				+ "</result></Response></v:Body></v:Envelope>").getBytes("UTF-8"));
		exchange.close();
	}

	private String answer(String function, LinkedHashMap<String, String> params) {
		if (function.equals("GEN_Register")) {
			String identifier = params.get("sIdentifiant");
			long now = System.currentTimeMillis();
			if (!identifier.equals(identifier(now)) && !identifier.equals(identifier(now - 600000))) {
				return "";
			}
			String token = UUID.randomUUID().toString();
			mTokens.add(token);
			return token;
		}
		if (!mTokens.contains(params.remove("sJeton"))) {
			return "{\"Status\":\"KO\",\"Message\":\"Invalid token\"}";
		}
		return new JSONObject(params).toString();
	}

	// The identifier that WSOutDoor sends in the ten minutes holding the given time, encrypted.
	private static String identifier(long time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd - HHmm");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return Encryption.encrypt("Bienvenue chez EXAMPLECORP le "
				+ format.format(time).substring(0, 14) + "0");
	}
}
