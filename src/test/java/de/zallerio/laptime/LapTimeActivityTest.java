/*
 * End-to-end tests of LapTimeActivity: each test drives it through menu clicks, fake sensor and
 * GPS events, and dialog buttons. They check the shared static state in CameraSurfaceView and DC,
 * the files under LapTimeAdapter.getPath, and the rows in the data set's database. recordRun()
 * builds a finished run that the playback tests reuse. The shadow recorder writes no file, so
 * tests create the .mp4 themselves before stopping or renaming.
 */
package de.zallerio.laptime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lamerman.FileDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

public class LapTimeActivityTest extends Host {

	/**
	 * Sends one reading with the given values, such as x, y, z, to every listener registered for
	 * the default sensor of that type.
	 */
	private void sense(int type, float... values) {
		SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(type), values).build());
	}

	private void locate(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// A speed is set so the fix looks like a moving car; run(10) lets the location listener's
		// work on the main looper finish.
		l.setSpeed(20f);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		run(10);
	}

	/**
	 * Preview means neither the record flag nor the play flag is set and the shadow camera reports
	 * an active preview.
	 */
	private void assertPreview() {
		assertFalse(CameraSurfaceView.bRecording || CameraSurfaceView.bPlaying);
		assertTrue(shadowOf(video().camera).isPreviewing());
	}

	private AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(int button) {
		dialog().getButton(button).performClick();
		run(10);
	}

	/** Records a run of about 700 ms with rising acceleration and a GPS fix, stops it and keeps its name. */
	private String recordRun() throws Exception {
		start();
		menu(RECORD_ID);
		String set = CameraSurfaceView.dataSet;
		locate(48.1, 11.5);
		for (int i = 1; i <= 14; i++) {
			sense(Sensor.TYPE_ACCELEROMETER, i, -2.5f, 9.5f);
			run(50);
		}
		// the recorder writes the video as the device would
		assertTrue(new File(LapTimeAdapter.getPath(set + ".mp4")).createNewFile());
		menu(STOP_ID);
		click(DialogInterface.BUTTON_NEGATIVE);
		return set;
	}

	@Test
	public void startShowsPreviewUnderOverlayInAirplaneMode() {
		start();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertNotNull(overlay());
		assertPreview();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(1, Settings.System.getInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0));
		// Airplane mode is switched on at start when the preference is unset, and the toast
		// confirms it.
		assertEquals("Flugmodus eingeschaltet", ShadowToast.getTextOfLatestToast());
		// the surface turns to a size the camera can't preview: the preview keeps a size it can
		shadowOf(video()).getFakeSurfaceHolder().emitSurfaceChanged(0, 801, 480);
		Camera.Parameters p = video().camera.getParameters();
		// The preview size must stay one of the camera's supported sizes, even for the 801-pixel
		// width.
		assertTrue(p.getSupportedPreviewSizes().contains(p.getPreviewSize()));
	}

	@Test
	public void pauseFreesTheWakeLockAndDestroyTheSensorsAndGps() {
		start();
		app.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		app.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		app.pause().stop().destroy();
		// The test destroyed the activity itself, so @After must not do it again.
		app = null;
		assertTrue(shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
		assertTrue(shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void airplaneModeFollowsTheSettingAndIsRestored() {
		// The preference is off before start, so start leaves airplane mode off and shows no
		// toast.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("flugmodus", false).commit();
		start();
		assertEquals(0, Settings.System.getInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0));
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("flugmodus", true).commit();
		// Turning the mode on both writes the system setting and sends a broadcast whose "state"
		// extra is true.
		activity.setFligthMode(true);
		assertEquals(1, Settings.System.getInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0));
		assertTrue(airplaneModeBroadcast());
		activity.setFligthMode(false);
		assertEquals(0, Settings.System.getInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0));
		assertFalse(airplaneModeBroadcast());
		// Turning it off again restores the setting and tells the user with a toast.
		assertEquals("Flugmodus zurückgesetzt", ShadowToast.getTextOfLatestToast());
	}

	/** The state that the last airplane mode broadcast tells the radios. */
	private boolean airplaneModeBroadcast() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast sent must be the airplane mode change; a test that sent none fails
		// here with an index error.
		Intent last = sent.get(sent.size() - 1);
		assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, last.getAction());
		return last.getBooleanExtra("state", false);
	}

	@Test
	public void sensorsAndGpsFeedTheOverlay() {
		start();
		sense(Sensor.TYPE_ACCELEROMETER, 0.5f, -3f, 9.81f);
		sense(Sensor.TYPE_MAGNETIC_FIELD, 20f, 0f, -40f);
		locate(48.1, 11.5);
		// The minima and maxima follow the readings: y -3 becomes minY and z 9.81 becomes maxZ.
		assertEquals(-3.0, DC.minY, 1e-6);
		assertEquals(9.81, DC.maxZ, 1e-6);
		assertTrue(DC.azimut != 0.0);
		assertEquals(48.1, DC.lat, 1e-9);
		// The map bounds lie 0.0001 degrees outside the first fix: 48.1 + 0.0001 = 48.1001 and
		// 11.5 - 0.0001 = 11.4999.
		assertEquals(48.1001, DC.maxLat, 1e-9);
		assertEquals(11.4999, DC.minLng, 1e-9);
	}

	@Test
	public void gpsOffAsksToSwitchItOnThenItsFixesArrive() {
		ShadowLocationManager location = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
		// All three providers are off, so start finds no location source and asks the user to
		// enable one.
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER})
			location.setProviderEnabled(provider, false);
		start();
		assertEquals(activity.getString(R.string.aksEnableGPS), shadowOf(dialog()).getMessage().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		// The positive button opens the system location settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		// Once GPS is enabled, fixes reach the activity without a restart, and their provider is
		// recorded.
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locate(48.1, 11.5);
		assertEquals(48.1, DC.lat, 1e-9);
		assertEquals(LocationManager.GPS_PROVIDER, DC.provider);
	}

	@Test
	public void recordWritesVideoAndDataRows() throws Exception {
		start();
		menu(RECORD_ID);
		assertTrue(CameraSurfaceView.bRecording);
		String set = CameraSurfaceView.dataSet;
		// The data set name is four digits followed by five two-digit groups, joined by dashes.
		assertTrue(set.matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d"));
		ShadowMediaRecorder recorder = shadowOf(video().recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals(LapTimeAdapter.getPath(set + ".mp4"), recorder.getOutputPath());
		sense(Sensor.TYPE_ACCELEROMETER, 1.5f, -2.5f, 9.5f);
		run(700);
		Cursor c = query(set, "select count(*), max(acc_x), max(acc_z), max(millsfromstart) from LapTime");
		// About 700 ms of recording must log at least two rows, and the only reading sent gives
		// both maxima.
		assertTrue(c.getInt(0) >= 2);
		assertEquals(1.5, c.getDouble(1), 1e-6);
		assertEquals(9.5, c.getDouble(2), 1e-6);
		assertTrue(c.getLong(3) > 0);
	}

	@Test
	public void stopAsksForANameAndRenamesVideoAndData() throws Exception {
		start();
		menu(RECORD_ID);
		run(300);
		String set = CameraSurfaceView.dataSet;
		// The name dialog renames the .mp4 too, so the file must exist.
		assertTrue(new File(LapTimeAdapter.getPath(set + ".mp4")).createNewFile());
		menu(STOP_ID);
		assertPreview();
		((EditText) shadowOf(dialog()).getView()).setText("Nordschleife");
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(new File(LapTimeAdapter.getPath("Nordschleife.mp4")).exists());
		assertTrue(new File(LapTimeAdapter.getPath("Nordschleife.db")).exists());
		// The database is moved under the new name, not copied.
		assertFalse(new File(LapTimeAdapter.getPath(set + ".db")).exists());
	}

	@Test
	public void renameAddsSuffixWhenTakenAndKeepsNameOnEmptyOrCancel() throws Exception {
		start();
		CameraSurfaceView.dataSet = "runde";
		// Both "Ring" and "Ring-2" are taken as videos, so asking for "Ring" ends up as "Ring-3"
		// for both files.
		for (String f : new String[] {"runde.mp4", "runde.db", "Ring.mp4", "Ring-2.mp4"})
			assertTrue(new File(LapTimeAdapter.getPath(f)).createNewFile());
		video().renameFile();
		((EditText) shadowOf(dialog()).getView()).setText("");
		// An empty name keeps the current name, and so does cancelling below; runde.db stays in
		// place.
		click(DialogInterface.BUTTON_POSITIVE);
		video().renameFile();
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(new File(LapTimeAdapter.getPath("runde.db")).exists());
		video().renameFile();
		((EditText) shadowOf(dialog()).getView()).setText("Ring");
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(new File(LapTimeAdapter.getPath("Ring-3.mp4")).exists());
		assertTrue(new File(LapTimeAdapter.getPath("Ring-3.db")).exists());
		assertFalse(new File(LapTimeAdapter.getPath("runde.mp4")).exists());
	}

	@Test
	public void recorderLimitEndsRecording() {
		start();
		menu(RECORD_ID);
		MediaRecorder recorder = video().recorder;
		// Only the max-file-size info ends the recording; other info codes leave it running.
		shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN, 0);
		assertTrue(CameraSurfaceView.bRecording);
		shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
		assertPreview();
	}

	@Test
	public void playShowsTheRunsDataThenReturnsToPreview() throws Exception {
		String set = recordRun();
		String video = LapTimeAdapter.getPath(set + ".mp4");
		// The video is declared 800 ms long with no preparation delay, so playback ends within the
		// later run() calls.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(800, 0));
		// Maxima are cleared so the map point checked below can only come from loading the played
		// data set.
		DC.resetMaxima();
		menu(PLAY_ID);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		ActivityController<FileDialog> picker = Robolectric.buildActivity(FileDialog.class, pick.intent).setup();
		ListView list = picker.get().getListView();
		// The picker lists only the run's .db file, not its .mp4.
		assertEquals(1, list.getCount());
		assertEquals(set + ".db", list.getItemAtPosition(0));
		list.performItemClick(null, 0, 0);
		// The picker's result is handed to the activity, and the surface is then recreated as
		// after returning from the picker.
		shadowOf(activity).receiveResult(pick.intent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
		surfaceCreated();
		assertTrue(CameraSurfaceView.bPlaying);
		assertEquals(DataSource.toDataSource(video), shadowOf(video().player).getDataSource());
		assertTrue(DC.vt.contains(new Tuple(48.1, 11.5)));
		Cursor rows = query(set, "select acc_x from LapTime order by _id");
		// the timer's first tick of the run shows its first row
		activity.showData();
		assertEquals(rows.getDouble(0), DC.x, 1e-6);
		run(600);
		// After 600 ms playback has reached a later row; the rows have rising acc_x, so x is
		// larger.
		assertTrue(DC.x > rows.getDouble(0));
		assertEquals(48.1, DC.lat, 1e-9);
		// By now 1800 ms have passed, beyond the 800 ms video, so playback has ended and the
		// preview is back.
		run(1200);
		assertPreview();
	}

	@Test
	public void playsADataSetOfAnOlderVersion() {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(LapTimeAdapter.getPath("alt.db")), null);
		// The table has no odb_ columns and the database version is 2, as in data sets written
		// before OBD2 logging.
		db.execSQL("create table LapTime (_id integer primary key autoincrement, zeit datetime default current_timestamp,"
				+ " millsfromstart, latitude real, longitude real, altitude real, accuracy real, bearing real, speed real,"
				+ " provider string, acc_x real, acc_y real, acc_z real, azimut real)");
		ContentValues row = new ContentValues();
		row.put("millsfromstart", 210);
		row.put("latitude", 48.1);
		row.put("longitude", 11.5);
		row.put("acc_x", 1.5);
		row.put("provider", "gps");
		for (String column : new String[] {"altitude", "accuracy", "bearing", "speed", "acc_y", "acc_z", "azimut"})
			row.put(column, 0.0);
		db.insert("LapTime", null, row);
		db.setVersion(2);
		db.close();
		start();
		menu(PLAY_ID);
		Intent played = new Intent().putExtra("RESULT_PATH", LapTimeAdapter.getPath("alt.db"));
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, played);
		assertTrue(DC.vt.contains(new Tuple(48.1, 11.5)));
		assertEquals(1.5, DC.maxX, 1e-6);
		// With no OBD2 columns in the set, odb_rpm keeps -1, its value when no reply has set it.
		assertEquals(-1, DC.odb_rpm);
	}

	@Test
	public void cancelInThePickerBringsThePreviewBack() {
		start();
		menu(PLAY_ID);
		// The camera is released while the picker is open.
		assertTrue(video().camera == null);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		ActivityController<FileDialog> picker = Robolectric.buildActivity(FileDialog.class, pick.intent).setup();
		picker.get().onBackPressed();
		// Back in the picker gives a cancel result with no data, and the activity returns to the
		// preview.
		shadowOf(activity).receiveResult(pick.intent, shadowOf(picker.get()).getResultCode(), null);
		surfaceCreated();
		assertPreview();
	}

	@Test
	public void stopEndsPlayback() throws Exception {
		String set = recordRun();
		// A 60 s video keeps playback running, so it is the stop item that ends it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LapTimeAdapter.getPath(set + ".mp4")), new ShadowMediaPlayer.MediaInfo(60000, 0));
		menu(PLAY_ID);
		Intent played = new Intent().putExtra("RESULT_PATH", LapTimeAdapter.getPath(set + ".db"));
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, played);
		surfaceCreated();
		assertTrue(CameraSurfaceView.bPlaying);
		menu(STOP_ID);
		assertPreview();
	}

	@Test
	public void aboutShowsTitleTextAndIcon() {
		start();
		menu(ABOUT_ID);
		assertEquals("Über LapTime", shadowOf(dialog()).getTitle().toString());
		assertEquals(activity.getString(R.string.aboutMsg), ((TextView) shadowOf(dialog()).getView()).getText().toString());
		assertEquals(R.drawable.icon, shadowOf(dialog()).getIconId());
		assertEquals("Schließen", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}
}
