/*
 * Runs the app's entry activity under Robolectric with native graphics, so drawing the decor view
 * fills the bitmap with real pixels. Only the launch intent's presence is asserted; any other
 * failure, from a class that is not an Activity to a failed setup, surfaces as a thrown exception.
 */
package com.dravilix.photokeyboard;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric as a launcher would: resolves the package's MAIN/LAUNCHER
 * activity, runs it through its start-up and saves its window as target/launch.png. Not a test:
 * the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertNotNull("no launcher activity", intent);
		Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, intent).setup().get();
		View window = activity.getWindow().getDecorView();
		// The decor view has its size after setup's layout pass; a zero width or height would make
		// createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		// FileOutputStream does not create folders, so target must already exist.
		try (OutputStream out = new FileOutputStream("target/launch.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + main.getName() + "; its window is in target/launch.png");
	}
}
