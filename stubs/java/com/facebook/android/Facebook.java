/*
 * Stand-in for the Facebook SDK's session: Facebook's sign-in and Graph API can't be reached here.
 * authorize signs a local user in (a token and an expiry) and request("me") answers that user.
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/** The local user that authorize signs in: the machine's user. */
	public static String localUserName = System.getProperty("user.name", "");

	private static final long SESSION_LENGTH = 60 * 60 * 1000L;

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/**
	 * Unlike the SDK, which opens a sign-in dialog, this stub ignores activity, permissions and
	 * activityCode and calls onComplete at once with a generated token.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		accessToken = appId + ":" + UUID.randomUUID();
		accessExpires = System.currentTimeMillis() + SESSION_LENGTH;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(SESSION_LENGTH / 1000));
		listener.onComplete(values);
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/** Answers "me" with the signed-in user's name; anything else, or no session, with an error. */
	public String request(String graphPath) throws JSONException {
		JSONObject answer = new JSONObject();
		if (isSessionValid() && graphPath.equals("me")) {
			answer.put("name", localUserName);
		} else {
			answer.put("error", new JSONObject().put("message", "no valid session for " + graphPath));
		}
		return answer.toString();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}
}
