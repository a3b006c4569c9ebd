/*
 * Opens the theme dialog from a SettingsActivity, swipes its ViewPager and checks the page
 * indicator, the theme pages drawn over the saved photo, and the theme stored on Done. Each click
 * is followed by idling the main looper so the dialog's fragment work and handlers run before the
 * checks.
 */
package com.dravilix.photokeyboard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dravilix.photokeyboard.PreferencesManager;
import com.dravilix.photokeyboard.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemesDialogFragmentTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Built in a field initialiser; JUnit makes a new instance per test, so each test gets a fresh
	 * activity.
	 */
	private SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

	private String savedTheme() {
		return PreferenceManager.getDefaultSharedPreferences(settings).getString("pref_keyboard_layout", null);
	}

	/** Clicks Set theme and returns the dialog's view. */
	private View openThemes() {
		settings.findViewById(R.id.textViewSetTheme).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The activity shows the dialog under the tag "dialog".
		return settings.getSupportFragmentManager().findFragmentByTag("dialog").getView();
	}

	private void done(View themes) {
		themes.findViewById(R.id.buttonBackgroundDone).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Draws the indicator at 300x40 and reads its five circle places and a sixth: F a filled
	 * circle, O a ring, - nothing.
	 */
	private static String circles(View indicator) {
		// At 300x40 the indicator draws radius 10 and step 30 with centres 90 to 210, so x 240 is
		// the empty sixth place.
		indicator.layout(0, 0, 300, 40);
		Bitmap bitmap = Bitmap.createBitmap(300, 40, Bitmap.Config.ARGB_8888);
		indicator.draw(new Canvas(bitmap));
		StringBuilder s = new StringBuilder();
		for (int x = 90; x <= 240; x += 30) {
			// Only a filled circle covers its centre; a ring is probed 10 to the left, on its
			// stroke.
			s.append(bitmap.getPixel(x, 20) != 0 ? 'F' : bitmap.getPixel(x - 10, 20) != 0 ? 'O' : '-');
		}
		return s.toString();
	}

	@Test
	public void setThemeShowsTheThemesOverThePhotoAndSavesTheOneChosen() throws Exception {
		// A saved background gives the theme pages a photo behind them.
		PreferencesManager.saveBg(settings, StickerActivityTest.photo(folder.newFile(), 100, 100,
				ExifInterface.ORIENTATION_NORMAL));
		View themes = openThemes();
		ViewPager pager = themes.findViewById(R.id.pager);
		View indicator = themes.findViewById(R.id.indicator);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals("FOOOO-", circles(indicator));

		// A swipe to the left: pages 0, 1 and 2 are now in the pager, in that order.
		for (int i = 0; i <= 5; i++) {
			// Six events 10 ms apart move from x 250 to 50, 40 px at a time, enough to turn one
			// page.
			pager.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, i == 0 ? MotionEvent.ACTION_DOWN
					: i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 250 - 40 * i, 100, 0));
		}
		assertEquals("OFOOO-", circles(indicator));
		ImageView page = (ImageView) pager.getChildAt(1);
		// Page 1 shows theme_2 over a background bitmap.
		assertEquals(R.drawable.theme_2, shadowOf(page.getDrawable()).getCreatedFromResId());
		assertNotNull(((BitmapDrawable) page.getBackground()).getBitmap());

		done(themes);
		// The current page index is saved as a string.
		assertEquals("1", savedTheme());
		assertNull(settings.getSupportFragmentManager().findFragmentByTag("dialog"));
		// Reopening starts the pager at the saved page.
		assertEquals(1, ((ViewPager) openThemes().findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void doneWithoutASwipeKeepsTheSavedTheme() {
		// Saves theme 3 directly; reopening and pressing Done without a swipe leaves it saved.
		settings.onDialogDoneClick(3);
		done(openThemes());
		assertEquals("3", savedTheme());
	}
}
