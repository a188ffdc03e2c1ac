package com.mellelia.jackpot.billing.util;

/**
 * Strict Base64 decoding: android.util.Base64 skips characters outside the alphabet, this refuses them.
 */
public class Base64 {
	public static byte[] decode(String s) throws Base64DecoderException {
		// Whitespace and '=' padding pass; any other character outside the alphabet fails before
		// decoding.
		if (!s.matches("[A-Za-z0-9+/=\\s]*")) {
			throw new Base64DecoderException("Bad Base64 input character");
		}
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
