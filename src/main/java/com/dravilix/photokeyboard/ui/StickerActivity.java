/*
 * Lets the user place the picked photo over a keyboard preview, then saves the result as the
 * keyboard background. onCreate reads inputpath and savepath, sets the keyboard_pre resource as
 * the StickerView base bitmap, and adds the photo, scaled against the display and rotated by its
 * EXIF data, as an Image. On Done, AddStickers redraws every Image onto a black bitmap the size of
 * the base bitmap, mapping view coordinates through gapRect and the display size. saveOutput then
 * writes that bitmap as JPEG to savepath and records the path with PreferencesManager. While
 * registered, changes to the pref file notify BackupManager.
 */
package com.dravilix.photokeyboard.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dravilix.photokeyboard.ExifUtil;
import com.dravilix.photokeyboard.PreferencesManager;
import com.dravilix.photokeyboard.R;
import com.dravilix.photokeyboard.ThumbnailLoader;
import com.dravilix.photokeyboard.views.CustomTouch;
import com.dravilix.photokeyboard.views.Image;
import com.dravilix.photokeyboard.views.StickerView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class StickerActivity extends FragmentActivity implements
		View.OnClickListener, StickerView.ActionListener,
		SharedPreferences.OnSharedPreferenceChangeListener {
	
	private StickerView view;
	private String galleryImageFilePath;
	private Point point;
	private String outputPath;
	private SharedPreferences mPrefs;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView or the framework throws, so the
		// window flags and the no-title feature are all set before super.onCreate and the layout.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sticker);
		view = findViewById(R.id.sticker);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			galleryImageFilePath = bundle.getString("inputpath");
			outputPath = bundle.getString("savepath");

			// Without an input path there is nothing to place, so the activity ends at once; the
			// return stops the rest of onCreate.
			if (galleryImageFilePath == null) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}

		}
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Display size in pixels; it drives cut mode, the photo load bounds and the coordinate
		// scaling in AddStickers.
		point = getDisplaySize(display);

		// Density scaling is off, so the base bitmap keeps the resource's pixel size, and that
		// size becomes the size of the saved output.
		Bitmap originalBitmap = getBitmap(R.drawable.keyboard_pre, false);
		view.setBitmap(originalBitmap);
		view.invalidate();

		view.setOnActionListener(this);
		view.setCutMode(point);

		// The loader receives half the display width and height, e.g. 540 and 960 on a 1080x1920
		// display.
		ThumbnailLoader loader = new ThumbnailLoader(this, point.x / 2,
				point.y / 2);
		Bitmap bitmap = loader.getBitmap(
				galleryImageFilePath, true);
		bitmap = ExifUtil.rotateBitmap(galleryImageFilePath,
				bitmap);

		Resources res = getResources();

		Image img = new Image(bitmap, res);
		view.init(img);
		view.loadImages(getBaseContext(), view.mImageRect);
		view.invalidate();

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Same file name as PreferencesManager.PREF_NAME, so the saveBg commit in saveOutput
		// reaches onSharedPreferenceChanged; unregistering happens only in onDestroy.
		mPrefs = getSharedPreferences("pref", Context.MODE_PRIVATE);
		mPrefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPrefs != null)
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Double taps on an image are ignored.
	 */
	@Override
	public void onDoubleTapListener(Image img, CustomTouch.PointInfo touchPoint) {
	}

	@Deprecated
	@SuppressLint("NewApi")
	private static Point getDisplaySize(Display display) {
		Point point = new Point();
		try {
			display.getSize(point);
		} catch (NoSuchMethodError e) {
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonDone:
			// saveOutput finishes the activity once the file is written, which returns the user to
			// SettingsActivity.
			Bitmap bitmap = AddStickers();
			saveOutput(bitmap);
			break;
		}
	}
	
	public Bitmap AddStickers() {
		Bitmap canvasBitmap = Bitmap.createBitmap(view.getBitmap().getWidth(),
				view.getBitmap().getHeight(), Bitmap.Config.ARGB_8888);
		ArrayList<Image> images = view.getImages();

		Canvas canvas = new Canvas(canvasBitmap);
		canvas.drawColor(Color.BLACK);


		float w = point.x;
		float h = point.y;
		int intrinsicHeight = canvasBitmap.getHeight();
		int intrinsicWidth = canvasBitmap.getWidth();
		// View-to-output ratios. Example: base bitmap 1080 wide, display 1080, gap left 40 gives
		// scaledWidth 1080-80=1000 and widthRatio 1.08; the * 1f factors keep the division in
		// float.
		int scaledHeight = (int) (h - 2 * view.gapRect.top);
		int scaledWidth = (int) (w - 2 * view.gapRect.left);

		float heightRatio = intrinsicHeight * 1f / scaledHeight * 1f;
		float widthRatio = intrinsicWidth * 1f / scaledWidth * 1f;

		

		for (Image image : images) {
			float scaledImageOffsetXMin = image.getMinX() - view.gapRect.left;
			float scaledImageOffsetXMax = image.getMaxX() - view.gapRect.right;
			float scaledImageOffsetYMin = image.getMinY() - view.gapRect.top;
			float scaledImageOffsetYMax = image.getMaxY() - view.gapRect.bottom;

			// Continuing the example, an image edge at view x 240 lands at (240-40)*1.08=216 in
			// the output bitmap.
			float originalImageOffsetXMin = scaledImageOffsetXMin * widthRatio;
			float originalImageOffsetXMax = scaledImageOffsetXMax * widthRatio;
			float originalImageOffsetYMin = scaledImageOffsetYMin * heightRatio;
			float originalImageOffsetYMax = scaledImageOffsetYMax * heightRatio;

			RectF dst = new RectF(originalImageOffsetXMin,
					originalImageOffsetYMin, originalImageOffsetXMax,
					originalImageOffsetYMax);

			// The rotation pivots on the centre of the destination rectangle: translate there,
			// rotate, translate back; the angle is in radians, so PI/2 becomes 90 degrees.
			canvas.save();
			float dx = (originalImageOffsetXMax + originalImageOffsetXMin) / 2;
			float dy = (originalImageOffsetYMax + originalImageOffsetYMin) / 2;
			canvas.translate(dx, dy);
			canvas.rotate(image.getAngle() * 180 / (float) Math.PI);
			canvas.translate(-dx, -dy);

			// A null source rectangle stretches the whole sticker bitmap into dst; restore keeps
			// this rotation from affecting the next image.
			canvas.drawBitmap(image.getBitmap(), null, dst, image.getPaint());
			canvas.restore();
		}

		return canvasBitmap;
	}
	
	/**
	 * Writes the bitmap as quality-100 JPEG to outputPath and saves that path as the background
	 * before finishing. On IOException it only logs and stays open, and errors on close are
	 * ignored.
	 */
	private void saveOutput(Bitmap croppedImage) {
		String filePath = outputPath;
		File file = new File(filePath);
		Uri tempSaveUri = Uri.fromFile(file);
		if (tempSaveUri != null) {
			OutputStream outputStream = null;
			try {
				outputStream = getContentResolver().openOutputStream(
						tempSaveUri);
				if (outputStream != null) {
					croppedImage.compress(Bitmap.CompressFormat.JPEG, 100,
							outputStream);
				}
				PreferencesManager.saveBg(getBaseContext(), filePath);
				finish();
			} catch (IOException ex) {
				Log.e("KM", "Cannot open file: " + tempSaveUri, ex);
			} finally {
				try {
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (Exception e) {

				}
			}
		}
	}
	
	private Bitmap getBitmap(int resourceID, boolean scaled) {
		Bitmap bmp = null;

		try {
			/** Setting up options for loading bitmaps from resource **/
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inDither = true; // Dithering for getting good quality bitmap
			// RGB_565 drops alpha and uses two bytes per pixel; if decoding throws, the error is
			// logged and null is returned.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;

			if (scaled)
				opts.inScaled = true;
			else
				opts.inScaled = false;

			bmp = BitmapFactory.decodeResource(getResources(), resourceID, opts);
		} catch (Exception e) {
			Log.v("ERROR", e.toString());
		}

		return bmp;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Every change to the registered preferences asks the backup service to schedule a backup
		// of this app's data.
		BackupManager bm = new BackupManager(this);
		bm.dataChanged();
	}

}
