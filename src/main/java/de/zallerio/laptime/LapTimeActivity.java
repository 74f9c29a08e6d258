/*
 * Drives a landscape, fullscreen screen that records camera video together with sensor and OBD2
 * values, or replays a recorded database next to its matching video file. onCreate stacks an
 * overlay view on the camera view, holds a wake lock, may switch airplane mode on, schedules a
 * Bluetooth start two seconds later and starts a 10 ms timer. Each tick runs on the UI thread:
 * every 21st tick logs a row while recording or advances the played rows, and every tick paces
 * OBD2 requests over Bluetooth. Replies arrive as handler messages and are decoded into static DC
 * fields, which logData writes out. Menu choices and media callbacks switch between live preview,
 * recording and playback.
 */
package de.zallerio.laptime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lamerman.FileDialog;

import java.io.File;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class LapTimeActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaRecorder.OnInfoListener {

	/**
	 * Request code for the file picker started by PLAY; onActivityResult only loads a recording
	 * when the result carries this code.
	 */
	private static final int REQUEST_LOAD = 110;
	private static final int REQUEST_SAVE = 111;

	/**
	 * Menu IDs
	 */
	private static final int
		EXIT_ID = 100,
		HELP_ID = 101,
		ABOUT_ID = 102,
		RECORD_ID = 103,
		STOP_ID = 104,
		PLAY_ID = 105,
		CONFIG_ID = 106;

	/**
	 * diverse Messages...
	 */
	private static final int
		STARTBLUETOOTHMESSAGE = 1,
		ODB2MESSAGE = 2,
		GPSMESSAGE = 3;

	/**
	 * Handler für Messages
	 */
	private Handler handler = null;

	/**
	 * Anzeigeflächen
	 */
	private CameraSurfaceView videoView = null;
	private OverlayView overlayView = null;

	/**
	 * Power
	 */
	private PowerManager pmgr = null;
	private PowerManager.WakeLock wl = null;

	/**
	 * Timer
	 */
	private Timer timer = null;
	/**
	 * Counts 10 ms ticks and is reset once it passes 20, so logging or playback runs on every 21st
	 * tick, roughly every 210 ms. Being static, it keeps its count across activity instances.
	 */
	private static int timerTic = 0;

	/**
	 * Welche Odb2 Codes werden abgerufen
	 */
	public static final int[] ODB2CODES = {4, 5, 12, 13, 17};
	/**
	 * Parallel to ODB2CODES: the same index gives the label passed to sendData for that PID, so
	 * both arrays must keep the same length and order.
	 */
	public static final String[] ODB2INFO = {
		"0x0104 Load",
		"0x0105 Cooleant Temperature",
		"0x010C RPM",
		"0x010D Speed",
		"0x0111 Throttle"
	};

	/**
	 * ursprünglicher Flugmodus (zum Zurücksetzen)
	 */
	private static int fMode = -1;

	/**
	 * der Cursor mit den abgespielten Daten
	 */
	private Cursor playerData = null;

	/**
	 * der Timestamp des letzten Playerwertes
	 */
	private long playTimeStamp = 0;

	/**
	 * für Odb2 wait for data
	 */
	private int waitODB2 = 0;
	private int waitGPS = 0;

	/**
	 * wird bei activitiyResult gesetzt, wenn eine Video-Datei ausgewählt wurde
	 */
	protected String actualVideoFile = null;

	//************************************* ON...
	@Override
	public void onCreate(Bundle savedInstanceState) {
		DC.v("onCreate");
		super.onCreate(savedInstanceState);
		// The first call stores the system's current airplane mode in the static fMode, so the
		// later call with false can restore it.
		setFligthMode(true);

		// Queranzeige
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Fenster im Vollbildmodus
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Video
		videoView = new CameraSurfaceView(this);
		// Video-Vordergrund
		overlayView = new OverlayView(this);

		// The root of the layout
		setContentView(videoView);
		// Added after setContentView so the overlay lies on top of the camera view and fills the
		// same window.
		addContentView(overlayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		pmgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A full wake lock keeps the screen and CPU on while recording or replaying.
		wl = pmgr.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"LapTimeActivity");
		// Not counted, so the one release in onPause frees it after acquire here and in onResume.
		wl.setReferenceCounted(false);
		wl.acquire();

		// Message handling
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// STARTBLUETOOTHMESSAGE comes from delayed sends here and in startBluetooth;
				// ODB2MESSAGE is the message id handed to the Bluetooth instance.
				switch (msg.what) {
				case STARTBLUETOOTHMESSAGE:
					startBluetooth();
	                break;
	            case ODB2MESSAGE:
	            	checkODB2();
	            	break;
	            case GPSMESSAGE:
	            	checkGPS();
	            	break;
	            }
	        }
		};
		// Bluetooth nach 2 Sekunden starten
		handler.sendEmptyMessageDelayed(STARTBLUETOOTHMESSAGE, 2000);
			
		// Timer für Datenpolling / Datenlesen
		createTimer();
		waitODB2 = 0;
		DC.d("onCreate'd");
	}

	/**
	 * Timer für Datenpolling und Datenlesen
	 */
	private void createTimer() {
		// The Timer runs on its own thread at a fixed 10 ms rate with no initial delay;
		// TimerMethod hands each tick to the UI thread.
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				TimerMethod();
			}}, 0, 10);
	}

	/**
	 * wird bei Ablauf des Timers aufgerufen:
	 * ruft das Event Timer_Tick auf
	 */
	private void TimerMethod() {
		// Posting to the UI thread makes tick code run in sequence with the handler messages, so
		// the DC fields and view calls are not touched from the timer thread.
		runOnUiThread(Timer_Tick);
	}

	/**
	 * für Timer_Tick Event
	 */
	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			timerTic++;
			if (timerTic>20) {

				timerTic = 0;
				// lesen und Anzeigen im Screenvordergrund
				if (CameraSurfaceView.bRecording) {
					logData();
				} else if (CameraSurfaceView.bPlaying) {
					showData();
				}
			}
			// DC.iWaitOdb2 holds the ODB2CODES index whose reply is awaited, or a negative value
			// when nothing is awaited. waitODB2 counts ticks while online; after more than 200
			// ticks, about two seconds, forcing -5 ends the wait. The index then moves on
			// cyclically: from 4 it becomes 5 % 5 = 0, so PID 4 is sent as "01 04". The result of
			// sendData is ignored, and the new index is always marked as awaited.
			if (DC.btODB2 != null && DC.btODB2.isOnline()) {
				waitODB2++;
				if (waitODB2>200) {
					DC.iWaitOdb2 = -5;
				}
				if (DC.iWaitOdb2 < 0) {
					// nichts zu erwarten oder im Timeout...
					// dann nächsten Wert anfordern
					waitODB2 = 0;
					DC.iLastOdb2++;
	            	DC.iLastOdb2 %= ODB2CODES.length;
	            	if (DC.btODB2.sendData("01 "+String.format("%02X", ODB2CODES[DC.iLastOdb2]), ODB2INFO[DC.iLastOdb2])) {
	            	}
	            	// wir erwarten was
	            	DC.iWaitOdb2 = DC.iLastOdb2;
				}
			} else {
				// bt ist nicht online
				DC.iWaitOdb2 = -1;
			}
		}
	};

	/**
	 * die Onlinedaten aktualisieren und screenoberfläche ungültig
	 */
	public synchronized void showData() {
		// Playback ends when the cursor is closed, past its end or on its last row; the player
		// stops and live preview resumes, and playTimeStamp returns to 0.
		if (playerData.isClosed()
				|| playerData.isAfterLast()
				|| playerData.isLast()) {
			videoView.stopPlayer();
			videoView.startLivePreview();
			playTimeStamp = 0;
			return;
		}
		DC.playerPos = videoView.getPlayerPos();
		// At most one row is consumed per call, and only when the player position has passed the
		// timestamp of the row last shown; column 2 is read as that timestamp.
		if (playTimeStamp < DC.playerPos
				&& playerData.moveToNext()) {
			playTimeStamp = playerData.getLong(2);
			DC.setData(playerData);
		}
		overlayView.invalidate();
	}
	
	/**
	 * Die letzten Werte prüfen
	 * und loggen
	 */
	public synchronized void logData() {
		// Each logged row stores the time in milliseconds since CameraSurfaceView.recStart
		// together with the current GPS, sensor and OBD2 values from DC.
		DC.checkMinMax();
		// Screenanzeige aktualisieren
		if (overlayView != null) {
			overlayView.invalidate();
		}
		// Daten loggen
		LapTimeAdapter.getInstance().insertData(CameraSurfaceView.dataSet
			, Calendar.getInstance().getTimeInMillis()-CameraSurfaceView.recStart
			, DC.lat, DC.lng, DC.alt, DC.acc, DC.bea, DC.spd, DC.provider
			, DC.x, DC.y, DC.z, DC.azimut
			, DC.odb_speed, DC.odb_rpm, DC.odb_throttle, DC.odb_load, DC.odb_coolant
			);
	}

	@Override
	public void onStart() {
		DC.d("onStart");
		super.onStart();

		DC.d("onStart'd");
	}

	@Override
	public void onResume() {
		// Acquiring an already held lock is harmless here because the lock is not reference
		// counted.
		super.onResume();
		DC.d("onResume");
		if (wl != null)
			wl.acquire();
		DC.d("onResume'd");
	}

	@Override
	public void onPause() {
		super.onPause();
		if (wl != null)
			wl.release();
		DC.d("onPause'd");
	}

	@Override
	public void onDestroy() {
		DC.d("onDestroy");
		// The camera and player, the overlay sensors and the cursor are released first; cancelling
		// the timer stops further ticks from reaching a destroyed activity.
		videoView.releaseAll();
		overlayView.stopSensoren();
		if (playerData != null)
			playerData.close();
		super.onDestroy();
		if (timer != null)
			timer.cancel();
		DC.d("onDestroy'd");
	}
	
	//************************************* Events

	/**
	 * Zurück Taste, um das Programm zu beenden
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and only opens a confirmation dialog; "Ja" runs the same
		// shutdown as the EXIT menu entry and "Nein" closes the dialog with no effect.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//kleiner Dialog, damit man nicht versehentlich das Programm beenden kann
			AlertDialog.Builder back = new AlertDialog.Builder(LapTimeActivity.this);
			back.setIcon(android.R.drawable.ic_dialog_alert);
			back.setTitle("Sie haben die Zurück Taste gedrückt");
			back.setMessage("Möchten Sie das Programm wirklich beenden?");
			back.setPositiveButton("Ja", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					videoView.stopRecording();
					actualVideoFile = null;
					videoView.stopPlayer();
					videoView.stopLivePreview();
					// Passing false writes the airplane mode saved at start back, if it differs
					// from the current one.
					setFligthMode(false);
					stopBluetooth();
					// System.exit ends the process, so everything that must be undone is done on
					// the lines above.
					System.exit(0);
				}
			});
			back.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			back.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	//************************************* Menu

	/**
	 * erzeuge das Menu (Icons und Optionen)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			// onPrepareOptionsMenu clears the menu and rebuilds it before each display, so these
			// two entries are replaced whenever the menu opens.
			menu.add(0, ABOUT_ID, 0, R.string.menuAbout).setIcon(
					android.R.drawable.ic_menu_info_details);
			menu.add(0, EXIT_ID, 0, R.string.menuExit).setIcon(
					android.R.drawable.ic_menu_close_clear_cancel);
		} catch (Exception e) {
			DC.e("onCreateOptionsMenu "+e.getMessage());
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Erzeuge das Menu für Playback/Preview
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try {
			// Items depend on the static recording and playing flags. Both stop entries share
			// STOP_ID, whose handler stops recording and playback alike, and the settings entry is
			// disabled while either runs.
			menu.clear();
			if (CameraSurfaceView.bRecording) {
				menu.add(0, STOP_ID, 0, R.string.btnStopRec).setIcon(
						android.R.drawable.ic_menu_close_clear_cancel);
			} else {
				menu.add(0, RECORD_ID, 0, R.string.btnRecord).setIcon(
						android.R.drawable.ic_menu_camera);
			}
			if (CameraSurfaceView.bPlaying) {
				menu.add(0, STOP_ID, 0, R.string.btnStopPlay).setIcon(
						android.R.drawable.ic_menu_close_clear_cancel);
			} else {
				menu.add(0, PLAY_ID, 0, R.string.btnPlay).setIcon(
						android.R.drawable.ic_media_play);
			}
			menu.add(0, ABOUT_ID, 0, R.string.menuAbout).setIcon(
					android.R.drawable.ic_menu_info_details);
			menu.add(0, CONFIG_ID, 0, R.string.btnConfig)
				.setEnabled(!CameraSurfaceView.bPlaying
						&& !CameraSurfaceView.bRecording)
				.setIcon(
					android.R.drawable.ic_menu_preferences);
			menu.add(0, EXIT_ID, 0, R.string.menuExit).setIcon(
					android.R.drawable.ic_menu_close_clear_cancel);
		} catch (Exception e) {
			DC.e("onCreateOptionsMenu "+e.getMessage());
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Ein Menupunkt ist ausgewählt
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;

		// Every case falls through to the superclass call at the end; CONFIG_ID, as the last case,
		// needs no break.
		switch (item.getItemId()) {

		case ABOUT_ID: {

		   final TextView message = new TextView(this);

		   final SpannableString s = 
		
		       new SpannableString(this.getText(R.string.aboutMsg));

		   // Linkify turns web addresses and similar text in the about message into spans, and
		   // LinkMovementMethod makes them clickable inside the dialog.
		   Linkify.addLinks(s, Linkify.ALL);

		   message.setText(s);
		   message.setMovementMethod(LinkMovementMethod.getInstance());

		   AlertDialog.Builder builder = new AlertDialog.Builder(this);
		   builder.setTitle(getString(R.string.aboutTitle));
		   builder.setView(message);
		   builder.setIcon(R.drawable.icon);
		   builder.setNegativeButton(R.string.btnClose, null);
		   builder.show();

			break;
		}

		case EXIT_ID:
			videoView.stopRecording();
			actualVideoFile = null;
			videoView.stopPlayer();
			videoView.stopLivePreview();
			setFligthMode(false);
			stopBluetooth();
			System.exit(0);
			break;

		case RECORD_ID:
			// Record is ignored while a recording runs.
			if (CameraSurfaceView.bRecording) {
				;
			} else {
				// The player and preview are stopped and the maxima reset, so the new recording
				// starts with fresh min/max values.
				videoView.stopPlayer();
				videoView.stopLivePreview();
				DC.resetMaxima();
				// A failed start brings the live preview back.
				if (!videoView.startRecording())
					videoView.startLivePreview();
			}
			break;

		case STOP_ID:
			// Both recording and playback are stopped, whichever is active, before the preview
			// restarts.
			videoView.stopRecording();
			actualVideoFile = null;
			videoView.stopPlayer();
			DC.resetMaxima();
			videoView.startLivePreview();
			break;

		case PLAY_ID:
			// The picker lists only .db files in LapTimeAdapter's path; its choice comes back in
			// onActivityResult under REQUEST_LOAD.
			videoView.stopRecording();
			videoView.stopLivePreview();
			DC.resetMaxima();

			// Filepicker
			i = new Intent(getBaseContext(), FileDialog.class);
			i.putExtra("START_PATH", LapTimeAdapter.getPath(null));
			//can user select directories or not
			i.putExtra("CAN_SELECT_DIR", false);
			i.putExtra("CAN_CHANGE_DIR", false);
			//alternatively you can set file filter
			i.putExtra("FORMAT_FILTER", new String[] { "db" });
			i.putExtra("SELECTION_MODE", 1);
			startActivityForResult(i, REQUEST_LOAD);
			
			break;

		case HELP_ID:
			break;

		case CONFIG_ID:
			// Einstellungsseite
			i = new Intent(getBaseContext(), LapTimePreferences.class);
			startActivity(i);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rückgabe des Filepickers, wird bei PLAY ausgewählt
	 */
	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The Bluetooth object sees each result first; when it reports the result as handled,
		// nothing else is done.
		if (DC.btODB2 != null
				&& DC.btODB2.doOnActivityResult(requestCode, resultCode, intent))
			return;

		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_LOAD) {
				String fn = intent.getStringExtra("RESULT_PATH");
				// The video is expected next to the database with the same name: "lap.db" becomes
				// "lap.mp4". replaceAll treats "\\.db" as a pattern and replaces every ".db" in
				// the path.
				actualVideoFile = fn.replaceAll("\\.db", ".mp4");
				DC.d("Starte "+actualVideoFile);
				LapTimeAdapter.getInstance().openDatabaseFromFile(fn);
				// Starting at -1 lets the first showData call move to the first row, since any
				// player position of 0 or more exceeds it.
				playTimeStamp = -1;
				if (playerData != null)
					playerData.close();
				playerData = LapTimeAdapter.getInstance().getAll();
				overlayView.setMinMax(playerData);
				videoView.preStartPlayer(actualVideoFile);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// A cancelled picker returns to live preview, which the PLAY entry had stopped.
			videoView.preStartLivePreview();
		}
	}
	
	//************************************* Helper

	/**
	 * den Flugmodus aktivieren/deaktivieren, ohne den Benutzer was zu fragen
	 */
	public void setFligthMode(boolean bFMon) {
		// fMode keeps the value seen on the first call. With bFMon true and the "flugmodus"
		// preference (default true), the mode is switched on unless it already is; otherwise a
		// mode that differs from fMode is written back. Example: starting with 0 sets fMode = 0
		// and switches to 1; on exit aktMode 1 differs from 0, so 0 is restored. If the mode was
		// already 1 at start, both calls change nothing.
		int aktMode = Settings.System.getInt(getApplicationContext().getContentResolver(), 
				Settings.System.AIRPLANE_MODE_ON, 0);

		if (fMode < 0) {
			fMode  = aktMode;
		}
		DC.v("Flugmodus "+(bFMon?"an":"aus")+" - fMode="+fMode+", aktMode="+aktMode);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		if (aktMode != 1
				&& bFMon
				&& sp.getBoolean("flugmodus", true)) {
			Settings.System.putInt(getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 1);
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", true);
			sendBroadcast(intent);
			Toast.makeText(this, R.string.flugModusAn, Toast.LENGTH_SHORT).show();
			DC.v("Flugmodus an");
		} else if (aktMode != fMode) {
			Settings.System.putInt(getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, fMode);
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", fMode==1);
			sendBroadcast(intent);
			Toast.makeText(this, R.string.flugModusAus, Toast.LENGTH_SHORT).show();
			DC.v("Flugmodus aus");
		}
	}

	//************************************** Video

	/**
	 * Grösse der aktuellen Video-Datei
	 */
	long getVideoFileSize() {
		// Returns 0 when no video is selected; File.length also returns 0 for a file that does not
		// exist.
		return actualVideoFile == null ? 0 : new File(actualVideoFile).length();
	}

	//******************************************** Überschreibungen für Medialistener...

	// On the video completion
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// The end of playback returns to live preview with reset maxima, the same steps as the
		// STOP entry.
		videoView.stopRecording();
		actualVideoFile = null;
		videoView.stopPlayer();
		DC.resetMaxima();
		videoView.startLivePreview();
	}
	
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		// Reaching the recorder's duration or file size limit ends the recording and goes back to
		// preview; other info codes are ignored.
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
				|| what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
			videoView.stopRecording();
			actualVideoFile = null;
			videoView.startLivePreview();
		}
	}

	//************************************** Bluetooth vom ODB2
	
	public void startBluetooth() {
		// handle Bluetooth-Settings-Pairing etc über einen Handler
		DC.iWaitOdb2 = -1;
		// The device comes from the "odb2Device" entry of the "Bluetooth" preferences; a missing
		// value, or one of at most five characters, counts as not configured and nothing starts.
		SharedPreferences sp = getSharedPreferences("Bluetooth", MODE_PRIVATE);
		String val;

		if (sp != null) {
			val = sp.getString("odb2Device", null);
			if (val == null || val.length() <= 5)
				// Keine Konfiguration vorhanden
				return;
			// An existing Bluetooth object is reused, so retries through STARTBLUETOOTHMESSAGE
			// keep its state, including the enable feedback.
			if (DC.btODB2 == null) {
				DC.btODB2 = new Bluetooth(this, handler, ODB2MESSAGE);
			}
			switch(DC.btODB2.checkBluetooth()) {
			case Bluetooth.BLUETOOTH_OK: {
				if (DC.btODB2.pairToDevice(val)) {
					DC.d("ODB2-Bluetooth wird gestartet");
				} else {
					DC.d("ODB2-Bluetooth Start fehl geschlagen (1)");
				}
				break;
			}
			case Bluetooth.BLUETOOTH_PENDING: {
				// While Bluetooth is being enabled, a refusal drops the object. Feedback other
				// than RESULT_OK retries after five seconds; RESULT_OK retries after one second.
				int feedback = DC.btODB2.getLastEnableFeedback();
				if (feedback == Activity.RESULT_CANCELED) {
					DC.d("ODB2-Bluetooth abgelehnt");
					DC.btODB2 = null;
				} else {
					DC.d("ODB2-Bluetooth noch Offline");
					if (feedback != Activity.RESULT_OK) {
						DC.v("Letztes BT.getLastEnableFeedback war "+feedback+": Stelle BT-Enable-Frage");
						handler.sendEmptyMessageDelayed(STARTBLUETOOTHMESSAGE, 5000);
					} else if (feedback != -10) {
						handler.sendEmptyMessageDelayed(STARTBLUETOOTHMESSAGE, 1000);
						DC.v("Letztes BT.getLastEnableFeedback war "+feedback+": keine weitere Frage");
					}
				}
				break;
			}
			case Bluetooth.BLUETOOTH_OFF: {
				// If the device doesn't support BT
				Toast.makeText(this, "Bluetooth geht nicht", Toast.LENGTH_LONG).show();
				DC.btODB2 = null;
				DC.d("ODB2-Bluetooth Start fehl geschlagen (2)");
				break;
			}
			}
		}
	}

	public void stopBluetooth() {
		// Clearing DC.btODB2 makes the next tick take the offline branch and stop sending
		// requests.
		if (DC.btODB2 != null) {
			DC.btODB2.closeDevice();
		}
		DC.btODB2 = null;
		DC.iWaitOdb2 = -1;
		DC.d("Bluetooth gestoppt");
	}

	/**
	 * wird von der Message ODB2MESSAGE aufgerufen:
	 * alle noch nicht bearbeiteten Daten werden abgearbeitet
	 */
	public void checkODB2() {
		// Drains the received lines in arrival order. A line containing "NO DATA", "OK" or
		// "STOPPED" ends the whole call and leaves later lines queued for the next ODB2MESSAGE; a
		// line with fewer than two bytes stops the loop.
		if (DC.btODB2 == null)
			return;
		String data;
		int iLastWait;
		while ((data = DC.btODB2.receivedData.pollFirst()) != null) {
			iLastWait = DC.iWaitOdb2;
			if (data.indexOf("NO DATA") >= 0
					|| data.indexOf("OK") >= 0
					|| data.indexOf("STOPPED") >= 0)
				return;
			// Marking nothing as awaited lets the next timer tick request the next PID straight
			// away instead of waiting for the timeout.
			DC.iWaitOdb2 = -1;
			int[] b = Bluetooth.getByteData(data);
			if (b == null || b.length < 2)
				break;
			// Only mode 01 replies are decoded; their first byte is 0x41, the character 'A'.
			if (b[0] != 'A')
				continue;
			if (iLastWait == (b[1]+1) ) {
				DC.iWaitOdb2 = iLastWait;
			}
			// A reply too short for its PID is skipped: 0x0C carries two data bytes, the others one.
			if (b.length < (b[1] == 0x0C ? 4 : 3))
				continue;
			switch (b[1]) {
			case 0x04:
				// Percentage of 255 with integer division: b[2] = 128 gives 12800 / 255 = 50.
				DC.odb_load = b[2] * 100 / 0xff;
				DC.v("- Load "+DC.odb_load+"%");
				break;
			case 0x05:
				// Cooleant Temperature in °C = A-40
				DC.odb_coolant = b[2]-40;
				DC.v("- Temp "+DC.odb_coolant+" C");
				break;
			case 0x0C:
				// RPM = ((A*256+B)/4)
				DC.odb_rpm = (b[2]*256+b[3])/4;
				DC.v("- RPM "+DC.odb_rpm);
				break;
			case 0x0D:
				// Speed km/h = A
				DC.odb_speed = b[2];
				DC.v("- Speed "+DC.odb_speed+" km/h");
				break;
			case 0x11:
				// Drosselklappe
				DC.odb_throttle = b[2] * 100 / 0xff;
				DC.v("- Throttle "+DC.odb_throttle+" %");
				break;
			}
		}
	}

	//************************************** GPS

	public void checkGPS() {
		// TODO: einbauen
	}
	
}
