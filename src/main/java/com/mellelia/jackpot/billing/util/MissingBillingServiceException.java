package com.mellelia.jackpot.billing.util;

/**
 * An exception that can be thrown when billing related intents are fired before the billing service has been assigned.
 */
public class MissingBillingServiceException extends RuntimeException {
	/**
	 * Unchecked, so callers may skip it; purchase() catches it and reports failure code 101.
	 */
	public MissingBillingServiceException(String message) {
		super(message);
	}
}
