/*
 * Stand-in for the Facebook SDK's request runner (see Facebook): each request runs on its own
 * thread; a post with a valid session is kept in posts and answered, as the service answers, with
 * the new post's id ({"id":"1"}), and without one the listener gets onFacebookError.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	/** What was posted, each with its graph path under "path". */
	public static final List<Bundle> posts = Collections.synchronizedList(new ArrayList<Bundle>());

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				if (!facebook.isSessionValid()) {
					listener.onFacebookError(new FacebookError("no valid session"), state);
					return;
				}
				Bundle post = new Bundle(parameters);
				post.putString("path", graphPath);
				post.putString("method", httpMethod);
				posts.add(post);
				// The returned id is only the count of posts kept so far, so it restarts at 1
				// whenever posts is cleared, unlike the service's own post ids.
				listener.onComplete("{\"id\":\"" + posts.size() + "\"}", state);
			}
		}.start();
	}
}
