/*
 * Hands the editor's edits to apply, so callers return before the disk write ends.
 */
package com.dravilix.photokeyboard;

import android.content.SharedPreferences;

public class SharedPreferencesCompat {

	/** Saves the edit; the write to disk goes on in the background. */
	public static void apply(SharedPreferences.Editor editor) {
		editor.apply();
	}
}
