/*
 * Builds the whole screen from the keyboard_settings XML, so the preference framework, not this
 * class, shows and saves each value.
 */
package com.dravilix.photokeyboard.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dravilix.photokeyboard.R;

/**
 * The keyboard settings: the theme page the keyboard uses, kept as pref_keyboard_layout in the
 * default shared preferences.
 */
public class LatinIMESettings extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.keyboard_settings);
	}
}
