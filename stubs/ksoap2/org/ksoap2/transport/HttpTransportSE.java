// Stands in for ksoap2's HttpTransportSE.
package org.ksoap2.transport;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;

public class HttpTransportSE {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestProperty("SOAPAction", soapAction);
		KXmlSerializer out = new KXmlSerializer();
		out.setOutput(connection.getOutputStream(), "UTF-8");
		out.startTag(ENV, "Envelope").startTag(ENV, "Header");
		for (Element element : envelope.headerOut) {
			element.write(out);
		}
		out.endTag(ENV, "Header").startTag(ENV, "Body");
		SoapObject request = (SoapObject) envelope.bodyOut;
		out.startTag(request.namespace, request.name);
		for (Map.Entry<String, Object> property : request.properties.entrySet()) {
			out.startTag("", property.getKey()).text(String.valueOf(property.getValue()))
					.endTag("", property.getKey());
		}
		out.endTag(request.namespace, request.name).endTag(ENV, "Body").endTag(ENV, "Envelope");
		out.endDocument();

		// An HTTP error status makes getInputStream throw.
		KXmlParser in = new KXmlParser();
		in.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		in.setInput(connection.getInputStream(), null);
		Document reply = new Document();
		reply.parse(in);
		Element root = reply.getRootElement();
		int header = root.indexOf(ENV, "Header", 0);
		envelope.headerIn = header < 0 ? null : elements(root.getElement(header));
		Element response = elements(root.getElement(ENV, "Body"))[0];
		// A Fault makes call throw a plain Exception here; ksoap2 instead stores a SoapFault in
		// bodyIn and throws it from getResponse.
		if (response.getName().equals("Fault")) {
			throw new Exception("SOAP Fault");
		}
		// An entity splits the text into several nodes.
		Element result = elements(response)[0];
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < result.getChildCount(); i++) {
			if (result.isText(i)) {
				text.append(result.getText(i));
			}
		}
		envelope.bodyIn = new SoapPrimitive(text.toString());
	}

	private static Element[] elements(Node node) {
		ArrayList<Element> elements = new ArrayList<>();
		for (int i = 0; i < node.getChildCount(); i++) {
			if (node.getType(i) == Node.ELEMENT) {
				elements.add(node.getElement(i));
			}
		}
		return elements.toArray(new Element[0]);
	}
}
