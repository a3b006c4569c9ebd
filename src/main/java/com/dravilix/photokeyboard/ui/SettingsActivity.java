/*
 * Runs the settings screen of the photo keyboard. A photo picked from the gallery is resolved to a
 * file path and sent to StickerActivity, together with a fixed output path in the temp folder.
 * Whether PreferencesManager holds a saved background decides which button icons onResume shows,
 * and whether the enable and default buttons act or only show a toast. The theme index travels as
 * a string under pref_keyboard_layout in the default shared preferences. It is read there before
 * ThemesDialogFragment opens and written back in onDialogDoneClick.
 */
package com.dravilix.photokeyboard.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dexati.adclient.Dexati;
import com.dexati.adclient.EndWall;
import com.dravilix.photokeyboard.Constant;
import com.dravilix.photokeyboard.PreferencesManager;
import com.dravilix.photokeyboard.R;
import com.dravilix.photokeyboard.SharedPreferencesCompat;

import java.io.File;

public class SettingsActivity extends FragmentActivity implements
		View.OnClickListener, ThemesDialogFragment.ThemeSelectedListener {

	/**
	 * Request code that ties the gallery chooser started in onClickGalleryBtn to its result in
	 * onActivityResult.
	 */
	private static final int REQUEST_IMAGE_GALLERY = 100;
	/**
	 * Absolute path of background.jpeg in the temp folder, set on each successful result and
	 * passed to StickerActivity as savepath.
	 */
	private String mOutputFilePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		// Ensure output directories exist
		File outputFolder = new File(Constant.TEMP);
		// mkdirs also creates missing parent folders, so the temp folder exists before any picked
		// photo is saved into it; its result is not checked.
		if (!outputFolder.exists()) {
			outputFolder.mkdirs();
		}

		// Initializes the Dexati client with this activity; its endAd flag is read later when the
		// back key is pressed.
		Dexati.initialize(this);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// On back, if Dexati.endAd is set, the EndWall screen opens and this activity finishes; in
		// every other case the key falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (Dexati.endAd) {
				startActivity(new Intent(this, EndWall.class));
				finish();
				handled = true;
			}
		}
		if (!handled) {
			return super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onResume() {
		super.onResume();
		TextView textViewDefault = findViewById(R.id.textViewDefault);
		TextView textViewEnable = findViewById(R.id.textViewEnable);
		// Runs on every resume, so the icons reflect a background saved by StickerActivity while
		// this screen was hidden: selector drawables once a background exists, fixed
		// selected-state drawables before that.
		if (PreferencesManager.getBg(getBaseContext()) != null) {
			Drawable enable = getResources().getDrawable(
					R.drawable.selector_button_enable);
			Drawable d = getResources().getDrawable(
					R.drawable.selector_button_default);
			textViewDefault.setCompoundDrawablesWithIntrinsicBounds(null, d,
					null, null);
			textViewEnable.setCompoundDrawablesWithIntrinsicBounds(null, enable,
					null, null);
		} else {
			Drawable enable = getResources().getDrawable(
					R.drawable.btn_enbale_keyboard_selected);
			textViewEnable.setCompoundDrawablesWithIntrinsicBounds(null, enable,
					null, null);
			Drawable d = getResources().getDrawable(
					R.drawable.btn_default_keyboard_selected);
			textViewDefault.setCompoundDrawablesWithIntrinsicBounds(null, d,
					null, null);
		}
	}

	/**
	 * Shows the system input method picker.
	 */
	private void showInputMethodPicker() {
		final InputMethodManager imeManager = (InputMethodManager) getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// getSystemService can return null, and then the user only sees a toast instead of the
		// picker.
		if (imeManager != null) {
			imeManager.showInputMethodPicker();
		} else {
			Toast.makeText(this, R.string.not_possible_im_picker,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageButtonSettings:
			Intent menu = new Intent();
			menu.setClass(this, LatinIMESettings.class);
			startActivity(menu);
			break;
		case R.id.textViewSetPhoto:
			// The argument is null because onClickGalleryBtn never reads its view parameter.
			onClickGalleryBtn(null);
			break;
		case R.id.textViewSetTheme:
			// The stored string is parsed as an int, so a non-numeric value would throw here; with
			// nothing stored, the default "0" opens the dialog on the first theme.
			int background = Integer.valueOf(PreferenceManager
					.getDefaultSharedPreferences(this).getString(
							"pref_keyboard_layout", "0"));
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ThemesDialogFragment.newInstance(background)
					.show(ft, "dialog");
			break;
		case R.id.textViewEnable:
			// Both the enable and default buttons are blocked with the same toast until a
			// background path has been saved.
			if (PreferencesManager.getBg(getBaseContext()) != null) {
				Intent intent = new Intent(
						android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS);
				startActivity(intent);
			} else {
				Toast.makeText(getBaseContext(),
						"Please Set your photo background first!",
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.textViewDefault:
			if (PreferencesManager.getBg(getBaseContext()) != null) {
				showInputMethodPicker();
			} else {
				Toast.makeText(getBaseContext(),
						"Please Set your photo background first!",
						Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
	}

	public void onClickGalleryBtn(View view) {
		// Asks for any image type through ACTION_PICK inside a chooser; the result arrives in
		// onActivityResult with REQUEST_IMAGE_GALLERY.
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		startActivityForResult(
				Intent.createChooser(intent, "Select Picture"),
				REQUEST_IMAGE_GALLERY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Only RESULT_OK continues, and any exception in this block is printed and swallowed,
			// so a failed lookup leaves this screen as it was.
			if (resultCode == RESULT_OK) {
				String picturePath = null;
				// The output name is fixed, so each new photo overwrites the same background.jpeg
				// in the temp folder.
				File file = new File(Constant.TEMP + "background" + ".jpeg");
				if (file != null) {
					mOutputFilePath = file.getAbsolutePath();
				}
				switch (requestCode) {
				case REQUEST_IMAGE_GALLERY:
					Uri currImageURI = null;
					if (data != null) {
						currImageURI = data.getData();
					}

					// The content URI returned by the picker is turned into a file path by
					// querying the MediaStore DATA column.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					Cursor cursor = getContentResolver().query(currImageURI,
							filePathColumn, null, null, null);
					try {
						// The path is read from the first row, and the finally block closes the
						// cursor even when reading throws.
						cursor.moveToFirst();

						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						picturePath = cursor.getString(columnIndex);
					} finally {
						cursor.close();
					}
					break;

				default:
					break;
				}

				// For any request code other than the gallery one, picturePath stays null, and
				// StickerActivity then finishes at once with RESULT_CANCELED.
				Intent intent = new Intent();
				intent.putExtra("inputpath", picturePath);
				intent.putExtra("savepath", mOutputFilePath);
				intent.setClass(this, StickerActivity.class);
				startActivity(intent);

			} else {
				// If user do Cancel the process, then gallery activity result
				// be RESULT_CANCELED
				setResult(RESULT_CANCELED);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDialogDoneClick(int background) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// Stored as a string because onClick reads this key back with getString and parses it.
		editor.putString("pref_keyboard_layout", Integer.toString(background));
		SharedPreferencesCompat.apply(editor);

	}

	public void onAd1(View v) {
		// The referrer decodes to
		// utm_source=crosspromotion&utm_medium=startpage&utm_campaign=com.dravilix.photokeyboard. %3D
		// is '=' and %26 is '&'.
		Intent i = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("market://details?id="
						+ "com.km.beachframes"
						+ "&referrer=utm_source%3Dcrosspromotion%26utm_medium%3Dstartpage%26utm_campaign%3D"
						+ "com.dravilix.photokeyboard"));
		// NEW_TASK opens the store listing in its own task; onAd2 and onAd3 build the same kind of
		// link for other package ids.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	public void onAd2(View v) {
		Intent i = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("market://details?id="
						+ "com.km.funnyfacedecorator"
						+ "&referrer=utm_source%3Dcrosspromotion%26utm_medium%3Dstartpage%26utm_campaign%3D"
						+ "com.dravilix.photokeyboard"));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	public void onAd3(View v) {
		Intent i = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("market://details?id="
						+ "com.km.tajmahalcollage"
						+ "&referrer=utm_source%3Dcrosspromotion%26utm_medium%3Dstartpage%26utm_campaign%3D"
						+ "com.dravilix.photokeyboard"));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

}
