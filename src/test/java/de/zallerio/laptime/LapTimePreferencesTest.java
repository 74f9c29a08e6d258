/*
 * Tests of the settings screen, opened through the activity's menu as a user would open it.
 * Summaries show the title, then "\r\n", then the current choice. Bluetooth device choices come
 * from the fake adapter's bonded devices and are stored in the "Bluetooth" preferences as "Name
 * [MAC]". adapter() prepares that fake adapter before openSettings() starts the screen.
 */
package de.zallerio.laptime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;

public class LapTimePreferencesTest extends Host {
	private ActivityController<LapTimePreferences> settings;

	/** Opens the settings from the menu, as a user does. */
	private void openSettings() {
		start();
		menu(CONFIG_ID);
		// The settings activity is built from the intent the menu click started, so it gets the
		// same extras the app passes.
		settings = Robolectric.buildActivity(LapTimePreferences.class, shadowOf(activity).getNextStartedActivity()).setup();
	}

	private String summary(String key) {
		return settings.get().findPreference(key).getSummary().toString();
	}

	private void click(String key) {
		Preference p = settings.get().findPreference(key);
		// Calls the preference's click listener directly; a preference without one fails here.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	/**
	 * Every name is given to the device at the same MAC, and devices compare by address, so the
	 * set holds at most one device. With no names the adapter has no bonded devices.
	 */
	private void adapter(boolean enabled, String... names) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(enabled);
		HashSet<BluetoothDevice> bonded = new HashSet<>();
		for (String name : names) {
			BluetoothDevice dev = adapter.getRemoteDevice(MAC);
			shadowOf(dev).setName(name);
			bonded.add(dev);
		}
		shadowOf(adapter).setBondedDevices(bonded);
	}

	@Test
	public void settingsShowEverySettingWithItsCurrentValue() {
		bluetoothPrefs().edit().putString("gpsDevice", "Maus [" + MAC + "]").commit();
		openSettings();
		for (String key : new String[] {"flugmodus", "showData", "showGMeter", "showCompass", "showMap", "showThrottle", "showRestzeit"})
			assertNotNull(key, settings.get().findPreference(key));
		// The speed display shows "Tacho" when nothing has been chosen, and the OBD2 entry shows
		// only its title when no adapter is stored.
		assertEquals("Anzeige der Geschwindigkeit\r\nTacho", summary("showKmH"));
		assertEquals("Gekoppelte GPS Maus wählen\r\nMaus [" + MAC + "]", summary("gpsDevicePref"));
		assertEquals("Gekoppelten ODB2 Adapter wählen", summary("odb2DevicePref"));
	}

	@Test
	public void settingsAreDisabledWhileRecording() {
		start();
		Menu menu = new RoboMenu(activity);
		// The same menu is prepared before and after recording starts, so only the recording state
		// differs between the two checks.
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(CONFIG_ID).isEnabled());
		menu(RECORD_ID);
		activity.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(CONFIG_ID).isEnabled());
		assertEquals("Aufnahme stoppen", menu.findItem(STOP_ID).getTitle().toString());
	}

	@Test
	public void speedDisplaySummaryFollowsTheChoice() {
		openSettings();
		ListPreference gauge = (ListPreference) settings.get().findPreference("showKmH");
		gauge.setValue("2");
		// Value "2" is shown as "Text" and "0" as "Keine".
		assertEquals("Anzeige der Geschwindigkeit\r\nText", summary("showKmH"));
		gauge.setValue("0");
		assertEquals("Anzeige der Geschwindigkeit\r\nKeine", summary("showKmH"));
	}

	@Test
	public void chooseObd2DeviceStoresNameAndMac() {
		adapter(true, "OBDII");
		openSettings();
		click("odb2DevicePref");
		// The device chooser's list is the first child of the latest dialog's content frame.
		ListView list = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("OBDII [" + MAC + "]", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		list.performItemClick(null, 0, 0);
		// Picking the entry stores "Name [MAC]" and puts it into the summary at once.
		assertEquals("OBDII [" + MAC + "]", bluetoothPrefs().getString("odb2Device", null));
		assertEquals("Gekoppelten ODB2 Adapter wählen\r\nOBDII [" + MAC + "]", summary("odb2DevicePref"));
	}

	@Test
	public void noPairedDeviceIsToldAndBluetoothOffIsAskedToEnable() {
		adapter(false, "GPS");
		openSettings();
		click("gpsDevicePref");
		ShadowActivity.IntentForResult ask = shadowOf(settings.get()).getNextStartedActivityForResult();
		// Bluetooth is off, so the click first asks the system to enable it.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
		adapter(true);
		// After the user agrees, the adapter has no bonded devices, and the user is told so.
		shadowOf(settings.get()).receiveResult(ask.intent, Activity.RESULT_OK, new Intent());
		assertEquals("Keine gepairten Geräte", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
