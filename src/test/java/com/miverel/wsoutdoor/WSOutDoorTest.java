/*
 * Robolectric tests that drive WSOutDoor against a local WSOutDoorServer. Each test checks both
 * what the Receiver gets and the SOAP functions the server saw, in order. Each test clears the
 * client's static token and starts a fresh server. send can force the server's reply and then
 * runs, by hand, the SOAPHelper service starts the client queued.
 */
package com.miverel.wsoutdoor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WSOutDoorTest implements WSOutDoor.Receiver {
	/**
	 * The server's reply to GET_Data with sCode 42 once the token passes: its Status and Message
	 * defaults, then the parameters left after sJeton is removed.
	 */
	private static final String OK = "{\"Status\":\"OK\",\"Message\":\"\",\"sCode\":\"42\"}";
	private static final String INVALID = "{\"Status\":\"KO\",\"Message\":\"Invalid token\"}";

	private WSOutDoorServer mServer;
	private final StringBuilder mGot = new StringBuilder();

	/**
	 * The server builds identifiers in UTC over ten-minute windows. A client identifier made in
	 * local time here would be 5 h 30 off and refused.
	 */
	@Before
	public void setUp() throws Exception {
		// Each test starts with no token, in a zone half an hour off UTC.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		// mToken is static, so without this reset a token from an earlier test would skip
		// registration.
		Field token = WSOutDoor.class.getDeclaredField("mToken");
		token.setAccessible(true);
		token.set(null, "");
		mServer = new WSOutDoorServer();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private static void runServices() {
		Intent intent;
		// The cap of nine ends the loop even if each handled service queues another start.
		for (int i = 0; i < 9 && (intent = shadowOf(getApplication()).getNextStartedService()) != null; i++) {
			Robolectric.buildIntentService(SOAPHelper.class, intent).create().handleIntent().destroy();
		}
	}

	private String send(String next) {
		// Null lets the server answer normally; any other value answers every call of this send,
		// the register call included.
		mServer.mNext = next;
		mGot.setLength(0);
		new WSOutDoor(getApplication(), "localhost:" + mServer.mPort, "GET_Data",
				new HashMap<>(Map.of("sCode", "42")), this).send();
		runServices();
		return mGot.toString();
	}

	@Override
	public void onDataReceived(String data) {
		mGot.append(data);
	}

	@Override
	public void onErrorReceived(String error) {
		mGot.append("error " + error);
	}

	@Test
	public void firstCallRegistersThenCallsWithToken() {
		assertEquals(OK, send(null));
		assertEquals("GEN_Register GET_Data ", mServer.mCalls);
	}

	@Test
	public void laterCallsReuseToken() {
		send(null);
		assertEquals(OK, send(null));
		assertEquals("GEN_Register GET_Data GET_Data ", mServer.mCalls);
	}

	@Test
	public void refusedTokenRegistersAgainAndRepeats() {
		send(null);
		mServer.mTokens.clear();
		// With the tokens cleared, the stored token is refused, so the client registers and
		// repeats GET_Data.
		assertEquals(OK, send(null));
		// The forced reply also answers the register call, so the repeat is refused too and the
		// reply is passed on without a further retry.
		assertEquals(INVALID, send(INVALID));
		assertEquals("ERROR : Invalid Key", send("ERROR : Invalid Key"));
		assertEquals("-1", send("-1"));
		// One registration, then four sends of three calls each: 2 + 4 × 3 = 14 names.
		assertEquals("GEN_Register GET_Data" + " GET_Data GEN_Register GET_Data".repeat(4) + " ",
				mServer.mCalls);
	}

	@Test
	public void repliesReachTheReceiver() {
		// An empty register reply stops the exchange after one call and leaves the receiver's text
		// empty.
		assertEquals("", send(""));
		assertEquals("GEN_Register ", mServer.mCalls);
		send(null);
		String ko = INVALID.replace("Invalid token", "Closed");
		assertEquals(ko, send(ko));
		assertEquals("Bonjour", send("Bonjour"));
		// With a token held, an empty GET_Data reply reaches onErrorReceived with empty text.
		assertEquals("error ", send(""));
		mServer.stop();
		assertEquals("error Connection refused", send(null));
	}

	@Test
	public void soapHelperSendsLastReplyHeader() {
		SOAPReceiver receiver = new SOAPReceiver(new Handler());
		receiver.setReceiver((resultCode, resultData) -> mGot.append(resultCode + resultData.getString("data")));
		for (int i = 0; i < 2; i++) {
			SOAPHelper.startService(getApplication(), "localhost:" + mServer.mPort, "GET_Data",
					new HashMap<>(), receiver);
			runServices();
		}
		// No sJeton is sent, so the server refuses both calls, and each result arrives with code
		// 1.
		assertEquals(("1" + INVALID).repeat(2), mGot.toString());
		// The first reply's header counter is 1 and the second request carries it back, so the
		// last header in reads 1, not 2.
		assertEquals("1", mServer.mHeader);
	}
}
