/*
 * Unit tests of the pure rules under the activity: DC's min/max tracking and loading of played
 * rows, Tuple's equality and order for map points, and Bluetooth's parsing of device entries and
 * reply lines. DC is static state, so each DC test first calls resetMaxima().
 */
package de.zallerio.laptime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the app rests on: min/max and played rows in DC, points of the map, OBD2 device and reply parsing. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void checkMinMaxIgnoresTheStartPositionAndPushesBoundsOut() {
		DC.resetMaxima();
		DC.x = -2.0;
		// A single x of -2 sets minX, and maxX keeps 0. Latitude and longitude are still at their
		// reset values, so the latitude bounds stay at 999.9.
		DC.checkMinMax();
		assertEquals(-2.0, DC.minX, 0);
		assertEquals(0.0, DC.maxX, 0);
		assertEquals(999.9, DC.minLat, 0);
		DC.lat = 48.0;
		DC.lng = 11.0;
		DC.checkMinMax();
		// The first real position opens a box 0.0001 degrees around it: 48 gives 47.9999 to
		// 48.0001, and 11 gives 10.9999 to 11.0001.
		assertEquals(47.9999, DC.minLat, 1e-9);
		assertEquals(48.0001, DC.maxLat, 1e-9);
		assertEquals(10.9999, DC.minLng, 1e-9);
		assertEquals(11.0001, DC.maxLng, 1e-9);
		DC.lat = 48.00005;
		DC.checkMinMax();
		// 48.00005 lies inside the box, so maxLat stays at 48.0001.
		assertEquals(48.0001, DC.maxLat, 1e-9);
	}

	@Test
	public void setDataTakesARowAndAddsEachPositionOnce() {
		DC.resetMaxima();
		MatrixCursor c = new MatrixCursor(new String[] {"_id", "zeit", "millsfromstart", "latitude", "longitude", "altitude",
				"accuracy", "bearing", "speed", "provider", "acc_x", "acc_y", "acc_z", "azimut",
				"odb_speed", "odb_rpm", "odb_throttle", "odb_load", "odb_coolant"});
		c.addRow(new Object[] {1, "", 210, 48.1, 11.5, 500.0, 5.0, 90.0, 20.7, "gps", 1.5, -2.5, 9.5, 0.3, 100, 1726, 20, 50, 83});
		c.addRow(new Object[] {2, "", 420, 48.1, 11.5, 500.0, 5.0, 90.0, 20.7, "gps", 0.5, -2.5, 9.5, 0.3, 101, 1726, 20, 50, 83});
		c.moveToNext();
		DC.setData(c);
		c.moveToNext();
		DC.setData(c);
		// Both rows have the same position, so the map keeps one point for them.
		assertEquals(1, DC.vt.size());
		assertEquals(48.1, DC.lat, 0);
		// Speed 20.7 in the row arrives as 20.
		assertEquals(20f, DC.spd, 0);
		assertEquals("gps", DC.provider);
		// Current values come from the last row, 0.5, while maxX keeps the 1.5 of the first row.
		assertEquals(0.5, DC.x, 0);
		assertEquals(1.5, DC.maxX, 0);
		assertEquals(-2.5, DC.minY, 0);
		assertEquals(0.3, DC.azimut, 0);
		assertEquals(101, DC.odb_speed);
		assertEquals(1726, DC.odb_rpm);
		assertEquals(20, DC.odb_throttle);
		assertEquals(50, DC.odb_load);
		assertEquals(83, DC.odb_coolant);
		assertEquals(48.1001, DC.maxLat, 1e-9);
	}

	@Test
	public void tupleEqualsAndOrder() {
		Tuple t = new Tuple(1, 2);
		// Latitudes differing by 0.000008 compare equal, but a longitude differing by 0.00001 does
		// not.
		assertEquals(new Tuple(1.234561, 2), new Tuple(1.234569, 2));
		assertFalse(t.equals(new Tuple(1, 2.00001)));
		assertFalse(t.equals("1:2"));
		assertEquals(0, t.compareTo(new Tuple(1, 2)));
		// (1,2) ranks before (0,2), after (1,3) and after (2,1), before (3,-1.5), and before null.
		assertEquals(-1, t.compareTo(new Tuple(0, 2)));
		assertEquals(1, t.compareTo(new Tuple(1, 3)));
		assertEquals(1, t.compareTo(new Tuple(2, 1)));
		assertEquals(-1, new Tuple(2, 1).compareTo(t));
		assertEquals(-1, t.compareTo(new Tuple(3, -1.5)));
		assertEquals(-1, t.compareTo(null));
	}

	@Test
	public void deviceEntriesGiveTheirMac() {
		Bluetooth bt = new Bluetooth(null);
		// The MAC may be bracketed after a name or stand alone with spaces; lower-case hex comes
		// back in upper case.
		assertEquals("00:11:22:AA:BB:CC", bt.getMacFromEntry("OBDII [00:11:22:aa:bb:cc]"));
		assertEquals("00:11:22:AA:BB:CC", bt.getMacFromEntry(" 00:11:22:aa:bb:cc "));
		// Too short, misplaced colons or a null entry give null.
		assertNull(bt.getMacFromEntry("OBDII [00]"));
		assertNull(bt.getMacFromEntry("OBDII [0011:22:AA:BB:CC:]"));
		assertNull(bt.getMacFromEntry(null));
		assertTrue(bt.checkDevice("OBDII [00:11:22:AA:BB:CC]"));
		// checkDevice needs a valid hex MAC in the entry; "XY" or no MAC at all fails.
		assertFalse(bt.checkDevice("OBDII [00:11:22:AA:BB:XY]"));
		assertFalse(bt.checkDevice("OBDII"));
	}

	@Test
	public void replyLinesBecomeBytes() {
		// Hex pairs separated by spaces become ints; surrounding spaces and lower case are
		// accepted.
		assertArrayEquals(new int[] {0x41, 0x0C, 0x1A, 0xF8}, Bluetooth.getByteData(" 41 0c 1a f8 "));
		// A trailing single digit is dropped, so "41 0D 6" gives two bytes.
		assertArrayEquals(new int[] {0x41, 0x0D}, Bluetooth.getByteData("41 0D 6"));
		// A line with no hex pair, such as the prompt "?>", gives an empty array, while a lone
		// digit or null gives null.
		assertArrayEquals(new int[0], Bluetooth.getByteData("?>"));
		assertNull(Bluetooth.getByteData("4"));
		assertNull(Bluetooth.getByteData(null));
	}
}
