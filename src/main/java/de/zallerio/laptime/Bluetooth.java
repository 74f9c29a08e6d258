package de.zallerio.laptime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.Set;
import java.util.UUID;

/**
 * Behandlung der Bluetoothverbindung
 * 
 */
public class Bluetooth {
  /**
   * Service UUID passed to createRfcommSocketToServiceRecord; the remote device must offer a
   * service record with this UUID.
   */
  public static final UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  
  /** Bluetooth ist moeglich bzw. ein ist online */
  public static final int BLUETOOTH_OK = 1;
  /** Bluetooth ist nicht möglich bzw. ist aus */
  public static final int BLUETOOTH_OFF = 3;
  /** Bluetooth ist pending (es wird die reaktivierung untersucht bzw. es wird gewartet bis nach User eingabe bluetooth bereit */
  public static final int BLUETOOTH_PENDING = 2;
  
  public static final String CRLF = "\r\n";
  /**
   * Every outgoing command ends with CR only, in both sendData and sendOut.
   */
  public static final String CR = "\r";
  
  /** Konstante welche des Rückgabewert auf den Bluetooth Check bestimmt (regirt er mit "REQUEST_ENABLE_BT_CHECK" auf onActivityResult zurückgegeben wird */
  public static final int REQUEST_ENABLE_BT_CHECK = 5;
  /** Konstante welche des Rückgabewert auf den Bluetooth Check bestimmt (regirt er mit "REQUEST_ENABLE_BT_SEARCH" auf onActivityResult zurückgegeben wird */
  public static final int REQUEST_ENABLE_BT_SEARCH = 4;
  
  /** Der Bluetooth adapter */
  private BluetoothAdapter bluetoothAdapter       = null;
  /** Der Socket welcher die Kommunikation macht */
  private BluetoothSocket  bluetoothSocket        = null;
  /** Referenz zur MainActivity */
  private Activity         activity               = null;
  /** Wenn auf ein Device gebunden werden soll, welcher Devicename zurückgegeben wird */
  private String           deviceName             = null;
  /** Wenn auf ein Device gebunden werden soll, welcher Devicetype zurückgegeben wird */
  private String           deviceType             = null;
  /** Wenn auf ein Device gebunden werden soll, welcher Devicesummary zurückgegeben wird */
  private String           deviceSummary          = null;
  /** Wenn auf ein Device gebunden werden soll, welches preference Object zurückgegeben wird */
  private Preference       devicePreference       = null;
  /** Handler für empfangen der Daten */
  private Handler          handler                = null;
  /** 'when' für ein handler callback */
  private int              btMessageId            = 0;
  /** Letztes Ergebnis der Bluetooth-Aktivierung */
  private int              lastEnableFeedback     = BLUETOOTH_OFF;
  /** Device control */
  private boolean          bDeviceReady           = false;
  /** Liste der erhaltenen Daten (wird vom Main Task abgefragt, vom InputReader gefüllt) */
  public ConcurrentLinkedDeque<String> receivedData = null;

  public Bluetooth(final Activity activ) {
    bDeviceReady = false;
    activity = activ;
    handler = null;
    btMessageId = 0;
    receivedData = new ConcurrentLinkedDeque<String>();
    lastEnableFeedback = BLUETOOTH_OFF;
  }

  public Bluetooth(final Activity activ, final Handler hndl, final int msgId) {
    bDeviceReady = false;
    activity = activ;
    handler = hndl;
    btMessageId = msgId;
    receivedData = new ConcurrentLinkedDeque<String>();
    lastEnableFeedback = BLUETOOTH_OFF;
  }

  /**
   * Behandlung des Resultates des Aufrufs BT verbinden
   * 
   * @param requestCode
   * @param resultCode
   * @param data
   * @return info ob der Request behandelt wurde
   */
  public boolean doOnActivityResult(final int requestCode, final int resultCode,
      final Intent data) {
    boolean handled = false;
    if (requestCode == REQUEST_ENABLE_BT_SEARCH || requestCode == REQUEST_ENABLE_BT_CHECK) {
      if (resultCode == Activity.RESULT_OK) {
        lastEnableFeedback = BLUETOOTH_OK; // Android Bluetooth interface on
        DC.d("bluetooth enabled (Code " + requestCode + "/" + resultCode + ")");
        // Only the search request goes on to device selection; the check request just records the
        // result.
        if (requestCode == REQUEST_ENABLE_BT_SEARCH) {
          searchForDevices();
        }
      } else {
        // Besides the constants, lastEnableFeedback uses 0 for a declined request, -1 for an open
        // enable request and -10 for missing hardware.
        lastEnableFeedback = 0;
        DC.d("Could not enable bluetooth device");
      }
      handled = true;
    }
    return handled;
  }

  /**
   * Suchen und verbinden mit einem ODB Bauteil
   * 
   * @param devTyp Typ des Device welches gesucht wird 
   * @param titel Titel des Device
   * @param summ
   * @param devPrefs
   * @return
   */
  public boolean checkNsearch(String devTyp, String titel, final String summ,
      final Preference devPrefs) {
    boolean bSearching = true;
    // Kept for the picker dialog: deviceType is the preference key and devicePreference receives
    // the chosen entry as its summary.
    deviceName = titel;
    deviceSummary = summ;
    deviceType = devTyp;
    devicePreference = devPrefs;

    // checkBluetooth also fetches bluetoothAdapter, which searchForDevices dereferences, so it
    // must run first.
    if (checkBluetooth(REQUEST_ENABLE_BT_SEARCH) != BLUETOOTH_OK) {
      bSearching = false;
    } else {
      searchForDevices();
    }
    return bSearching;
  }

  /**
   * ist verbunden mit bluetoothdevice (keine erkenntniss ob ein dateninput vorhanden)
   * 
   * @return ist Online
   */
  public boolean isOnline() {
    // The socket exists as soon as connecting starts; bDeviceReady turns true only after connect
    // succeeded and the reader thread is running.
    return bluetoothSocket != null && bDeviceReady;
  }

  /**
   * Initiale Bluetooth Serviceverifizierung (für request code verwendung des request code = REQUEST_ENABLE_BT_CHECK)
   * 
   * @return
   */
  public int checkBluetooth() {
    return this.checkBluetooth(Bluetooth.REQUEST_ENABLE_BT_CHECK);
  }

  /**
   * Initiale Bluetooth Serviceverifizierung
   * 
   * @param checkOrSearch menue-aktion: check != search
   * 
   * @return Rückmeldung: status Bluetooth
   */
  public int checkBluetooth(final int checkOrSearch) {
    int retVal = BLUETOOTH_OFF;
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter == null) { // Device does not support Bluetooth
      DC.d("Keine Bluetothhardware gefunden");
      final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
      dialogBuilder.setMessage("Keine Bluetoothhardware gefunden.");
      dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          dialog.dismiss();
        }
      });
      dialogBuilder.show();
      retVal = BLUETOOTH_OFF;
      lastEnableFeedback = -10;
    } else {
      if (!bluetoothAdapter.isEnabled()) {
        // Asks only once: while a request is open (-1) or after a refusal (0), no new prompt
        // appears and PENDING keeps being returned.
        if (lastEnableFeedback != -1 && lastEnableFeedback != 0) {
          lastEnableFeedback = -1;
          Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
          activity.startActivityForResult(enableBtIntent, checkOrSearch);
        }
        // The caller learns the outcome later through doOnActivityResult or getLastEnableFeedback.
        retVal = BLUETOOTH_PENDING;
      } else { // Bluetooth is enabled. this is the normal case
        retVal = BLUETOOTH_OK;
      }
    }

    return retVal;
  }

  /**
   * Letztes Resultat von Bluetooth Enable
   * 
   * @return
   */
  public int getLastEnableFeedback() {
    return lastEnableFeedback;
  }

  /**
   * validieren, ob in der Zeichenkette ein kompatibles Bluetoothdevice gefunden wurde
   * 
   * @param strDevice
   * @return
   */
  public boolean checkDevice(final String strDevice) {
    String mac;
    boolean bValidDevice = false;
    mac = getMacFromEntry(strDevice);
    if (mac != null) {
      // getMacFromEntry only checks the length and the first colon; the full address format is
      // checked here.
      bValidDevice = BluetoothAdapter.checkBluetoothAddress(mac);
    }
    return bValidDevice;
  }

  /**
   * Kommando senden
   * 
   * @param cmd
   * @return
   */
  public boolean sendData(final String cmd) {
    return sendData(cmd, null);
  }

  /**
   * Kommando senden
   * 
   * @param cmd
   * @param description
   * 
   * @return
   */
  public boolean sendData(final String cmd, final String description) {
    boolean bAck = false;
    // The reader thread sets the socket to null on errors; this keeps the ready flag in line with
    // it.
    bDeviceReady = bDeviceReady && bluetoothSocket != null;
    if (cmd != null && bluetoothSocket != null) {
      try {
        // getBytes uses the platform default charset.
        bluetoothSocket.getOutputStream().write((cmd + Bluetooth.CR).getBytes());
        DC.v(">>SEND BT " + cmd + (description == null ? "" : " - " + description));
        bAck = true;

      } catch (Exception ex) {
        DC.d("FEHLER beim Senden von " + cmd, ex);
      }
    }
    return bAck;
  }

  /**
   * Suche und analisiere den Carnet Mac aus dem Eintrag
   * 
   * @param strDescribedDevice
   * @return
   */
  public String getMacFromEntry(final String strDescribedDevice) {
    String erg = null;
    String strDevice = strDescribedDevice;
    if (strDevice != null) {
      // Example: "Dev [00:11:22:aa:bb:cc]" gives "00:11:22:AA:BB:CC"; a bare address without
      // brackets is handled the same way. Input shorter than 10 characters gives null.
      if (strDevice.length() >= 10) {
        // Wir suchen die MAC nach dem ']' falls eine Beschreibung nach der MAC folgt
        int pos = strDevice.indexOf("[");
        if (pos > 0) {
          strDevice = strDevice.substring(pos + 1);
        }
        pos = strDevice.indexOf("]");
        if (pos > 0) {
          strDevice = strDevice.substring(0, pos);
        }
        strDevice = strDevice.trim().toUpperCase();
        // 17 = six two-digit hex pairs plus five colons.
        if (strDevice.length() == 17) {
          if (strDevice.indexOf(":") == 2) {
            erg = strDevice;
          }
        }
      }
    }
    return erg;
  }

  /**
   * Suche ein pringliches Odb2 Device. Dazu wird wenn nötig ein Dialog geworfen welches PrinzOdb Device verwendet werden soll
   */
  public void searchForDevices() {
    // bluetoothAdapter must already have been set by checkBluetooth.
    if (bluetoothAdapter.isEnabled()) {
      // Have the user pick from the paired devices
      final Set<BluetoothDevice> devicesAvailable = bluetoothAdapter.getBondedDevices();
      // Only already bonded devices are offered; no discovery runs here.
      if (devicesAvailable.isEmpty()) {
        this.informUserNoDevicesPaired();
      } else {
        this.askUserToPickDeviceToUse(devicesAvailable);
      }
    } else {
      lastEnableFeedback = -1;
      Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT_SEARCH);
    }
  }

  /**
   * Wenn mehrere passende devices gefunden wurden, wird der Retter ursacht einen zu wählen
   * 
   * @param devicesAvailable die gefundenen devices
   */
  private void askUserToPickDeviceToUse(final Set<BluetoothDevice> devicesAvailable) {
    final ListView view = new ListView(activity);
    final Dialog dialog = new Dialog(activity);
    DC.d("askUserToPickDeviceToUse");
    dialog.setTitle("Bitte Gerät wählen");
    view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    final BTArrayAdapter adapter = new BTArrayAdapter(activity, R.layout.devicesavailabletextview,
        devicesAvailable.toArray(new BluetoothDevice[devicesAvailable.size()])) {
      @Override
      public View getView(final int position, final View cnvView, final ViewGroup prnt) {
        final TextView view = (TextView) super.getView(position, cnvView, prnt);
        final BluetoothDevice btDev = getItem(position);
        // Same "name [MAC]" form that getMacFromEntry parses.
        view.setText(btDev.getName().trim() + " [" + btDev.getAddress() + "]");
        return view;
      }
    };
    view.setAdapter(adapter);
    view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(final AdapterView<?> listView, final View itemView,
          final int indexPosition, final long arg3) {
        dialog.dismiss();
        final BluetoothDevice btdev = (BluetoothDevice) view.getItemAtPosition(indexPosition);
        // Stored in the form pairToDevice(String) accepts later. deviceType and devicePreference
        // are set by checkNsearch, which must have run before.
        final String strDevItem = btdev.getName().trim() + " [" + btdev.getAddress().trim() + "]";
        final SharedPreferences sp = activity.getSharedPreferences("Bluetooth", Activity.MODE_PRIVATE);
        if (sp != null) {
          final SharedPreferences.Editor editor = sp.edit();
          if (editor != null) {
            editor.putString(deviceType, strDevItem);
            // commit writes synchronously.
            editor.commit();
          }
        }
        devicePreference.setSummary(deviceSummary + strDevItem);
      }
    });
    dialog.setContentView(view);
    dialog.setCancelable(true);
    dialog.show();
  }

  /**
   * keine gepairten Geräte vorhanden, Benutzer an Suche erinnern
   */
  private void informUserNoDevicesPaired() {
    DC.d("informUserNoDevicesPaired");
    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
    dialogBuilder.setMessage("Keine gepairten Geräte");
    dialogBuilder.setPositiveButton("Suchen", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int arg1) {
        dialog.dismiss();
      }
    });
    dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
      }
    });
    dialogBuilder.show();
  }

  /**
   * Paar mit Device anhand eines CarnetDevices-Entrys herstellen
   * 
   * @param sDevice Angemerktes Device in der Liste der Devices
   * 
   * @return ob ein Paarvorgang gestartet wurde
   */
  public boolean pairToDevice(final String sDevice) {
    String mac;
    BluetoothDevice bluetoothDevice = null;
    boolean bDevPaired = false;

    mac = getMacFromEntry(sDevice);
    // bluetoothAdapter is set only by checkBluetooth; before that this returns false.
    if (mac != null && bluetoothAdapter != null) {
      // No connection is made here; getRemoteDevice only yields an object for the address.
      bluetoothDevice = bluetoothAdapter.getRemoteDevice(mac);
      if (bluetoothDevice != null) {
        bDevPaired = openSocket(bluetoothDevice);
      }
    }
    return bDevPaired;
  }

  /**
   * Paar mit Device herstellen
   * 
   * @param bluetoothDevice Bluetooth Device zu welchem gepaart werden soll
   * 
   * @return ob ein Paarvorgang gestartet wurde
   */
  public boolean pairToDevice(final BluetoothDevice bluetoothDevice) {
    return openSocket(bluetoothDevice);
  }

  /**
   * Device aus charge
   */
  public void closeDevice() {
    bDeviceReady = false;
    if (bluetoothSocket != null) {
      this.closeSocket(bluetoothSocket); // Stop the server
    }
    bluetoothSocket = null;
  }

  /**
   * Socket öffnen um mit Device zu kommunizieren
   * 
   * @param bluetoothDevice Socket mit Device öffnen
   * 
   * @return Pairingsentscheid
   */
  private boolean openSocket(final BluetoothDevice bluetoothDevice) {
    // true means the connect thread was started, not that the connection succeeded; false only if
    // creating the socket throws.
    boolean bRetVal = true;
    try {
      String devText = bluetoothDevice.getName().trim() + " [" + bluetoothDevice.getAddress() + "]";
      DC.d("openSocket " + devText);
      final ProgressDialog dialog = new ProgressDialog(activity);
      // The constructor creates the socket and stores it in bluetoothSocket at once, before
      // connecting.
      final ConnectRunnable connector = new ConnectRunnable(bluetoothDevice, dialog);
      dialog.setMessage("Verbinden mit " + devText);
      dialog.setTitle("Verbindungsaufbau");
      dialog.setIndeterminate(false);
      dialog.setCancelable(true);
      dialog.setOnCancelListener(new Dialog.OnCancelListener() {
        public void onCancel(final DialogInterface dialog) {
          // Closing the socket makes the blocking connect() in the worker fail, which ends that
          // thread.
          connector.cancel();
          if (dialog != null) {
            dialog.dismiss();
          }
        }
      });
      dialog.show();
      // connect() blocks, so it runs outside the UI thread.
      new Thread(connector).start();
    } catch (IOException ex) {
      DC.d("Could not open bluetooth socket", ex);
      bRetVal = false;
    }
    return bRetVal;
  }

  /**
   * Socket Verbindung wieder schliessen
   * 
   * @param openSocket der Socket
   */
  private void closeSocket(final BluetoothSocket openSocket) {
    bDeviceReady = false;
    if (openSocket != null) {
      try {
        openSocket.close();
      } catch (IOException ex) {
        DC.d("Could not close exisiting socket", ex);
      }
    }
  }

  /**
   * InputReader starten um Rückgabet oder asynchrone Daten zu überwachen
   */
  private void startListeningForInput() {
    new Thread(new InputReader()).start();
  }

  /**
   * Datenstack mit den Daten vom OBD
   * 
   * @param data
   * @param byteCnt
   * @return
   */
  public long getLong(String data, int byteCnt) {
    // byteCnt "00" pairs are appended so the loop always finds byteCnt*2 hex digits; other
    // characters are skipped. Examples: ("1A 2B", 2) gives 0x1A2B = 6699, ("1A", 2) gives 0x1A00 =
    // 6656. Above 8 bytes the leading digits shift out of the long.
    for (int i = 0; i < byteCnt; i++) {
      data += "00";
    }
    int c = 0;
    int p = 0;
    long lng = 0;
    byte[] b = data.getBytes();
    while (c < byteCnt * 2) {
      if (b[p] >= '0' && b[p] <= '9') {
        c++;
        lng <<= 4;
        lng += b[p] - '0';
      } else if (b[p] >= 'a' && b[p] <= 'f') {
        c++;
        lng <<= 4;
        lng += b[p] - 'a' + 10;
      } else if (b[p] >= 'A' && b[p] <= 'F') {
        c++;
        lng <<= 4;
        lng += b[p] - 'A' + 10;
      }
      p++;
    }

    return lng;
  }

  /**
   * Datenstack mit den Daten vom OBD
   * 
   * @param data
   * @return
   */
  public static int[] getByteData(String data) {
    int i = -1;
    int p = -1;
    int cnt = -1;
    try {
      if (data != null && data.length() >= 2) {
        data = data.trim().toUpperCase();
        // Example: "41 0c 1a f8" gives {0x41, 0x0C, 0x1A, 0xF8} = {65, 12, 26, 248}; an odd last
        // digit is dropped. Null or input under 2 characters gives null, no hex digits left gives
        // an empty array.
        data = data.replaceAll("[^0-9A-F]", "");
        cnt = data.length() / 2;
        int[] j = new int[cnt];
        byte[] b = data.getBytes();
        for (i = 0; i < cnt; i++) {
          j[i] = 0;
        }
        for (i = 0; i < cnt * 2; i++) {
          p = (i / 2);
          if (b[i] >= '0' && b[i] <= '9') {
            j[p] <<= 4;
            j[p] += b[i] - '0';
          } else if (b[i] >= 'A' && b[i] <= 'F') {
            j[p] <<= 4;
            j[p] += b[i] - 'A' + 10;
          }
        }
        return j;
      }
      return null;
    } catch (Exception ex) {
      DC.e("Exception in getByteData ", ex);
      DC.d("data " + data);
      DC.d("i    " + i);
      DC.d("p    " + p);
      DC.d("cnt  " + cnt);
      return null;
    }
  }

  public void onClick(DialogInterface arg0, int arg1) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * Write to buffer
   * 
   * @param command
   * @param description
   */
  public void sendOut(final String command, final String description) {
    try {
      // Unlike sendData there is no null check; a missing socket ends in the catch and is only
      // logged.
      bluetoothSocket.getOutputStream().write((command + CR).getBytes());
      DC.d(description);
    } catch (Exception ex) {
      DC.d("Err " + description, ex);
    }
  }

  /**
   * Daten in Stringliste verarbeiten und Reader benachrichtigen
   * 
   * @param strData
   */
  public void showData(String strData) {
    // Lines under two characters, such as the empty line between CR and LF, are dropped. Leading
    // '>' characters are removed.
    if (strData.length() >= 2) {
      while (strData.startsWith(">")) {
        strData = strData.substring(1);
      }
      receivedData.addLast(strData);
      DC.v("<<READ BT " + strData);
      // handler is null with the one-argument constructor, so receiving data requires the
      // constructor taking a Handler.
      handler.sendEmptyMessage(btMessageId);
    }
  }

  /**
   * Thread für das bekommen von Bluetooth Daten
   */
  private class InputReader implements Runnable {
    public InputReader() {
    }

    public void run() {
      try {
        String data = "";
        byte[] ba;
        int b;
        InputStream input;
        // Reads byte by byte; CR or LF ends a line, and each byte becomes one character.
        input = bluetoothSocket.getInputStream();
        while (true) {
          // closeDevice or cancel sets the field to null; closing the socket also makes read()
          // throw, and the end of the stream is thrown here, which ends the loop through the catch.
          if (bluetoothSocket == null) { // cancelled
            break;
          }
          b = input.read();
          if (b < 0) {
            throw new IOException("Ende des Datenstroms");
          }
          if (b == '\n' || b == '\r') {
            showData(data);
            data = "";
          } else {
            ba = new byte[1];
            ba[0] = (byte) b;
            data += new String(ba, 0, 1);
          }
        }
      } catch (Exception ex) {
        // Any read failure marks the link offline, closes the socket and drops it.
        bDeviceReady = false;
        closeSocket(bluetoothSocket);
        bluetoothSocket = null;
        DC.d("Exception(input) " + ex.getClass(), ex);
      }
    }

    public void cancel() {
      bDeviceReady = false;
      try {
        bluetoothSocket.close();
        bluetoothSocket = null;
      } catch (IOException e) {
      }
    }
  }

  /**
   * Socket verbindung - echte aktivierung
   */
  private class ConnectRunnable implements Runnable {

    private ProgressDialog dialog = null;

    public ConnectRunnable(final BluetoothDevice device, final ProgressDialog dialogIn)
        throws IOException {
      bluetoothSocket = device.createRfcommSocketToServiceRecord(applicationUUID);
      dialog = dialogIn;
    }

    public void run() {
      try {
        // A running discovery slows down connecting, so it is stopped first.
        bluetoothAdapter.cancelDiscovery();
        bluetoothSocket.connect();
        DC.d("Bluetooth verbunden");
      } catch (IOException connectException) {
        bDeviceReady = false;
        DC.d("Could not connect to socket", connectException);
        closeSocket(bluetoothSocket);
        bluetoothSocket = null;
      }
      // Null here means connect failed and the socket was already closed.
      if (bluetoothSocket != null) {
        // Do work to manage the connection (in a separate thread)
        DC.v("Sende echo off");
        sendOut("ATE0", "Echo Off");
        startListeningForInput();
        // Set last, after echo off was sent and the reader started, so isOnline only reports true
        // for a link that is being read.
        bDeviceReady = true;
        DC.iWaitOdb2 = -1;
      }
      try {
        if (dialog != null) {
          dialog.dismiss();
        }
      } catch (Exception ex) {
        DC.e("Fehler beim Schliessen des Verbindungsdialoges", ex);
      }
      dialog = null;
    }

    public void cancel() {
      bDeviceReady = false;
      try {
        if (bluetoothSocket != null) {
          // May run while connect() still blocks in run(); closing makes it throw there.
          bluetoothSocket.close();
        }
        bluetoothSocket = null;
      } catch (IOException ex) {
        DC.d("Canceled connection", ex);
      }
    }
  }
}
