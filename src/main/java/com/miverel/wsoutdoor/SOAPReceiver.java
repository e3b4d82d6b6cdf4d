/*
 * A ResultReceiver that passes each result code and Bundle on to the one Receiver last given to
 * setReceiver.
 */
package com.miverel.wsoutdoor;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Hands each result that SOAPHelper sends to the Receiver set on it.
 */
public class SOAPReceiver extends ResultReceiver {
	private Receiver mReceiver;

	public SOAPReceiver(Handler handler) {
		super(handler);
	}

	public void setReceiver(Receiver receiver) {
		mReceiver = receiver;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// setReceiver must be called before the first result arrives, or this throws
		// NullPointerException.
		mReceiver.onReceiveResult(resultCode, resultData);
	}

	public interface Receiver {
		public void onReceiveResult(int resultCode, Bundle resultData);
	}
}
