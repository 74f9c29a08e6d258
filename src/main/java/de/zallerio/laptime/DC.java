package de.zallerio.laptime;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

/**
 * Data Container, Statische Klasse, die auf alle Live Messwerte zugreifen kann.
 * Mittels der statischen Methoden kann an einer zentralen Stelle auf den Logger umgeschaltet
 * werden.
 */
public class DC {
    /**
     * TAG für alle Log Einträge
     */
    public static final String TAG = "LTA";
    /**
     * Maximale Dateigröße der Videodatei
     */
    public static final long MAXFILESIZE = 0L;
    /**
     * Coordinate pairs collected by setData; null until resetMaxima runs.
     */
    public static ArrayList<Tuple> vt = null;
    /**
     * X-Akselerometer Wert.
     */
    public static double x = 0.0;
    /**
     * Y-Akselerometer Wert.
     */
    public static double y = 0.0;
    /**
     * Z-Akselerometer Wert.
     */
    public static double z = 0.0;
    /**
     * Kompasswert.
     */
    public static double azimut = 0.0;
    /**
     * Latitude Wert vom GPS.
     */
    public static double lat = 999.99;
    /**
     * Longitude Wert vom GPS.
     */
    public static double lng = 999.99;
    /**
     * Altitude Wert vom GPS.
     */
    public static double alt = 0.0;
    /**
     * Genauigkeit / Accuracy vom GPS.
     */
    public static float acc = 0.0f;
    /**
     * Bewegungsrichtung vom GPS
     */
    public static float bea = 0.0f;
    /**
     * Speed from the GPS, set from the cursor as a whole number.
     */
    public static float spd = 0.0f;
    /**
     * Minimum Wert der X Achse, aktualisiert durch Methode checkMinMax().
     */
    public static double minX = 0.0;
    /**
     * Minimum Wert der Y Achse, aktualisiert durch Methode checkMinMax().
     */
    public static double minY = 0.0;
    /**
     * Minimum Wert der Z Achse, aktualisiert durch Methode checkMinMax().
     */
    public static double minZ = 0.0;
    /**
     * Maximaler Wert der X Achse, aktualisiert durch Methode checkMinMax().
     */
    public static double maxX = 0.0;
    /**
     * Maximaler Wert der Y Achse, aktualisiert durch Methode checkMinMax().
     */
    public static double maxY = 0.0;
    /**
     * Maximaler Wert der Z Achse, aktualisiert durch Methode checkMinMax().
     */
    public static double maxZ = 0.0;
    /**
     * Provider name from cursor column 9.
     */
    public static String provider = null;
    /**
     * Minimaler Latitude Wert aus dem DataContainer, aktualisiert durch Methode checkMinMax().
     */
    public static double minLat = 999.9;
    /**
     * Maximum Latitude Wert aus dem DataContainer, aktualisiert durch Methode checkMinMax().
     */
    public static double maxLat = -999.9;
    /**
     * Minimum Longitude Wert aus dem DataContainer, aktualisiert durch Methode checkMinMax().
     */
    public static double minLng = 999.9;
    /**
     * Maximum Longitude Wert aus dem DataContainer, aktualisiert durch Methode checkMinMax().
     */
    public static double maxLng = -999.9;
    /**
     * Filled from cursor columns 14 to 18; -1 until setData runs or after a reset.
     */
    public static int odb_speed = -1;
    public static int odb_rpm = -1;
    public static int odb_throttle = -1;
    public static int odb_load = -1;
    public static int odb_coolant = -1;
    /**
     * Aufnahmedauer der Videos.
     */
    public static long recDuration = 0L;
    /**
     * Wiedergabedauer der Videos, wird bei jedem Start der Wiedergabe geschrieben.
     */
    public static long playDuration = 0L;
    /**
     * Aktuelle Position in der Videowiedergabe.
     */
    public static long playerPos = 0L;
    /**
     * Instanz der ODB2 Bluetooth Verbindung
     */
    public static Bluetooth btODB2 = null;
    /**
     * Zeitdifferenz um erneut Messwerte von der ODB2 Schnittstelle abzugreifen
     */
    public static int iWaitOdb2 = -1;
    /**
     * Merker für den Timestamp des letzten Messwerte Abgriffs
     */
    public static int iLastOdb2 = -1;
    /**
     * Boolean Array mit den sieben Segmenten der Ziffern 0 bis 9
     */
    public final boolean[][] DIGITS = {
            {true, true, true, true, true, true, false},    //0
            {false, true, true, false, false, false, false},//1
            {true, true, false, true, true, false, true},   //2
            {true, true, true, true, false, false, true},   //3
            {false, true, true, false, false, true, true},  //4
            {true, false, true, true, false, true, true},   //5
            {true, false, true, true, true, true, true},    //6
            {true, true, true, false, false, false, false}, //7
            {true, true, true, true, true, true, true},     //8
            {true, true, true, true, false, true, true}     //9
    };

    /**
     * RESET aller (Minima, Maxima).
     */
    public static void resetMaxima() {
        // Starts a new empty path list and discards earlier points.
        vt = new ArrayList<>();
        x = 0.0;
        y = 0.0;
        z = 0.0;
        azimut = 0.0;
        // 999.99 lies outside the valid latitude and longitude ranges, so checkMinMax ignores the
        // position until a real one is loaded.
        lat = 999.99;
        lng = 999.99;
        alt = 0.0;
        acc = 0.0f;
        bea = 0.0f;
        spd = 0.0f;
        minX = 0.0;
        minY = 0.0;
        minZ = 0.0;
        maxX = 0.0;
        maxY = 0.0;
        maxZ = 0.0;
        // provider is null before the first reset and "-" after it.
        provider = "-";
        // The bounds start inverted so the first valid position sets both ends; until then each
        // minimum exceeds its maximum.
        minLat = 999.9;
        maxLat = -999.9;
        minLng = 999.9;
        maxLng = -999.9;
        // -1 is the start and reset value of every odb_ field.
        odb_speed = -1;
        odb_rpm = -1;
        odb_throttle = -1;
        odb_load = -1;
        odb_coolant = -1;
    }

    /**
     * Prüft den DataContainer auf Minimum und Maximum Werte und aktualisiert alle
     * verarbeiteten Variablen.
     */
    public static void checkMinMax() {
        // The axis extremes start at 0.0, so minima never rise above zero and maxima never fall
        // below it.
        if (minX > x) minX = x;
        if (minY > y) minY = y;
        if (minZ > z) minZ = z;
        if (maxX < x) maxX = x;
        if (maxY < y) maxY = y;
        if (maxZ < z) maxZ = z;
        // Only coordinates within ±90 latitude and ±180 longitude count, which filters out the
        // 999.99 start value.
        if (lat <= 90.0d && lat >= -90.0d && lng <= 180.0d && lng >= -180.0d) {
            // Each bound is pushed 0.0001 degrees past the point. For example, a first position at
            // latitude 48.0 gives minLat 47.9999 and maxLat 48.0001, and a later point at 48.00005
            // changes neither.
            if (minLat > lat) minLat = lat - 0.0001d;
            if (maxLat < lat) maxLat = lat + 0.0001d;
            if (minLng > lng) minLng = lng - 0.0001d;
            if (maxLng < lng) maxLng = lng + 0.0001d;
        }
    }

    /**
     * Setzt aktuelle Daten aus dem Cursor
     *
     * @param playerData Cursor
     *                   Instanz des aktuellen Cursor
     */
    public static void setData(Cursor playerData) {
        // Cursor columns 3 to 18 are read by fixed position, so the query must return them in this
        // order. vt must have been created by resetMaxima before the first call.
        lat = playerData.getDouble(3);
        lng = playerData.getDouble(4);
        alt = playerData.getDouble(5);
        Tuple tn = new Tuple(lat, lng);
        // A pair already in vt is not added again. contains scans the whole list, so each row
        // costs time in proportion to the path collected so far.
        if (!vt.contains(tn)) {
            vt.add(tn);
        }
        // Accuracy, bearing and speed are read as integers, so fractional parts are lost before
        // they are stored as float.
        acc = playerData.getInt(6);
        bea = playerData.getInt(7);
        spd = playerData.getInt(8);
        provider = playerData.getString(9);
        x = playerData.getDouble(10);
        y = playerData.getDouble(11);
        z = playerData.getDouble(12);
        azimut = playerData.getDouble(13);
        odb_speed = playerData.getInt(14);
        odb_rpm = playerData.getInt(15);
        odb_throttle = playerData.getInt(16);
        odb_load = playerData.getInt(17);
        odb_coolant = playerData.getInt(18);
        // This runs after all fields are set, so the extremes include this row.
        checkMinMax();
    }

    /**
     * Debug Logging
     *
     * @param msg String
     *            Log Nachricht
     * @return int
     * @see Log.d(String, String)
     */
    public static int d(String msg) {
        // Every wrapper logs under TAG, so filtering by that one tag shows all messages. The
        // return value is passed through from Log.
        return Log.d(TAG, msg);
    }

    /**
     * Debug Logging
     *
     * @param msg String
     *            Log Nachricht
     * @param tr  Throwable
     *            Throwable Objekt für StackTrace
     * @return int
     * @see Log.d(String, String, Throwable)
     */
    public static int d(String msg, Throwable tr) {
        return Log.d(TAG, msg, tr);
    }

    /**
     * Error Logging
     *
     * @param msg String
     *            Log Nachricht
     * @return int
     * @see Log.e(String, String)
     */
    public static int e(String msg) {
        return Log.e(TAG, msg);
    }

    /**
     * Error Logging
     *
     * @param msg String
     *            Log Nachricht
     * @param tr  Throwable
     *            Throwable Objekt für StackTrace
     * @return int
     * @see Log.e(String, String, Throwable)
     */
    public static int e(String msg, Throwable tr) {
        return Log.e(TAG, msg, tr);
    }

    /**
     * Info Logging
     *
     * @param msg String
     *            Log Nachricht
     * @return int
     * @see Log.i(String, String)
     */
    public static int i(String msg) {
        return Log.i(TAG, msg);
    }

    /**
     * Info Logging
     *
     * @param msg String
     *            Log Nachricht
     * @param tr  Throwable
     *            Throwable Objekt für StackTrace
     * @return int
     * @see Log.i(String, String, Throwable)
     */
    public static int i(String msg, Throwable tr) {
        return Log.i(TAG, msg, tr);
    }

    /**
     * Verbose Logging
     *
     * @param msg String
     *            Log Nachricht
     * @return int
     * @see Log.v(String, String)
     */
    public static int v(String msg) {
        return Log.v(TAG, msg);
    }

    /**
     * Verbose Logging
     *
     * @param msg String
     *            Log Nachricht
     * @param tr  Throwable
     *            Throwable Objekt für StackTrace
     * @return int
     * @see Log.v(String, String, Throwable)
     */
    public static int v(String msg, Throwable tr) {
        return Log.v(TAG, msg, tr);
    }

    /**
     * Warn Logging
     *
     * @param msg String
     *            Log Nachricht
     * @return int
     * @see Log.w(String, String)
     */
    public static int w(String msg) {
        return Log.w(TAG, msg);
    }

    /**
     * Warn Logging
     *
     * @param tr Throwable
     *           Throwable Objekt für StackTrace
     * @return int
     * @see Log.w(String, Throwable)
     */
    public static int w(Throwable tr) {
        return Log.w(TAG, tr);
    }

    /**
     * Warn Logging
     *
     * @param msg String
     *            Log Nachricht
     * @param tr  Throwable
     *            Throwable Objekt für StackTrace
     * @return int
     * @see Log.w(String, String, Throwable)
     */
    public static int w(String msg, Throwable tr) {
        return Log.w(TAG, msg, tr);
    }

    /**
     * What a Terrible Failure Logging
     *
     * @param msg String
     *            Log Nachricht
     * @return int
     * @see Log.wtf(String, String)
     */
    public static int wtf(String msg) {
        return Log.wtf(TAG, msg);
    }

    /**
     * What a Terrible Failure Logging
     *
     * @param tr Throwable
     *           Throwable Objekt für StackTrace
     * @return int
     * @see Log.wtf(String, Throwable)
     */
    public static int wtf(Throwable tr) {
        return Log.wtf(TAG, tr);
    }

    /**
     * What a Terrible Failure Logging
     *
     * @param msg String
     *            Log Nachricht
     * @param tr  Throwable
     *            Throwable Objekt für StackTrace
     * @return int
     * @see Log.wtf(String, String, Throwable)
     */
    public static int wtf(String msg, Throwable tr) {
        return Log.wtf(TAG, msg, tr);
    }
}
