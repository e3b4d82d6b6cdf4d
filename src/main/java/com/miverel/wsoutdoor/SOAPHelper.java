/*
 * Runs SOAP 1.0 calls on an IntentService worker thread. startService packs the server host,
 * operation name, string parameters and a ResultReceiver into an Intent. onHandleIntent unpacks
 * them, builds a request in the fixed namespace, posts it over HTTPS to the fixed path and reports
 * back through the receiver. The response headers of each successful call are kept in a static
 * field and sent as the outgoing headers of later calls in the process, so calls share that state
 * in the order they complete.
 */
package com.miverel.wsoutdoor;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.HashMap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;

public class SOAPHelper extends IntentService {
	private static final String TAG = SOAPHelper.class.getSimpleName();

	private static final String ACTION_SEND = "com.miverel.esafeme.launcher.action.SEND";
	private static final String EXTRA_SERVER = "com.miverel.esafeme.launcher."
			+ TAG + ".extra.SERVER";
	private static final String EXTRA_FUNCTION = "com.miverel.esafeme.launcher."
			+ TAG + ".extra.FUNCTION";
	private static final String EXTRA_PARAMS = "com.miverel.esafeme.launcher."
			+ TAG + ".extra.PARAMS";
	private static final String EXTRA_RECEIVER = "com.miverel.esafeme.launcher."
			+ TAG + ".extra.RECEIVER";

	private static final String NAMESPACE = "urn:WS_OutDoor";
	private static final String URL = "/WS_OUTDOOR_WEB/awws/WS_OutDoor.awws";

	/**
	 * Holds the headers of the last successful response. While it is null, no outgoing header is
	 * set.
	 */
	private static Element[] header = null;

	public SOAPHelper() {
		super("SOAPHelper");
	}

	/**
	 * The map must be a HashMap because it travels as a Serializable extra, and the receiver
	 * travels as a Parcelable.
	 */
	public static void startService(Context context, String server,
			String function, HashMap<String, String> params,
			SOAPReceiver receiver) {
		Intent intent = new Intent(context, SOAPHelper.class);
		intent.setAction(ACTION_SEND);
		intent.putExtra(EXTRA_SERVER, server);
		intent.putExtra(EXTRA_FUNCTION, function);
		intent.putExtra(EXTRA_RECEIVER, receiver);
		intent.putExtra(EXTRA_PARAMS, params);
		context.startService(intent);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_SEND.equals(action)) {
				final String server = intent.getStringExtra(EXTRA_SERVER);
				final String function = intent.getStringExtra(EXTRA_FUNCTION);
				final HashMap<String, String> params = (HashMap<String, String>) intent
						.getSerializableExtra(EXTRA_PARAMS);
				final ResultReceiver receiver = intent
						.getParcelableExtra(EXTRA_RECEIVER);

				// Each map entry becomes one child property named by its key, in HashMap iteration
				// order.
				SoapObject request = new SoapObject(NAMESPACE, function);

				if (params != null) {
					for (String key : params.keySet()) {
						request.addProperty(key, params.get(key));
					}
				}

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER10);

				envelope.setOutputSoapObject(request);
				envelope.dotNet = false;
				if (header != null) {
					envelope.headerOut = header;
				}

				Bundle bundle = new Bundle();
				HttpTransportSE httpRequest = new HttpTransportSE("https://"
						+ server + URL);
				try {
					// The SOAP action is namespace, slash, operation, for example
					// "urn:WS_OutDoor/GEN_Register".
					httpRequest.call(NAMESPACE + "/" + function, envelope);
					SoapPrimitive response = (SoapPrimitive) envelope
							.getResponse();
					bundle.putString("data", response.toString());
					// The headers are stored only after the response has been read, so a failed
					// call leaves the previous headers in place.
					header = envelope.headerIn;
					// 1 = success, 2 = failure
					receiver.send(1, bundle);
				} catch (Exception e) {
					// Any exception, including a non-primitive response, reports code 2 with the
					// exception's message under "response".
					bundle.putString("response", e.getMessage());
					receiver.send(2, bundle);
				}
			}
		}
	}
}
