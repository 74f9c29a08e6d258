/*
 * Records samples of position, motion sensors, compass angle and engine values into one SQLite
 * file per data set, and reads them back. getDataSet builds a data set name from a time in
 * milliseconds, and getPath maps that name to a file in a LapTime folder on external storage.
 * insertData opens that file through openDatabase and openDB, which keep one handle at a time,
 * create the LapTime table and move a table from an older schema version to version 3. count and
 * getAll read from whichever file is open, so one of the open methods must run first.
 */
package de.zallerio.laptime;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * One shared instance holds the open database, and only getInstance creates it, because the
 * constructor is private.
 */
public class LapTimeAdapter {
    /**
     * Holds the platform line separator, which need not be a carriage return and line feed.
     */
    public final static String CRLF = System.getProperty("line.separator");
    public static LapTimeAdapter instance = null;

    /**
     * Scratch text for SQL statements. Each method that runs SQL overwrites it first, so it holds
     * only the last statement built.
     */
    private String sql = ""; // sql-Strings bauen
    private SQLiteDatabase db = null; // hält die offene Datenbank
    /**
     * Full path of the open file. It is set before openDB runs, and both openDB and getFileSize
     * read it.
     */
    private String dbPath = null;
    public String lastError = null;

    /**
     * Name of the open data set, without folder or extension. openDatabase compares against it to
     * decide whether to reopen.
     */
    protected String actualDBFile = null;

    private LapTimeAdapter() {
        DC.v("LapTimeAdapter");
        this.actualDBFile = null;
        this.db = null;
    }

    // Hilfsfunkionen

    public static LapTimeAdapter getInstance() {
        if (LapTimeAdapter.instance == null) {
            LapTimeAdapter.instance = new LapTimeAdapter();
        }
        return LapTimeAdapter.instance;
    }

    /**
     * ext is appended directly to the name, so it must carry its own dot, as in ".db".
     */
    public static String getPath(long mills, String ext) {
        return getPath (getDataSet(mills) + ext);
    }

    public static String getDataSet(long mills) {
        // Uses local time with six dash-separated fields from year down to second, so two data
        // sets begun within the same second get the same name and file.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mills);
        return sdf.format(cal.getTime());
    }

    public static String getPath(String datei) {
        String path = Environment.getExternalStorageDirectory().
                getAbsolutePath() + File.separator;

        // When an external_sd folder exists under the storage root, it is used in place of the
        // root.
        if ((new File(path + "external_sd")).exists()) {
            path += "external_sd" + File.separator;
        }
        path += "LapTime";

        File dbFile = new File(path);
        // Creates the LapTime folder on each call so the returned path can be opened at once. The
        // result of mkdirs is not checked.
        dbFile.mkdirs();
        // With null, the folder path itself is returned.
        if (datei != null) {
            path += File.separator + datei;
        }
        return path;
    }

    public void openDatabaseFromFile(String file) {
        DC.v("openDatabase");

        // Cuts off the extension and then the folders, so "/sd/LapTime/run.db" gives "run". A name
        // without a dot throws here.
        int pos = file.lastIndexOf(".");
        this.actualDBFile = file.substring(0, pos);
        pos = file.lastIndexOf(File.separator);
        this.actualDBFile = this.actualDBFile.substring(pos + 1);

        this.dbPath = file;
        this.openDB();
    }

    public void openDatabase(String dataSet) {
        // Reopens only when the data set changes, so repeated inserts into one set reuse the open
        // handle. A null dataSet throws here. The name is kept only once the open succeeded.
        if (!dataSet.equals(this.actualDBFile)) {
            DC.v("openDatabase");
            this.dbPath = LapTimeAdapter.getPath(dataSet + ".db");

            this.openDB();
            this.actualDBFile = dataSet;
        }
    }

    protected void openDB() {
        // Only one handle stays open, because the previous file is closed before another is
        // opened.
        if (this.db != null) {
            this.db.close();
        }
        this.db = SQLiteDatabase.openOrCreateDatabase(new File(this.dbPath),
                null);
        // A new file (version 0) is made as version 3; a file of an older version keeps its rows
        // and is brought to version 3 by updateToV3.
        if (this.db.getVersion() == 0) {
            this.db.setVersion(3);
        }
        // createDatabase runs before the update. On a new file it makes the table; on an older
        // file the table already exists, so the update can still rename it.
        this.createDatabase();
        this.updateToV3();
    }

    protected void updateToV3() {
        if (this.db.getVersion() < 3) {
            try {
                DC.v("Update to V3 ...");
                this.db.beginTransaction();
                // Removes any table already holding that name, so the rename below does not fail
                // on a taken name.
                this.sql = "drop table if exists LaptimeV2";
                this.db.execSQL(this.sql);
                this.sql = "alter table LapTime rename to LaptimeV2";
                this.db.execSQL(this.sql);
                // Builds the new LapTime table under the name the rename freed.
                this.createDatabase();
                // Copies only the shared columns, in _id order, so the new _id values keep the old
                // row order and the engine columns take their default of -1.
                this.sql = "insert into LapTime (";
                this.sql += "zeit,millsfromstart,latitude,longitude,altitude,";
                this.sql += "accuracy,bearing,speed,";
                this.sql += "provider,";
                this.sql += "acc_x,acc_y,acc_z,";
                this.sql += "azimut";
                this.sql += ") select ";
                this.sql += "zeit,millsfromstart,latitude,longitude,altitude,";
                this.sql += "accuracy,bearing,speed,";
                this.sql += "provider,";
                this.sql += "acc_x,acc_y,acc_z,";
                this.sql += "azimut ";
                this.sql += "from LapTimeV2 order by _id";
                this.db.execSQL(this.sql);
                // The version is raised only after the copy. A failure before this point rolls
                // back, leaves the version below 3, and the update runs again on the next open.
                this.db.setVersion(3);
                this.db.setTransactionSuccessful();
                this.db.endTransaction();
                DC.v("Updated to V3");
            } catch (Exception e) {
                Log.e("LTA",
                        "updV3 " + e.getClass() + " " + e.getMessage()
                );
                // Rolls back what the update began, so the database is not left locked.
                if (this.db.inTransaction()) {
                    this.db.endTransaction();
                }
            }
        }
    }

    /**
     * Returns null on success and the error message on failure, without throwing. openDB and
     * updateToV3 ignore this value.
     */
    public String createDatabase() {
        DC.v("createDatabase");
        try {
            this.sql = "create table if not exists LapTime (";
            this.sql += "_id integer PRIMARY KEY AUTOINCREMENT,";
            // SQLite fills this with the insert time to the second, because insertData never sets
            // it.
            this.sql += "zeit datetime default current_timestamp,";
            // No type is given, so SQLite stores each value with the type it arrives in.
            this.sql += "millsfromstart not null,";
            // GPS-Latitude
            this.sql += "latitude real not null default 0,";
            // GPS-Longitude
            this.sql += "longitude real not null default -999.9,";
            // GPS-Altitude
            this.sql += "altitude real not null default  -999.9,";
            // GPS-acccuacy
            this.sql += "accuracy real not null default 0,";
            // GPS-Bearing
            this.sql += "bearing real not null default 0,";
            // GPS-Velocity
            this.sql += "speed real not null default 0,";
            // GPS-Provider
            this.sql += "provider string not null default'-',";
            // Accelerometer X,Y,Z
            this.sql += "acc_x real not null default 0,";
            this.sql += "acc_y real not null default 0,";
            this.sql += "acc_z real not null default 0,";
            // Kompasswinkel
            this.sql += "azimut real not null default 0,";
            // OBD2 Infos
            this.sql += "odb_speed integer not null default -1,";
            this.sql += "odb_rpm integer not null default -1,";
            this.sql += "odb_throttle integer not null default -1,";
            this.sql += "odb_load  integer not null default -1,";

            this.sql += "odb_coolant integer not null default -1";
            this.sql += ")";
            this.db.execSQL(this.sql);

            return null;

        } catch (Exception e) {
            DC.e(
                    "createDatabase  " + e.getMessage()
            );
            return e.getMessage();

        }

    }

    /**
     * Returns zero when no file has been opened; File.length also gives zero for a missing file.
     */
    long getFileSize() {
        return this.dbPath == null ? 0 : new File(this.dbPath).length();
    }

    /**
     * Returns the row count. It returns -2 when the query gives no row, -1 when the cursor cannot
     * move to that row, and -3 when anything throws, including when no database is open, with the
     * message kept in lastError.
     */
    public int count() {
        // Anzahl der Datensätze zählen
        this.sql = "select count(_id) as anz from LapTime";
        // The cursor is closed on every return path.
        try (Cursor c = this.db.rawQuery(this.sql, null)) {
            if (c.getCount() == 0) {
                return -2;
            } else if (!c.moveToFirst()) {
                return -1;
            } else {
                return c.getInt(0);
            }

        } catch (Exception e) {
            this.lastError = e.getMessage();
            return -3;
        }
    }

    /**
     * Formats with two decimals and grouped thousands, using the separators of the default locale;
     * 1234.5 gives 1,234.50 in an English locale.
     */
    public static String df(double d) {
        DecimalFormat df = new DecimalFormat("###,##0.00");
        return df.format(d);
    }

    /**
     * Same grouping as df, with four decimals.
     */
    public static String df4(double d) {
        DecimalFormat df = new DecimalFormat("###,##0.0000");
        return df.format(d);
    }

    public static String df5(double d) {
        DecimalFormat df = new DecimalFormat("###,##0.00000");
        return df.format(d);
    }

    public void insertData(String dataSet, long millsfromstart, double lat,
            double lng, double alt, float acc, float bea, float spd,
            String provider, double accX, double accY, double accZ,
            double azimut, int odb_speed, int odb_rpm, int odb_throttle,
            int odb_load, int odb_coolant) {
        try {
            // Reuses the open file when dataSet names it, so a run of samples for one set opens
            // the file only once.
            this.openDatabase(dataSet);
            ContentValues values = new ContentValues(12);

            values.put("millsfromstart", millsfromstart);
            values.put("latitude", lat);
            values.put("longitude", lng);
            values.put("altitude", alt);
            values.put("accuracy", acc);
            values.put("bearing", bea);
            values.put("speed", spd);
            // A null provider becomes "-", the column's default, because the column accepts no
            // null.
            values.put("provider", provider == null ? "-" : provider);
            values.put("acc_x", accX);
            values.put("acc_y", accY);
            values.put("acc_z", accZ);
            values.put("azimut", azimut);
            values.put("odb_speed", odb_speed);
            values.put("odb_rpm", odb_rpm);
            values.put("odb_throttle", odb_throttle);
            values.put("odb_load", odb_load);
            values.put("odb_coolant", odb_coolant);

            // insert reports a failed row by returning -1 rather than by throwing.
            this.db.insert("LapTime", null, values);
        } catch (Exception e) {
            DC.e(
                    "ERR: insertData " + e.getClass() + " " + e.getMessage() 
            );
        }
    }

    /**
     * The caller owns the returned cursor and must close it. A database must be open first.
     */
    public Cursor getAll() {
        this.sql = "select _id,zeit,millsfromstart,latitude,longitude,altitude,";
        this.sql += "accuracy,bearing,speed,provider,acc_x,acc_y,acc_z,azimut,";
        this.sql += "odb_speed,odb_rpm,odb_throttle,odb_load,odb_coolant";
        this.sql += " from LapTime";
        // zeit has whole-second resolution, so ordering by _id keeps the insert order among rows
        // from the same second.
        this.sql += " order by zeit,_id";

        return this.db.rawQuery(this.sql, null);

    }

}
