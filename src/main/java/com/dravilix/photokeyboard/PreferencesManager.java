/*
 * Stores and reads one string, the saved background image path, under a single key in a private
 * preferences file. getBg returns null until saveBg has committed a value.
 */
package com.dravilix.photokeyboard;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {

	public static final String PREF_NAME = "pref";
	public static final String PREF_KEY = "background";

	public static boolean saveBg(Context co, final String url) {
		SharedPreferences sp = co.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(PREF_KEY, url);
		return editor.commit();
	}

	public static String getBg(Context co) {
		SharedPreferences sp = co.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		// The null default is what callers test to decide whether a background has been set yet.
		return sp.getString(PREF_KEY, null);
	}
}
