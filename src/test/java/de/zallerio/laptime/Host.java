/*
 * Base class for the Robolectric tests: it installs a fake back camera with a recording profile
 * and fake motion sensors, then starts LapTimeActivity on an 800 x 480 landscape screen. devices()
 * runs before each test and destroy() after it. Tests call start() first, because the view
 * getters, menu() and surfaceCreated() all read the activity that start() stores. Because the
 * video surface never appears on its own, start() and the tests call surfaceCreated() to drive its
 * callbacks. run() moves real and looper time forward together, so background threads and
 * main-thread handlers both make progress.
 */
package de.zallerio.laptime;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;

/**
 * The host's part for the tests: the devices (Robolectric's shadows), the surface callbacks, the
 * menu and the passing of time. Each test starts LapTimeActivity as the launcher does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public abstract class Host {
	/**
	 * Menu item ids that menu() clicks on the activity.
	 */
	static final int ABOUT_ID = 102, RECORD_ID = 103, STOP_ID = 104, PLAY_ID = 105, CONFIG_ID = 106;
	/**
	 * Fixed Bluetooth address used for the fake paired device and expected inside stored "Name
	 * [MAC]" entries.
	 */
	static final String MAC = "00:11:22:AA:BB:CC";

	ActivityController<LapTimeActivity> app;
	LapTimeActivity activity;

	@Before
	public void devices() {
		// Clears static state so a test never starts with an adapter instance or OBD2 link left
		// behind by an earlier test.
		LapTimeAdapter.instance = null;
		DC.btODB2 = null;
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// High-quality profile for camera 0, 640 x 480 at 30 frames, so the recorder can be
		// configured from it.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
				ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH, 2, 2, 1000000, 30, 640, 480, 3, 96000, 44100, 1));
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Without these two sensors getDefaultSensor returns nothing, and sense() in the tests
		// could not reach the activity's listeners.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
	}

	@After
	public void destroy() {
		// app is null when a test has already destroyed the activity itself; skipping it here
		// avoids a second destroy.
		if (app != null)
			app.pause().stop().destroy();
	}

	void start() {
		app = Robolectric.buildActivity(LapTimeActivity.class).setup();
		activity = app.get();
		surfaceCreated();
	}

	/** The app's "Bluetooth" preferences, where the chosen devices are stored. */
	static SharedPreferences bluetoothPrefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Bluetooth", Context.MODE_PRIVATE);
	}

	/** The window manager hands the video surface to the app, e.g. after the file picker. */
	void surfaceCreated() {
		// Every callback registered on the fake holder gets surfaceCreated, then one
		// surfaceChanged; 800 x 480 pixels equals the configured 800 x 480 dp because mdpi is one
		// pixel per dp.
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(video())).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks())
			cb.surfaceCreated(holder);
		holder.emitSurfaceChanged(0, 800, 480);
	}

	CameraSurfaceView video() {
		// Relies on the activity adding the camera view as the first child of the content frame
		// and the overlay as the second.
		return (CameraSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	OverlayView overlay() {
		return (OverlayView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
	}

	void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		// Gives the activity's timer and handlers 50 ms to react to the click before the test
		// checks anything.
		run(50);
	}

	/** Queries a run's data set; the cursor stands on its first row. */
	static Cursor query(String set, String sql) {
		// The cursor is moved to the first row so callers can read aggregate queries at once.
		Cursor c = SQLiteDatabase.openDatabase(LapTimeAdapter.getPath(set + ".db"), null, SQLiteDatabase.OPEN_READONLY).rawQuery(sql, null);
		c.moveToFirst();
		return c;
	}

	/** Lets the timer thread and the main looper run side by side for about ms milliseconds. */
	static void run(long ms) {
		// Works in 10 ms steps, so the time is rounded up to whole steps: run(50) makes 5 steps,
		// run(15) makes 2. Each step sleeps for real so timer threads run, then advances the
		// paused main looper by the same amount.
		for (long t = 0; t < ms; t += 10) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of being swallowed.
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}
}
