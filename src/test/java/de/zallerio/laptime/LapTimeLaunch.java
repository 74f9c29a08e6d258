/*
 * Smoke run: starts the activity, waits 2.5 s so the delayed Bluetooth start has passed, then
 * renders the whole window into a bitmap and writes it as a PNG under target. It asserts nothing
 * and only fails on an exception.
 */
package de.zallerio.laptime;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the real LapTimeActivity with Robolectric as its host, past the 2 s Bluetooth
 * start, and saves what the screen shows to target/laptime-screen.png.
 * mvn -B test -Dtest=LapTimeLaunch
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LapTimeLaunch extends Host {

	@Test
	public void launch() throws Exception {
		start();
		run(2500);
		View screen = activity.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Native graphics mode makes this draw real pixels into the bitmap.
		screen.draw(new Canvas(bmp));
		File png = new File("target/laptime-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("LapTime screen: " + png.getAbsolutePath());
	}
}
