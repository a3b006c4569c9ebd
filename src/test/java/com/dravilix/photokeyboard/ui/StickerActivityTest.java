/*
 * Runs StickerActivity with native graphics and checks how a photo is loaded upright, shown over
 * the keyboard preview, moved by touch and saved. Test photos are JPEGs in a temporary folder, red
 * on the left and blue on the right, carrying a chosen EXIF tag; colours reduces probed pixels to
 * letters so one assertion checks several places. Touches go straight to the StickerView as
 * multi-finger MotionEvents, and photo and colours are package-visible so ThemesDialogFragmentTest
 * reuses them.
 */
package com.dravilix.photokeyboard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.media.ExifInterface;
import android.view.MotionEvent;
import android.view.View;

import com.dravilix.photokeyboard.Constant;
import com.dravilix.photokeyboard.ExifUtil;
import com.dravilix.photokeyboard.PreferencesManager;
import com.dravilix.photokeyboard.R;
import com.dravilix.photokeyboard.views.Image;
import com.dravilix.photokeyboard.views.StickerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * On Robolectric's 320x470 screen, keyboard_pre (480x270) fills the width: the keyboard area is
 * (0,145)-(320,325), and a screen pixel there is 1.5 pixels of the saved image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Writes a JPEG, red on the left half and blue on the right, with the EXIF orientation. */
	static String photo(File file, int width, int height, int orientation) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		// Red over the left half of the blue fill.
		paintRed(bitmap, width / 2, height);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		// Written after compress, which stores no EXIF; saveAttributes rewrites the file with the
		// tag.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
		exif.saveAttributes();
		return file.getPath();
	}

	private static void paintRed(Bitmap bitmap, int width, int height) {
		Canvas canvas = new Canvas(bitmap);
		// The clip limits drawColor to (0,0)-(width,height).
		canvas.clipRect(0, 0, width, height);
		canvas.drawColor(Color.RED);
	}

	/** R, B or K (black) for each pixel at y and the given xs, ? for anything else. */
	static String colours(Bitmap bitmap, int y, int... xs) {
		StringBuilder s = new StringBuilder();
		for (int x : xs) {
			int c = bitmap.getPixel(x, y);
			// Loose limits absorb JPEG noise: a channel above 200 counts as full, one below 60 as
			// empty.
			s.append(Color.red(c) > 200 && Color.blue(c) < 60 ? 'R'
					: Color.blue(c) > 200 && Color.red(c) < 60 ? 'B'
					: Color.red(c) + Color.green(c) + Color.blue(c) < 60 ? 'K' : '?');
		}
		return s.toString();
	}

	private StickerActivity start(String inputPath) {
		new File(Constant.TEMP).mkdirs(); // as the settings screen does before it opens this one
		return Robolectric.buildActivity(StickerActivity.class, new Intent()
				.putExtra("inputpath", inputPath)
				.putExtra("savepath", Constant.TEMP + "background.jpeg")).setup().get();
	}

	/** Sends a touch event with one finger, numbered from 0, for each x, y pair. */
	private static void touch(View view, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			fingers[i] = new MotionEvent.PointerProperties();
			// Pointer ids equal their index, so the index in a POINTER_DOWN action names the new
			// finger.
			fingers[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
		}
		// After the coordinates come meta and button state 0, x and y precision 1, then device,
		// edge flags, source and flags 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, fingers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void placesThePhotoUprightInTheKeyboardAreaThenDragsPinchesAndTurnsIt() throws Exception {
		StickerActivity activity = start(photo(folder.newFile(), 1000, 500, ExifInterface.ORIENTATION_ROTATE_90));
		StickerView view = activity.findViewById(R.id.sticker);
		Image image = view.getImages().get(0);
		// Decoded at a quarter, the first size at most twice the half screen (160x235), then turned
		// a quarter clockwise: the left (red) half is on top.
		assertEquals(250, image.getBitmap().getWidth());
		assertEquals(500, image.getBitmap().getHeight());
		assertEquals("R", colours(image.getBitmap(), 100, 125));
		assertEquals("B", colours(image.getBitmap(), 400, 125));
		// Placed at the screen's centre, (160, 235) on 320x470.
		assertEquals(160, image.getCenterX(), 0);
		assertEquals(235, image.getCenterY(), 0);
		// The photo shows over the keyboard preview.
		Bitmap shown = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		// (160, 200) lies inside the keyboard area's y range 145 to 325 and in the photo's upper,
		// red half.
		assertEquals("R", colours(shown, 200, 160));

		// A one-finger drag of (20, 20) moves the centre by exactly that.
		touch(view, MotionEvent.ACTION_DOWN, 160, 235);
		touch(view, MotionEvent.ACTION_MOVE, 180, 255);
		touch(view, MotionEvent.ACTION_UP, 180, 255);
		assertEquals(180, image.getCenterX(), 0);
		assertEquals(255, image.getCenterY(), 0);
		// The 250-wide bitmap is still at scale 1, so its left edge is 125 left of the centre.
		assertEquals(180 - 125, image.getMinX(), 0);

		// Two fingers 40 apart move to 80 apart: twice the size, around the same centre.
		touch(view, MotionEvent.ACTION_DOWN, 160, 255);
		touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				160, 255, 200, 255);
		touch(view, MotionEvent.ACTION_MOVE, 140, 255, 220, 255);
		assertEquals(2, image.getScaleX(), 1e-5);
		// The centre stays at 180 and the width doubles to 500, so the left edge is 250 left of
		// it.
		assertEquals(180 - 250, image.getMinX(), 1e-3);
		assertEquals(0, image.getAngle(), 1e-5);
		// The line between them turns a quarter, still 80 long.
		touch(view, MotionEvent.ACTION_MOVE, 180, 215, 180, 295);
		// Against the anchor (40, 0), the new line (0, 80) has turned atan2(80, 0) - atan2(0, 40)
		// = pi/2.
		assertEquals(Math.PI / 2, image.getAngle(), 1e-5);
		assertEquals(2, image.getScaleY(), 1e-5);
		assertEquals(180, image.getCenterX(), 1e-3);
	}

	@Test
	public void aNewScreenSizeRefitsThePreviewWithoutTheOldSideGaps() throws Exception {
		StickerView view = start(photo(folder.newFile(), 100, 100, ExifInterface.ORIENTATION_NORMAL)).findViewById(R.id.sticker);
		view.setCutMode(new Point(960, 270)); // too wide: fitted to the height, 240 free at each side
		// mImageRect is the fitted preview in view pixels: 480 wide at height 270, leaving (960 -
		// 480) / 2 = 240 at each side.
		assertEquals(240, view.mImageRect.left, 0);
		view.setCutMode(new Point(320, 470));
		// At 320 wide the preview scales to 320x180, so left is 0 and top is (470 - 180) / 2 =
		// 145.
		assertEquals(0, view.mImageRect.left, 0);
		assertEquals(145, view.mImageRect.top, 0);
	}

	@Test
	public void doneSavesThePhotoAsPlacedAtTheKeyboardSizeAndRecordsIt() throws Exception {
		StickerActivity activity = start(photo(folder.newFile(), 1000, 1000, ExifInterface.ORIENTATION_NORMAL));
		// Done without any touch saves the photo where it was first placed.
		activity.findViewById(R.id.buttonDone).performClick();

		String saved = Constant.TEMP + "background.jpeg";
		Bitmap background = BitmapFactory.decodeFile(saved);
		// The saved file has the preview's 480x270 size, not the screen's.
		assertEquals(480, background.getWidth());
		assertEquals(270, background.getHeight());
		// The 250x250 photo stands on screen from x 35 to 285, so from 52.5 to 427.5 here.
		assertEquals("KRRBBK", colours(background, 135, 40, 60, 230, 250, 420, 440));
		// Done also records the path in preferences, tells the backup manager the data changed and
		// finishes.
		assertEquals(saved, PreferencesManager.getBg(activity));
		assertTrue(shadowOf(new BackupManager(activity)).isDataChanged());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exifOrientationTurnsOrMirrorsThePhotoUpright() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		paintRed(bitmap, 20, 10);
		// Where the red top-left quarter ends up for orientations 1 to 8: 0 top-left, 1 top-right,
		// 2 bottom-left, 3 bottom-right. From 5 on, the bitmap is also turned to 20x40.
		int[] redQuarter = { 0, 1, 3, 2, 0, 1, 3, 2 };
		for (int orientation = 1; orientation <= 8; orientation++) {
			// Each pass writes an 8x8 file only to carry the tag; the bitmap transformed is always
			// the 40x20 one.
			Bitmap turned = ExifUtil.rotateBitmap(photo(folder.newFile(), 8, 8, orientation), bitmap);
			int w = turned.getWidth();
			int h = turned.getHeight();
			assertEquals(orientation < 5 ? 40 : 20, w);
			int quarter = redQuarter[orientation - 1];
			// y picks the top or bottom half and x the left or right, each probed at that
			// quarter's centre; example: orientation 6 gives quarter 1 on a 20x40 result, so the
			// probe is (15, 10).
			assertEquals("orientation " + orientation, "R",
					colours(turned, quarter / 2 * h / 2 + h / 4, quarter % 2 * w / 2 + w / 4));
		}
		// NORMAL and a missing file both return the very same object, not a copy.
		assertSame(bitmap, ExifUtil.rotateBitmap(photo(folder.newFile(), 8, 8, ExifInterface.ORIENTATION_NORMAL), bitmap));
		assertSame(bitmap, ExifUtil.rotateBitmap(new File(folder.getRoot(), "missing.jpg").getPath(), bitmap));
	}

	@Test
	public void withoutAPhotoItFinishesCancelled() {
		// Only create runs, and inputpath is left out.
		ActivityController<StickerActivity> controller = Robolectric.buildActivity(StickerActivity.class,
				new Intent().putExtra("savepath", Constant.TEMP + "background.jpeg")).create();
		assertTrue(controller.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
		// Destroy ends the half-started activity.
		controller.destroy();
	}
}
