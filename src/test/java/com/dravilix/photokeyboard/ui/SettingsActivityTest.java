/*
 * Drives SettingsActivity under Robolectric: enable and default are gated on a saved background,
 * the settings button leads to LatinIMESettings whose list saves a theme, back finishes or opens
 * the end wall, three promotion views open store pages, and the photo button hands a gallery path
 * to StickerActivity. A shadow records the input method picker, a content provider answers media
 * store queries, and the ad client's static flag is reset after each test.
 */
package com.dravilix.photokeyboard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.dexati.adclient.Dexati;
import com.dexati.adclient.EndWall;
import com.dravilix.photokeyboard.Constant;
import com.dravilix.photokeyboard.PreferencesManager;
import com.dravilix.photokeyboard.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsActivityTest.PickerShadow.class)
public class SettingsActivityTest {

	/**
	 * The toast each gated button shows when no background is saved.
	 */
	private static final String NO_BACKGROUND = "Please Set your photo background first!";

	/** Records whether the input method picker was asked for. */
	@Implements(InputMethodManager.class)
	public static class PickerShadow extends ShadowInputMethodManager {
		/**
		 * Static, so it outlives any one activity; the test that reads it clears it first.
		 */
		static boolean pickerShown;

		@Implementation
		protected void showInputMethodPicker() {
			pickerShown = true;
		}
	}

	/** The gallery app: resolves any picked image to the path in its DATA column. */
	public static class Gallery extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor takes the caller's columns but holds a single value per row, so the query
			// must project exactly one column, the file path; example: a URI ending in 7 yields
			// /sdcard/DCIM/7.jpg.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { "/sdcard/DCIM/" + uri.getLastPathSegment() + ".jpg" });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private ActivityController<SettingsActivity> controller;

	/**
	 * endAd is static; left true, it would change what back does in every later test.
	 */
	@After
	public void resetAdClient() {
		Dexati.endAd = false;
	}

	/**
	 * controller.get() already exists before setup, so the background is in preferences before
	 * onCreate and onResume read it.
	 */
	private SettingsActivity start(boolean backgroundSaved) {
		controller = Robolectric.buildActivity(SettingsActivity.class);
		if (backgroundSaved) {
			PreferencesManager.saveBg(controller.get(), Constant.TEMP + "background.jpeg");
		}
		return controller.setup().get();
	}

	private static Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Null when the click started no activity.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static boolean showsSelectors(Activity activity, int id) {
		// Index 1 is the top compound drawable; it becomes a StateListDrawable only once a
		// background is saved.
		return ((TextView) activity.findViewById(id)).getCompoundDrawables()[1] instanceof StateListDrawable;
	}

	@Test
	public void opensWithFolderAndAdClientAndShowsSelectorsOnceABackgroundIsSaved() {
		// With the folder gone, the next check shows that starting the activity creates it.
		new File(Constant.TEMP).delete();
		// Cleared so that the check below shows onCreate starting the ad client.
		Dexati.initialized = false;
		SettingsActivity activity = start(false);
		assertTrue(new File(Constant.TEMP).isDirectory());
		assertTrue(Dexati.initialized);
		assertFalse(showsSelectors(activity, R.id.textViewEnable));
		assertFalse(showsSelectors(activity, R.id.textViewDefault));

		PreferencesManager.saveBg(activity, Constant.TEMP + "background.jpeg");
		// Pause then resume makes the same activity reread the saved background without being
		// recreated.
		controller.pause().resume();
		assertTrue(showsSelectors(activity, R.id.textViewEnable));
		assertTrue(showsSelectors(activity, R.id.textViewDefault));
	}

	@Test
	public void enableOpensInputMethodSettingsOnlyWithABackground() {
		assertNull(click(start(false), R.id.textViewEnable));
		assertEquals(NO_BACKGROUND, ShadowToast.getTextOfLatestToast());

		// With a background, enable opens the system input method settings.
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, click(start(true), R.id.textViewEnable).getAction());
	}

	@Test
	public void defaultAsksForTheInputMethodPickerOnlyWithABackground() {
		PickerShadow.pickerShown = false;
		start(false).findViewById(R.id.textViewDefault).performClick();
		assertFalse(PickerShadow.pickerShown);
		assertEquals(NO_BACKGROUND, ShadowToast.getTextOfLatestToast());

		// A new activity with a background saved asks for the picker, which the shadow records.
		start(true).findViewById(R.id.textViewDefault).performClick();
		assertTrue(PickerShadow.pickerShown);
	}

	@Test
	public void keyboardSettingsSavesTheChosenTheme() {
		// The settings button needs no background.
		Intent intent = click(start(false), R.id.imageButtonSettings);
		assertEquals(LatinIMESettings.class.getName(), intent.getComponent().getClassName());

		LatinIMESettings settings = Robolectric.buildActivity(LatinIMESettings.class, intent).setup().get();
		// Clicking row 0 opens the list preference's dialog; idling the main looper lets it show
		// before an item is chosen.
		settings.getListView().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		// Idling again lets the dialog's click be handled before the preference is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3", PreferenceManager.getDefaultSharedPreferences(settings)
				.getString("pref_keyboard_layout", null));
	}

	@Test
	public void backClosesOrOpensTheEndWallWhenTheAdClientAsks() {
		SettingsActivity activity = start(false);
		// A full press and release with endAd false only finishes; nothing starts.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		Dexati.endAd = true;
		activity = start(false);
		// Only a press is sent here, so with endAd true the activity must act on the press alone.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertEquals(EndWall.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void crossPromotionOpensEachMarketPageInANewTask() {
		SettingsActivity activity = start(false);
		int[] views = { R.id.textViewAd1, R.id.textViewAd2, R.id.textViewAd3 };
		String[] apps = { "com.km.beachframes", "com.km.funnyfacedecorator", "com.km.tajmahalcollage" };
		// Views and package names pair by index.
		for (int i = 0; i < views.length; i++) {
			Intent intent = click(activity, views[i]);
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			// The store address carries a URL-encoded referrer naming the source, the medium and
			// this app as campaign.
			assertEquals("market://details?id=" + apps[i] + "&referrer=utm_source%3Dcrosspromotion"
					+ "%26utm_medium%3Dstartpage%26utm_campaign%3Dcom.dravilix.photokeyboard",
					intent.getDataString());
			// Comparing the whole flags value means NEW_TASK must be the only flag set.
			assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
		}
	}

	@Test
	public void pickedPhotoOpensThePlacingScreenAndACancelledOrEmptyPickNothing() {
		// Registered under the MediaStore authority, so media store URIs reach Gallery.
		Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
		SettingsActivity activity = start(false);
		Intent chooser = click(activity, R.id.textViewSetPhoto);
		// The click starts a chooser; the pick intent itself travels inside it as EXTRA_INTENT.
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());

		// A cancel and an OK with no data must each start nothing.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
		assertNull(shadowOf(activity).getNextStartedActivity());

		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// Gallery maps the last segment 7 to /sdcard/DCIM/7.jpg, passed on as inputpath, with the
		// fixed background path as savepath.
		Intent sticker = shadowOf(activity).getNextStartedActivity();
		assertEquals(StickerActivity.class.getName(), sticker.getComponent().getClassName());
		assertEquals("/sdcard/DCIM/7.jpg", sticker.getStringExtra("inputpath"));
		assertEquals(Constant.TEMP + "background.jpeg", sticker.getStringExtra("savepath"));
	}
}
