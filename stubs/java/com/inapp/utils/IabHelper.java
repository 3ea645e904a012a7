/*
 * Stand-in for the in-app billing helper: the store can't be reached here. Every purchase answers
 * unpaid, unless a test's own call to markPurchased has marked that sku bought.
 */
package com.inapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private final Set<String> purchased = new HashSet<String>();

	public IabHelper(Context context) {
	}

	/** For tests only: the store will answer that sku as bought. */
	public void markPurchased(String sku) {
		purchased.add(sku);
	}

	public boolean subscriptionsSupported() {
		return true;
	}

	/**
	 * Answers the listener at once, with no setup check or store call, unlike the real helper.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		if (purchased.contains(sku)) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
					new Purchase(sku, extraData));
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing unavailable: " + sku + " is not purchased"), null);
		}
	}

	/**
	 * Always false here.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
