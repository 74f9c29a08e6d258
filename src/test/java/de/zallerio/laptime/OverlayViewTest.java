/*
 * Checks what the overlay draws by rendering it into an 800 x 480 bitmap with exactly one display
 * part switched on in the default preferences. Each part is then checked for visible pixels in its
 * own screen area. The speed display is set separately through "showKmH".
 */
package de.zallerio.laptime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayViewTest extends Host {
	/**
	 * Preference keys of the overlay parts; draw() turns all of them off except the one asked for.
	 */
	private static final String[] PARTS = {"showData", "showGMeter", "showCompass", "showMap", "showThrottle", "showRestzeit"};

	/** Draws the overlay with only the given part switched on and the speed display as given. */
	private Bitmap draw(String part, String kmh) {
		// A null part switches every part off.
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		for (String p : PARTS)
			e.putBoolean(p, p.equals(part));
		e.putString("showKmH", kmh).commit();
		Bitmap b = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		overlay().draw(new Canvas(b));
		return b;
	}

	/**
	 * True if any pixel in the half-open box [x0, x1) x [y0, y1) is not fully transparent.
	 */
	private static boolean painted(Bitmap b, int x0, int y0, int x1, int y1) {
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++)
				if (Color.alpha(b.getPixel(x, y)) != 0)
					return true;
		return false;
	}

	@Test
	public void eachOverlayPartFollowsItsSetting() {
		start();
		menu(RECORD_ID);
		// While recording, with every part off and no speed display, nothing at all is painted.
		assertFalse(painted(draw(null, "0"), 0, 0, 800, 480));
		assertTrue(painted(draw("showData", "0"), 400, 360, 800, 480));
		assertTrue(painted(draw("showGMeter", "0"), 0, 0, 78, 78));
		assertTrue(painted(draw("showCompass", "0"), 740, 0, 800, 60));
		assertTrue(painted(draw("showMap", "0"), 0, 330, 150, 480));
		assertTrue(painted(draw("showThrottle", "0"), 0, 80, 34, 320));
		assertTrue(painted(draw("showRestzeit", "0"), 160, 0, 374, 12));
		Bitmap dial = draw(null, "1");
		// Speed display "1" fills a dark dial background that covers (200, 400).
		assertEquals(Color.rgb(40, 40, 48), dial.getPixel(200, 400));
		Bitmap text = draw(null, "2");
		// Speed display "2" leaves the dial area empty and paints only in the strip at the bottom.
		assertFalse(painted(text, 170, 330, 320, 440));
		assertTrue(painted(text, 170, 450, 320, 480));
	}

	@Test
	public void mapShowsAPositionEastOf90Degrees() {
		start();
		Location tokyo = new Location(LocationManager.GPS_PROVIDER);
		tokyo.setLatitude(35.6);
		tokyo.setLongitude(139.7);
		// Longitude 139.7 is beyond 90 degrees; the dot must still land at the centre of the 150 x
		// 150 map at the lower left.
		overlay().onLocationChanged(tokyo);
		// the blue dot of the current position, in the middle of the map
		assertEquals(Color.BLUE, draw("showMap", "0").getPixel(76, 406));
	}
}
