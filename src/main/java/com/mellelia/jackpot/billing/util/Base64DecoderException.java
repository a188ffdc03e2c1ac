package com.mellelia.jackpot.billing.util;

/**
 * Thrown by Base64.decode for input that is not Base64.
 */
public class Base64DecoderException extends Exception {
	/**
	 * Checked, so every caller of decode has to deal with bad input.
	 */
	public Base64DecoderException(String message) {
		super(message);
	}
}
