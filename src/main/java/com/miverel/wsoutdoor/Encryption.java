/*
 * Encrypts text with AES/ECB under a fixed key and Base64-encodes the result; with no IV, equal
 * input always gives equal output, so two results can be compared as plain strings.
 */
package com.miverel.wsoutdoor;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the identifier that GEN_Register sends; the server checks it with the same key.
 */
public class Encryption {
	private static final String KEY = "WS_OutDoor_Key16";

	public static String encrypt(String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"));
			// NO_WRAP keeps the Base64 text on one line.
			return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
