package de.zallerio.laptime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

/**
 * SurfaceView für Anzeigen von Video und Live Kamera Daten
 *
 * @see SurfaceView
 * @see SurfaceHolder.Callback
 * @see View.OnClickListener
 */
class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback, View.OnClickListener {
    /**
     * Ist gerade Video-Aufnahme aktiv?
     */
    public static boolean bRecording = false;
    /**
     * Start Zeitpunkt der Aufnahme.
     */
    public static long recStart = 0;
    /**
     * Name für das Aufgenommene Daten Set
     */
    public static String dataSet = null;
    /**
     * Ist gerade die Wiedergabe eines Videos aktiv?
     */
    public static boolean bPlaying = false;
    /**
     * Start Zeitpunkt der Wiedergabe.
     */
    public static long playStart = 0;
    protected SurfaceHolder surfaceHolder = null;
    protected Camera camera = null;
    protected MediaRecorder recorder = null;
    protected MediaPlayer player = null;
    protected boolean bShouldPlay = false;
    protected String sFileToPlay = null;
    protected boolean bShouldPreview = false;

    /**
     * Im Konstruktor wird direkt die private init() Methode aufgerufen.
     *
     * @param context Context, in dem der Konstruktor aufgerufen wird.
     * @see init()
     */
    CameraSurfaceView(Context context) {
        super(context);
        // These fields are static and shared by every instance, so a new view clears whatever a
        // previous one left behind.
        bRecording = false;
        recStart = 0;
        dataSet = null;
        bPlaying = false;
        playStart = 0;
        bShouldPlay = false;
        bShouldPreview = false;
        sFileToPlay = null;
        init();
    }

    /**
     * Meldet den OnClickHandler und deklariert das SurfaceView Objekt als Ziel für die
     * Visualisierung der Aufnahme, bzw. als Quelle für die Wiedergabe.
     */
    private void init() {
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        // Push buffers are required on older Android versions for camera preview and media
        // playback.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setClickable(true);
        setOnClickListener(this);
        DC.d("CameraSurfaceView init " + this);
    }

    /**
     * Methode wird beim Aufruf eines Surface.create Events aufgerufen
     * Der schon vorbereitete MediaPlayer wird durch folgenden Parameter erweitert
     * um das Video auf einem Surface wiedergeben zu können.
     * <br>
     * player.setDisplay(SurfaceHolder sh)
     *
     * @param sh SurfaceHolder
     *           Instanz des SurfaceHolder
     */
    @Override
    public void surfaceCreated(SurfaceHolder sh) {
        try {
            // Requests queued by preStartPlayer or preStartLivePreview take effect here, once the
            // surface exists. Both start methods clear the flags, so each request runs once.
            if (bShouldPlay) {
                startPlayer(null);
            } else {
                if (bShouldPreview) {
                    startLivePreview();
                } else {
                    // Playback is already running: free the camera and point the existing player
                    // at the new surface.
                    if (bPlaying) {
                        stopLivePreview();
                        player.setDisplay(sh);
                    }
                }
            }
        } catch (Exception ex) {
            // Failures are only logged; the surface stays up without preview or playback.
            DC.e("surfaceCreated " + ex.getMessage());
        }
        DC.d("surfaceCreated " + this);
    }

    /**
     * Methode wird beim Aufruf eines Surface.destroy Events aufgerufen
     * Der Surfaceholder wird freigegeben
     *
     * @param sh SurfaceHolder
     *           Instanz des SurfaceHolder
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder sh) {
        try {
            // Each stop method catches its own exceptions, so a failing player stop does not skip
            // freeing the recorder or the camera.
            stopPlayer();
            stopRecording();
            stopLivePreview();
        } catch (Exception ex) {
            DC.d("surfaceDestroyed " + ex.getMessage());
        }
        DC.d("surfaceDestroyed'd " + this);
    }

    /**
     * Methode wird beim Aufruf eines Surface.change Events aufgerufen
     *
     * @param sh     SurfaceHolder
     *               Instanz des SurfaceHolder
     * @param format int
     *               Angeforderes Bitmap Format
     * @param width  int
     *               Neue Breite
     * @param height int
     *               Neue Höhe
     */
    @Override
    public void surfaceChanged(SurfaceHolder sh, int format, int width, int height) {
        // The preview size follows the surface only while the camera is not used for recording or
        // playback.
        if ( ! bRecording && ! bPlaying) {
            if (camera != null) {
                Camera.Parameters p = camera.getParameters();
                // Only a size the camera supports is set; any other makes setParameters throw.
                if (p.getSupportedPreviewSizes().contains(camera.new Size(width, height))) {
                    p.setPreviewSize(width, height);
                    camera.setParameters(p);
                }
            }
            startLivePreview();
        }
        DC.d("surfaceChanged'd " + this);
    }

    /**
     * OnClick Handler
     *
     * @param view Instanz der View Komponente
     */
    @Override
    public void onClick(View view) {
        DC.d("onClick");
    }

    /**
     * Diese Methode initialisiert den Recorder. Die Medienquellen werden auf Default gesetzt
     * und das verwendete CamcorderProfile wird bestimmt. Zusätzlich wird die MAXFILESIZE als
     * Limit der Aufnahme gesetzt und der Context als dessen OnInfoListener definiert
     * (LapTimeActivity).
     *
     * @see DC
     * @see MediaRecorder
     * @see CamcorderProfile
     * @see LapTimeActivity
     */
    private void initRecorder() {
        try {
            recorder = new MediaRecorder();
            // Sources must be set before setProfile, which takes output format and encoders from
            // the profile.
            recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
            CamcorderProfile cp = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            recorder.setProfile(cp);
            // DC.MAXFILESIZE is 0, which MediaRecorder treats as no size limit.
            recorder.setMaxFileSize(DC.MAXFILESIZE);
            // The context must be a LapTimeActivity. Otherwise the cast fails, the error is
            // logged, and the recorder stays assigned but only partly configured.
            recorder.setOnInfoListener((LapTimeActivity) getContext());
            DC.d("initRecorder'd");
        } catch (Exception ex) {
            DC.e("initRecorder Exception " + ex.getClass() + " " + ex.getMessage());
        }
    }

    /**
     * Legt das Daten Set und die Ausgabedatei fest und bereitet den Recorder vor.
     */
    private void prepareRecorder() {
        if (recorder != null) {
            try {
                // This timestamp names the data set, so the video and its .db share one base name.
                recStart = Calendar.getInstance().getTimeInMillis();
                dataSet = LapTimeAdapter.getDataSet(recStart);
                String sOutput = LapTimeAdapter.getPath(dataSet + ".mp4");
                recorder.setOutputFile(sOutput);
                recorder.setMaxFileSize(DC.MAXFILESIZE);
                // The preview surface has to be set before prepare.
                recorder.setPreviewDisplay(getHolder().getSurface());
                recorder.prepare();
                DC.d("prepareRecorder'd");
            } catch (IllegalStateException ex) {
                DC.d("prepareRecorder IllegalStateException " + ex.getMessage());
            } catch (IOException e) {
                DC.d("prepareRecorder IOException " + e.getMessage());
            } catch (Exception ex) {
                DC.d("prepareRecorder Exception " + ex.getClass() + " " + ex.getMessage());
            }
        }
    }

    /**
     * Wenn die Wiedergabe eines Videos gestartet wurde, wird diese Position zurückgegeben.
     * Bei stehender Aufnahme wird -1 (long) zurückgegeben.
     *
     * @return long Position in der Videowiedergabe in Millisekunden, wenn nicht -1 (long)
     */
    public long getPlayerPos() {
        // The position is in milliseconds, widened from int.
        return ((null == player) ? -1 : player.getCurrentPosition());
    }

    /**
     * Kapselung der Start- und Stoplogik für die Aufnahme.
     */
    public void toggleRecording() {
        try {
            if (bRecording) {
                stopRecording();
                // Takes the camera back for the live preview once the recorder has released it.
                startLivePreview();
                DC.d("Recorder Stop");
            } else {
                // This flag is set before the camera and player are released, so a surfaceChanged
                // arriving in between does not restart the live preview and take the camera back.
                bRecording = true;
                // The camera is freed before startRecording because the recorder opens the default
                // video source itself.
                stopLivePreview();
                stopPlayer();
                // A failed start has already freed the recorder; the live preview comes back.
                if (!startRecording()) {
                    startLivePreview();
                }
                DC.d("Recorder Start");
            }
        } catch (Exception ex) {
            DC.e("toggleRecording " + ex.getMessage());
        }
    }

    /**
     * Diese Methode initialisiert den Recorder und beginnt mit der Aufnahme.
     */
    public boolean startRecording() {
        boolean bRet = true;
        try {
            initRecorder();
            prepareRecorder();
            recorder.start();
            bRecording = true;
            DC.d("Recorder started " + this);
        } catch (Exception ex) {
            DC.e("startRecording " + ex.getMessage());
            // Nothing records: with the flag down, stopRecording only frees the recorder, without
            // stop and without the rename dialog.
            bRecording = false;
            stopRecording();
            bRet = false;
        }
        return bRet;
    }

    /**
     * Stoppt die Aufnahme, gibt den Recorder frei und bietet das Umbenennen
     * des aufgenommenen Daten Sets an.
     */
    public boolean stopRecording() {
        try {
            if (recorder != null) {
                // MediaRecorder.stop throws when the recorder was never started, so it is only
                // called while a recording is flagged; release runs in finally, even if stop throws.
                if (bRecording) {
                    recorder.stop();
                }
            }
            DC.d("Recorder stopped " + this);
            // The rename dialog opens only for a recording that was actually running.
            if (bRecording) {
                renameFile();
            }
        } catch (Exception ex) {
            DC.e("stopRecording " + ex.getMessage());
            return false;
        } finally {
            // This runs even after an exception, so the recorder is freed and the next start always
            // builds a new one.
            bRecording = false;
            if (recorder != null) {
                recorder.release();
            }
            recorder = null;
        }
        return true;
    }

    public boolean startLivePreview() {
        // Starting the preview cancels any pending play or preview request.
        bShouldPlay = bShouldPreview = false;
        boolean bRet = false;
        try {
            // An open camera is reused. Camera.open throws if another client holds the camera,
            // which ends here as false.
            if (camera == null) camera = Camera.open();
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
            DC.d("Preview started " + this);
            bRet = true;
        } catch (Exception ex) {
            DC.e("startLivePreview " + ex.getMessage());
        }
        return bRet;
    }

    public boolean stopLivePreview() {
        try {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
            }
            DC.d("Preview stopped " + this);
        } catch (Exception ex) {
            DC.e("stopLivePreview " + ex.getMessage());
            return false;
        } finally {
            // Cleared even on failure, so the next startLivePreview opens the camera again.
            camera = null;
        }
        return true;
    }

    /**
     * This only records the request; playback starts in surfaceCreated through startPlayer(null).
     */
    public boolean preStartPlayer(String fileToPlay) {
        bShouldPreview = false;
        bShouldPlay = true;
        sFileToPlay = fileToPlay;
        return true;
    }

    public boolean preStartLivePreview() {
        bShouldPlay = false;
        bShouldPreview = true;
        return true;
    }

    public boolean startPlayer(String fileToPlay) {
        boolean bRet = true;
        try {
            bShouldPlay = bShouldPreview = false;
            // null means the file stored by preStartPlayer.
            if (fileToPlay == null) {
                fileToPlay = sFileToPlay;
            }
            player = new MediaPlayer();
            if (player != null) {
                player.setOnCompletionListener((LapTimeActivity) getContext());
                // Display and data source are set before prepare, as MediaPlayer requires.
                player.setDisplay(getHolder());
                player.setDataSource(fileToPlay);
                // The start time is taken before prepare, so it includes preparation time.
                playStart = Calendar.getInstance().getTimeInMillis();
                bPlaying = true;
                player.prepare();
                player.start();
                // getDuration is read after prepare, so DC.playDuration holds the current file's
                // length in milliseconds.
                DC.playDuration = player.getDuration();
            }
            DC.d("Player started " + this);
        } catch (Exception ex) {
            DC.e("startPlayer " + ex.getMessage());
            // A player that failed to start is freed and no longer counts as playing.
            stopPlayer();
            bRet = false;
        }
        return bRet;
    }

    /**
     * Stoppt die Wiedergabe und gibt den Player frei.
     */
    public boolean stopPlayer() {
        try {
            if (player != null) {
                player.stop();
            }
            DC.d("Player stopped " + this);
        } catch (Exception ex) {
            DC.e("stopPlayer " + ex.getMessage());
            return false;
        } finally {
            // Reset in finally, so the player is freed and the fields read as stopped even if stop
            // throws.
            if (player != null) {
                player.release();
            }
            playStart = 0;
            player = null;
            bPlaying = false;
        }
        return true;
    }

    /**
     * Gibt Player, Recorder und Kamera frei.
     */
    public void releaseAll() {
        try {
            // Same release order as surfaceDestroyed; each step handles its own exceptions.
            stopPlayer();
            stopRecording();
            stopLivePreview();
        } catch (Exception ex) {
            DC.d("releaseAll " + ex.getMessage());
        }
        DC.d("releaseAll'd " + this);
    }

    public void renameFile() {
        // There is no rename dialog without a data set or for names shorter than five characters.
        if ((null != dataSet) && (dataSet.length() >= 5)) {
            final EditText input = new EditText(getContext());
            input.setText(dataSet);
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext())
                    .setTitle("Strecke umbennen")
                    .setMessage("Bitte den Sie den Streckennamen ein.")
                    .setView(input)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // dataSet is read when Ok is pressed, not when the dialog opened.
                            String newName = input.getText().toString();
                            // Empty input leaves all files untouched.
                            if (newName.length() > 0) {
                                if (!newName.equals(dataSet)) {
                                    File trg = new File(LapTimeAdapter.getPath(newName.concat(".mp4")));
                                    int nameNo = 1;
                                    String chgName = null;
                                    // Appends -2, -3 and so on until no .mp4 of that name exists.
                                    // For example, with "Ring.mp4" and "Ring-2.mp4" present the
                                    // result is "Ring-3". Only the video file is checked; the .db
                                    // follows the same base name.
                                    while (trg.exists()) {
                                        chgName = newName + "-" + (++nameNo);
                                        trg = new File(LapTimeAdapter.getPath(chgName.concat(".mp4")));
                                    }
                                    if (chgName != null) {
                                        newName = chgName;
                                    }
                                    new File(LapTimeAdapter.getPath(dataSet.concat(".mp4"))).renameTo(new File(LapTimeAdapter.getPath(newName.concat(".mp4"))));
                                    new File(LapTimeAdapter.getPath(dataSet.concat(".db"))).renameTo(new File(LapTimeAdapter.getPath(newName.concat(".db"))));
                                    DC.v("Datei umbenannt von " + dataSet + " in " + newName);
                                }
                                // This runs for any non-empty input, including an unchanged name,
                                // and always uses the old dataSet name.
                                new File(LapTimeAdapter.getPath(dataSet.concat(".db-journal"))).delete();
                            }
                        }
                    }).setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Canceled.
                                    DC.v("Dateinamen beibehalten");
                                }
                            });
            final AlertDialog dialog = alert.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Opens the soft keyboard as soon as the dialog shows, so the name can be
                    // typed directly.
                    mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            });
            dialog.show();
        }
    }
}
