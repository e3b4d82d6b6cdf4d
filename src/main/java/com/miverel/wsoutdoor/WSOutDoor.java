/*
 * Wraps one web-service call with token handling. When the process-wide token is empty, send()
 * first calls GEN_Register with an encrypted time-based identifier, stores the returned token and
 * then calls the target function, passing the token as sJeton. Otherwise it calls the function
 * directly. handleData parses the reply as JSON and forwards it to the Receiver, but an
 * invalid-token or key-error reply triggers at most one re-registration per send(). Transport
 * failures reach onErrorReceived.
 */
package com.miverel.wsoutdoor;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class WSOutDoor {
	private static final String TAG = WSOutDoor.class.getSimpleName();

	/**
	 * Static, so a token obtained by any instance is reused by every later instance until it is
	 * replaced.
	 */
	private static String mToken = "";
	private String mServer;

	private Context mContext;
	private Receiver mReceiver;
	private HashMap<String, String> mParams;
	private String mFunction;
	/**
	 * Set once this send() has called GEN_Register, which limits each send() to a single
	 * registration.
	 */
	private boolean mRegistered;

	public WSOutDoor(Context context, String server, String function,
			HashMap<String, String> params, Receiver receiver) {
		mContext = context;
		mServer = server;
		mFunction = function;
		mParams = params;
		mReceiver = receiver;
	}

	public void send() {
		mRegistered = false;
		if (TextUtils.isEmpty(mToken)) {
			GEN_Register();
		} else {
			requestFunc();
		}
	}

	private void GEN_Register() {
		mRegistered = true;
		HashMap<String, String> paramsRegister = new HashMap<String, String>();
		paramsRegister.put("sIdentifiant", Encryption.encrypt(getIdentifier()));

		// The no-argument Handler binds to the calling thread's Looper, so results are delivered
		// on the thread that called send().
		SOAPReceiver soapReceiver = new SOAPReceiver(new Handler());
		soapReceiver.setReceiver(new SOAPReceiver.Receiver() {
			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
				switch (resultCode) {
				case 1:
					handleToken(resultData);
					break;
				case 2:
					handleError(resultData);
					break;
				default:
					break;
				}
			}
		});

		SOAPHelper.startService(mContext, mServer, "GEN_Register",
				paramsRegister, soapReceiver);
	}

	private void requestFunc() {
		// Writes into the caller's own map, so mParams must be non-null and mutable, and it keeps
		// sJeton afterwards.
		mParams.put("sJeton", mToken);

		SOAPReceiver soapReceiver = new SOAPReceiver(new Handler());
		soapReceiver.setReceiver(new SOAPReceiver.Receiver() {
			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
				switch (resultCode) {
				case 1:
					handleData(resultData);
					break;
				case 2:
					handleError(resultData);
					break;
				default:
					break;
				}
			}
		});

		SOAPHelper.startService(mContext, mServer, mFunction, mParams,
				soapReceiver);
	}

	private void handleToken(Bundle bundle) {
		if (bundle != null) {
			String token = bundle.getString("data");
			// An empty or missing token ends the chain without any callback to the Receiver.
			if (!TextUtils.isEmpty(token)) {
				mToken = token;
				requestFunc();
			}
		}
	}

	private void handleData(Bundle bundle) {
		if (bundle != null) {
			String data = bundle.getString("data");
			if (!TextUtils.isEmpty(data)) {
				try {
					JSONObject jsonObject = new JSONObject(data);
					String status = jsonObject.getString("Status");
					String message = jsonObject.getString("Message");

					// A rejected token triggers a new registration, which repeats the request, unless
					// this send() has registered already. A status other than OK or KO produces no
					// callback.
					if (status.equals("KO")) {
						if (message.equalsIgnoreCase("Invalid token") && !mRegistered) {
							GEN_Register();
						} else {
							if (mReceiver != null) {
								mReceiver.onDataReceived(data);
							}
						}
					} else if (status.equals("OK")) {
						if (mReceiver != null) {
							mReceiver.onDataReceived(data);
						}
					}
				} catch (JSONException e) {
					// For a reply that is not JSON, the exact key-error text or "-1" triggers a
					// registration if none has happened yet in this send(). Any other text is
					// passed on as data.
					if ((data.equalsIgnoreCase("ERROR : Invalid Key")
							|| data.equals("-1")) && !mRegistered) {
						GEN_Register();
					} else {
						if (mReceiver != null) {
							mReceiver.onDataReceived(data);
						}
					}
				}
			} else {
				// An empty or missing reply is reported as an error with an empty message.
				if (mReceiver != null) {
					mReceiver.onErrorReceived("");
				}
			}
		}
	}

	private void handleError(Bundle bundle) {
		if (bundle != null) {
			// This can be null when the exception carried no message.
			String error = bundle.getString("response");
			if (mReceiver != null) {
				mReceiver.onErrorReceived(error);
			}
		}
	}

	// Identifier built from the UTC date and hour plus the minutes rounded
	// down to the nearest ten.
	private String getIdentifier() {
		final long now = System.currentTimeMillis();
		// The minute is taken directly from epoch milliseconds, which matches the UTC minute.
		final int minute = (int) (now / 60000 % 60);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd - HH");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String date = sdf.format(now);

		// At minute 37, minute / 10 is 3 and the suffix ends in "30". At minute 5 it ends in "00".
		// The identifier therefore stays the same throughout each ten-minute window.
		return "Bienvenue chez EXAMPLECORP le " + date + minute / 10 + "0";
	}

	public interface Receiver {
		public void onDataReceived(String data);

		public void onErrorReceived(String error);
	}
}
