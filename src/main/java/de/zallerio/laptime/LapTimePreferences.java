/*
 * Shows the settings screen and writes each setting's current value under its summary text. The
 * gauge list shows the label of its chosen value. The two device entries first show names read
 * from a separate "Bluetooth" preference file. Clicking a device entry passes its key, a label,
 * the base summary and the entry to Bluetooth.checkNsearch, and activity results go to the same
 * object. A change listener on the screen's preferences keeps the summaries current while the
 * screen exists.
 */
package de.zallerio.laptime;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class LapTimePreferences extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    // Bluetooth
    private Bluetooth bt = null;

    // Km/h Anzeige auf Gauge
    private ListPreference pGauge = null;
    private Preference pODB2 = null;
    private Preference pGPS = null;

    /**
     * Holds the summary text from the XML plus a line break. Each update appends the value to this
     * base, so the summary never grows from repeated updates.
     */
    private String sGauge = null;
    private String sODB2 = null;
    private String sGPS = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.addPreferencesFromResource(R.xml.preferences);

        // Made before the click listeners are set, because they and onActivityResult use it.
        this.bt = new Bluetooth(this);

        // auf preferenzen kümmern
        SharedPreferences sp = null;

        // km/h auf dem Tacho
        this.pGauge = (ListPreference) this.getPreferenceScreen()
                .findPreference(
                        "showKmH");
        // The XML summary must exist; a missing one throws here.
        this.sGauge = this.pGauge.getSummary().toString() + "\r\n";
        String val = this.pGauge.getValue();
        // The stored value must be one of the list's values, because an index of -1 would throw on
        // the next line.
        int idx = this.pGauge.findIndexOfValue(val);
        val = this.pGauge.getEntries()[idx].toString();
        if (val != null) {
            this.pGauge.setSummary(this.sGauge + val);
        }

        // Device names come from this private file under odb2Device and gpsDevice, not from the
        // screen's own preferences.
        sp = this.getSharedPreferences("Bluetooth", MODE_PRIVATE);

        // ODB2 Device
        this.pODB2 = this
                .findPreference("odb2DevicePref");
        this.sODB2 = this.pODB2.getSummary().toString() + "\r\n";

        if (sp != null) {
            val = sp.getString("odb2Device", null);
            if (val != null) {
                this.pODB2.setSummary(this.sODB2 + val);
            }
        }

        this.pODB2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The result of checkNsearch becomes the click's result, which tells the framework
                // whether the click was handled.
                return LapTimePreferences.this.bt.checkNsearch(
                        "odb2Device", "ODB2 Gerät",
                        LapTimePreferences.this.sODB2,
                        LapTimePreferences.this.pODB2);
            }
        });

        // GPS Device
        this.pGPS = this
                .findPreference("gpsDevicePref");
        this.sGPS = this.pGPS.getSummary().toString() + "\r\n";

        if (sp != null) {
            val = sp.getString("gpsDevice", null);
            if (val != null) {
                this.pGPS.setSummary(this.sGPS + val);
            }
        }

        this.pGPS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                return LapTimePreferences.this.bt.checkNsearch(
                        "gpsDevice", "GPS Maus", LapTimePreferences.this.sGPS,
                        LapTimePreferences.this.pGPS);
            }
        });

        // Registered last, after every field is set, so a change callback can use them all.
        // onDestroy removes it.
        this.getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        this.getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // Only changes to the three keys shown here update a summary; other keys are ignored.
        if (this.pGauge != null && key.equals("showKmH")) {
            String val = sharedPreferences.getString(key, "");
            int idx = this.pGauge.findIndexOfValue(val);
            val = this.pGauge.getEntries()[idx].toString();
            if (val != null) {
                this.pGauge.setSummary(this.sGauge + val);
            }
        } else if (this.pODB2 != null && key.equals("odb2DevicePref")) {
            // This key is the screen's own preference key, so a value written there replaces the
            // name first taken from the Bluetooth file.
            this.pODB2.setSummary(this.sODB2 + sharedPreferences.getString(key, ""));
        } else if (this.pGPS != null && key.equals("gpsDevicePref")) {
            this.pGPS.setSummary(this.sGPS + sharedPreferences.getString(key, ""));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result on unfiltered, after the framework's own handling.
        this.bt.doOnActivityResult(requestCode, resultCode, data);
    }
}
