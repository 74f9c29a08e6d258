/*
 * Tests of the OBD2 link: the app polls a set of PIDs over a Bluetooth socket, turns the replies
 * into DC.odb_ values and logs them with each recorded row. elm327() plays the adapter on a
 * background thread, reading the app's commands from the socket pipe and writing canned replies.
 * The link appears only about 2 s after start and only for a stored entry with a valid MAC. The
 * parser is also fed reply lines directly through receivedData and checkODB2().
 */
package de.zallerio.laptime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.database.Cursor;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class Obd2Test extends Host {
	/** The OBD2 adapter: answers each command on the socket as an ELM327 does. */
	private final StringBuffer sent = new StringBuffer();

	private void elm327(final ShadowBluetoothSocket socket) {
		final Map<String, String> answers = new HashMap<>();
		answers.put("ATE0", "OK");
		answers.put("01 04", "41 04 80");
		answers.put("01 05", "41 05 7B");
		answers.put("01 0C", "41 0C 1A F8");
		answers.put("01 0D", "41 0D 64");
		answers.put("01 11", "41 11 33");
		Thread adapter = new Thread() {
			public void run() {
				try {
					// The sink yields what the app writes to the socket; the feeder supplies what
					// the app reads from it.
					InputStream in = socket.getOutputStreamSink();
					OutputStream out = socket.getInputStreamFeeder();
					String cmd = "";
					// Commands end at a carriage return; the loop ends when the pipe reaches end
					// of stream.
					for (int b; (b = in.read()) >= 0; ) {
						sent.append((char) b);
						if (b != '\r') {
							cmd += (char) b;
							continue;
						}
						// Each reply ends with "\r\r>", the adapter's prompt; unknown commands get
						// "?".
						out.write((answers.containsKey(cmd) ? answers.get(cmd) : "?").concat("\r\r>").getBytes());
						out.flush();
						cmd = "";
					}
				} catch (Exception e) {
				}
			}
		};
		// A daemon thread so a reader blocked on the pipe does not keep the JVM running after the
		// test.
		adapter.setDaemon(true);
		adapter.start();
	}

	@Test
	public void obd2RepliesBecomeLiveDataAndAreLogged() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter.getRemoteDevice(MAC)).setName("OBDII");
		bluetoothPrefs().edit().putString("odb2Device", "OBDII [" + MAC + "]").commit();
		start();
		run(1900);
		// At 1.9 s the delayed Bluetooth start has not run yet; 200 ms later it has.
		assertEquals(null, DC.btODB2);
		run(200);
		// Waits up to 100 x 10 ms = 1 s for the link to report online.
		for (int i = 0; i < 100 && !DC.btODB2.isOnline(); i++)
			Thread.sleep(10);
		BluetoothSocket socket = ReflectionHelpers.getField(DC.btODB2, "bluetoothSocket");
		elm327(shadowOf(socket));
		menu(RECORD_ID);
		// the socket's pipe wakes its reader at least once a second
		for (int i = 0; i < 300 && DC.odb_throttle < 0; i++)
			run(50);
		run(300);
		// The poll order is echo off, then PIDs 04, 05, 0C, 0D and 11.
		assertTrue(sent.toString(), sent.toString().startsWith("ATE0\r01 04\r01 05\r01 0C\r01 0D\r01 11\r"));
		// The values follow the standard OBD2 formulas: rpm (0x1A x 256 + 0xF8) / 4 = 6904 / 4 =
		// 1726; load 0x80 x 100 / 255 = 50; coolant 0x7B - 40 = 83; speed 0x64 = 100; throttle
		// 0x33 x 100 / 255 = 20.
		assertEquals(1726, DC.odb_rpm);
		assertEquals(50, DC.odb_load);
		assertEquals(83, DC.odb_coolant);
		assertEquals(100, DC.odb_speed);
		assertEquals(20, DC.odb_throttle);
		Cursor c = query(CameraSurfaceView.dataSet, "select max(odb_rpm), max(odb_speed) from LapTime");
		assertEquals(1726, c.getInt(0));
		assertEquals(100, c.getInt(1));
		// the adapter ends the link: the reader stops and the app shows it offline
		shadowOf(socket).getInputStreamFeeder().close();
		// Waits up to 3 s for the reader to notice the closed stream.
		for (int i = 0; i < 300 && DC.btODB2.isOnline(); i++)
			Thread.sleep(10);
		assertFalse(DC.btODB2.isOnline());
	}

	@Test
	public void bluetoothStartsOnlyWithADeviceAndGivesUpWhenEnablingIsRefused() {
		SharedPreferences sp = bluetoothPrefs();
		// "OBD" holds no MAC, so no link is started after the 2 s delay.
		sp.edit().putString("odb2Device", "OBD").commit();
		start();
		run(2100);
		assertEquals(null, DC.btODB2);
		sp.edit().putString("odb2Device", "OBDII [" + MAC + "]").commit();
		activity.startBluetooth();
		ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
		// The user refuses to enable Bluetooth: there is still no link, and the app does not ask
		// again.
		shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		run(1100);
		assertEquals(null, DC.btODB2);
		assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void repliesAreParsedPerPidAndOtherLinesSkipped() {
		start();
		DC.btODB2 = new Bluetooth(activity);
		DC.resetMaxima();
		// With the counter at 2, the first call leaves rpm unset and the counter unchanged, though
		// a valid rpm line is queued; the second call reads that line and sets the counter to -1.
		DC.iWaitOdb2 = 2;
		DC.btODB2.receivedData.add("NO DATA");
		DC.btODB2.receivedData.add("41 0C 1A F8");
		activity.checkODB2();
		assertEquals(-1, DC.odb_rpm);
		assertEquals(2, DC.iWaitOdb2);
		activity.checkODB2();
		assertEquals(1726, DC.odb_rpm);
		assertEquals(-1, DC.iWaitOdb2);
		// An echoed command, an rpm line one byte short and a PID line with no data byte are all
		// skipped; rpm keeps 1726.
		DC.btODB2.receivedData.add("01 0D");
		DC.btODB2.receivedData.add("41 0C 1A");
		DC.btODB2.receivedData.add("41 05");
		DC.btODB2.receivedData.add("41 05 00");
		DC.btODB2.receivedData.add("41 04 FF");
		DC.btODB2.receivedData.add("41 11 80");
		DC.btODB2.receivedData.add("41 0D 0F");
		activity.checkODB2();
		assertEquals(1726, DC.odb_rpm);
		// 0x00 - 40 = -40 for coolant, 0xFF x 100 / 255 = 100 for load, 0x80 x 100 / 255 = 50 for
		// throttle, and 0x0F = 15 for speed.
		assertEquals(-40, DC.odb_coolant);
		assertEquals(100, DC.odb_load);
		assertEquals(50, DC.odb_throttle);
		assertEquals(15, DC.odb_speed);
		DC.btODB2.receivedData.add("OK");
		DC.btODB2.receivedData.add("41 0D 10");
		activity.checkODB2();
		// After the "OK" line the speed line that follows is not applied, and the link reports
		// offline.
		assertEquals(15, DC.odb_speed);
		assertFalse(DC.btODB2.isOnline());
		// Clears the hand-made link so it does not leak into other tests through the static field.
		DC.btODB2 = null;
	}
}
