/*
 * Stores and reads boolean settings in one private SharedPreferences file that each call opens
 * anew. setBol commits synchronously, so a getBol right after it sees the new value, and a key
 * never set gives defaultValue.
 */
package com.alleza.android;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's boolean settings. */
public class preferences {
	private static final String NAME = "preferences";

	public static boolean getBol(Context context, String key, boolean defaultValue) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
	}

	public static void setBol(Context context, String key, boolean value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
}
