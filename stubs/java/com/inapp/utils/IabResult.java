/* Stand-in for the billing helper's result (see IabHelper): a response code and its message. */
package com.inapp.utils;

public class IabResult {
	private final int response;
	private final String message;

	/**
	 * Unlike the real class, it appends no response description to message.
	 */
	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isFailure() {
		return response != IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public String toString() {
		return "IabResult: " + message;
	}
}
