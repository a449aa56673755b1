/*
 * Runs a full-screen, screen-on activity that talks to a device through a BluetoothLink, parses
 * its text readings into GradientSettings, and shows a PaintView as its only content. onResume
 * checks the location permission and calls requestConnect. That goes through connectHandler, which
 * starts a link wired to dialogHandler, plus a ConnectTask that shows a progress dialog until
 * bluetoothReady turns true. After dialogHandler reports success, the link is switched to
 * messageHandler, which parses each line, while reconnectHandler watches for readings that stop
 * arriving. The link, flags and main view are static, so all instances of the activity share them,
 * and leaving the screen ends the activity unless a phone call is in progress.
 */
package com.obtenor.project.gradienterviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends Activity {
  /**
   * Static so the hide-UI runnable can reach it; it is the content view, the context-menu host and
   * the touch target.
   */
  static     PaintView gradientView;
  static     LevelsView statusMonitor;
  /**
   * The single current link: startBluetooth replaces it and releaseBluetooth clears it, so every
   * reader must check for null.
   */
  private static BluetoothLink bluetoothLink;
  private static boolean       listening      = false;
  /**
   * Set by onStop while a call is ringing or off-hook, and cleared by the next onResume, which
   * then skips requesting a connection.
   */
  private static boolean       skipReconnect = false;
  /**
   * Set by each incoming reading and cleared by the reconnect watchdog, so the watchdog can tell
   * whether any reading arrived since its last check.
   */
  private static boolean readingReceived = false;
  /**
   * Polled by ConnectTask every 100 ms. ConnectTask clears it before polling and each
   * dialogHandler case sets it, which is what lets the progress dialog close.
   */
  private static boolean      bluetoothReady = false;
  private final int           defaultCount   = 0;
  private final int           defaultIndex   = 0;
  private final Handler       handler = new Handler();
  SharedPreferences bluetoothPrefs;
  SharedPreferences settingPrefs;
  AudioHandle audioHandle;
  private Set<String> bluetoothDevices;
  PowerManager.WakeLock wakeLock;
  private static SignInDialog signInDialog;
  private static SettingsDialog warningDialog;
  float lastX = 0, lastY = 0;
  private HashSet<String>    savedDevices = new HashSet<>();
  private HashSet<String>    pendingDevices = new HashSet<>();
  private PhoneStateListener phoneStateListener;
/**
 * Re-hides the system bars on every touch of the content view. Returning false leaves the event to
 * the view, so a long press still opens the context menu.
 */
private final View.OnTouchListener touchListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      hideSystemUi();
      return false;
    }
  };
  /**
   * Uses sticky immersive and layout-stable flags, a fuller set than hideSystemUi, and is posted
   * to the main handler because it touches a view.
   */
  private final Runnable hideUiRunnable = new Runnable() {
    @SuppressLint("InlinedApi")
    public void run() {
      MainActivity.gradientView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
  };
  @SuppressLint("HandlerLeak")
  private Handler             messageHandler = new Handler() {
    @Override
    public void handleMessage(final Message msg) {
      // Receives messages once setListening(true) gives this handler to the link. What 1 carries
      // one text line as a String; what 2 shows a lost-connection dialog whose only button exits.
      switch (msg.what) {
      case 1:
        {
          final String linePayload = ((String) msg.obj).trim();
          readingReceived = true;
          parseReading(linePayload);
        }
        break;
      case 2:
        // If the window is no longer valid, show throws BadTokenException; it is logged and no
        // dialog appears.
        try {
          final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
          if ((GradientSettings.status.locale).equals("zh_TW")) {
            builder.setTitle(R.string.connection_lost_tw);
          }else{
            builder.setTitle(R.string.connection_lost_en);
          }
          builder.setIcon(R.drawable.pbox).setPositiveButton("EXIT", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
              MainActivity.this.finish();
            }
          });
          builder.show();
        }catch(WindowManager.BadTokenException e){
          e.printStackTrace();
        }
        break;
      }
    }
  };
  private Handler connectHandler = new Handler() {
    @Override
    public void handleMessage(final Message msg) {
      // One link at a time: a request made while the link still runs keeps that link.
      if (bluetoothLink != null && bluetoothLink.isAlive()) return;
      MainActivity.this.startBluetooth();

      new ConnectTask().execute();
    }
  };
  /**
   * Receives the link's setup results, because startBluetooth hands this handler to the link
   * first. Every case sets bluetoothReady, which ends ConnectTask's wait. What 1 means success, 2
   * asks the user to confirm the device named in GradientSettings, and 3 reports Bluetooth as
   * occupied.
   */
  Handler             dialogHandler  = new Handler() {
    @Override
    public void handleMessage(final Message msg) {
      switch (msg.what) {
      case 1:
        bluetoothReady = true;
        setListening(true);
        // Starts the reconnect watchdog; the first check comes 10 seconds after the link is ready.
        reconnectHandler.sendEmptyMessageDelayed(0,10000);
        break;
      case 2:
        bluetoothReady = true;
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        if ((GradientSettings.status.locale).equals("zh_TW")) {
          builder.setTitle("請確認連線設備").setMessage("連線至 " + GradientSettings.getName())
                  .setPositiveButton("CONNECT", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                      if (bluetoothLink != null) {
                        dialog.cancel();
                        // The ConnectTask starts before connect, so its onPreExecute clears
                        // bluetoothReady and shows the progress dialog before the link can report
                        // back.
                        new ConnectTask().execute();
                        bluetoothLink.connect(GradientSettings.getDevice());
                      }
                    }
                  }).setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                      MainActivity.this.finish();
                    }
                  }).show();
        }else{
          builder.setTitle("Please confirm the device").setMessage("Connect to " +GradientSettings.getName())
                  .setPositiveButton("CONNECT", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                      if (bluetoothLink != null) {
                        dialog.cancel();
                        new ConnectTask().execute();
                        bluetoothLink.connect(GradientSettings.getDevice());
                      }
                    }
                  }).setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
              MainActivity.this.finish();
            }
          }).show();
        }
        break;
      case 3:
        bluetoothReady = true;
        (new AlertDialog.Builder(MainActivity.this)).setTitle("Bluetooth unavailable")
                .setMessage("Bluetooth is occupied.\n  Please disable bluetooth.")
                .setPositiveButton("DISABLE", new DialogInterface.OnClickListener() {
                  public void onClick(final DialogInterface dialog, final int id) {
                    if (bluetoothLink != null) {
                      dialog.cancel();
                      // requestConnect then builds a new link only if the stopped one is no longer
                      // alive, per connectHandler's check.
                      bluetoothLink.stop();
                      requestConnect();
                    }
                  }
                }).setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int id) {
            MainActivity.this.finish();
          }
        }).show();
        break;
      }
    }
  };
  Handler warningHandler = new Handler() {
    public void handleMessage(Message msg) {
      // What 1 carries a Bundle with the three radii, and each missing key falls back to 0. The
      // values are applied to GradientSettings and saved under the keys onCreate reads, so they
      // survive a restart.
      Bundle bundle = (Bundle) msg.obj;
      switch (msg.what) {
        case 1:
         int warn =  bundle.getInt("warn", 0);
          int damage = bundle.getInt("damage", 0);
          int rim = bundle.getInt("rim", 0);

          GradientSettings.setInnerRadius(warn);
          GradientSettings.setMiddleRadius(damage);
          GradientSettings.setOuterRadius(rim);
          saveSetting("warn", warn);
          saveSetting("damage", damage);
          saveSetting("rim", rim);
          if(warningDialog != null){
          warningDialog.dismiss();}
          break;
      }
    }
  };
Handler reconnectHandler = new Handler(){
  public void handleMessage(Message msg){
    switch (msg.what){
      case 0:
        // Keeps checking every 3 seconds while readings arrive. Example: ready at 0 s, readings
        // keep flowing, and the checks at 10, 13 and 16 s each find the flag set and clear it. If
        // nothing arrives between 16 and 19 s, the 19 s check shows the lost-connection dialog and
        // schedules no further check.
        if(readingReceived){
          readingReceived = false;
          sendEmptyMessageDelayed(0, 3000);
          break;
        }
        try {
          final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
          if ((GradientSettings.status.locale).equals("zh_TW")) {
            builder.setTitle(R.string.connection_lost_tw);
          }else{
            builder.setTitle(R.string.connection_lost_en);
          }
          builder.setIcon(R.drawable.pbox).setPositiveButton("EXIT", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
              MainActivity.this.finish();
            }
          });
          builder.show();
        }catch(WindowManager.BadTokenException e){
          e.printStackTrace();
        }
        break;
    }
  }
};
  /**
   * Attaches the message handler to the Bluetooth link, or detaches it.
   */
  private void setListening(final boolean flag) {
    if (flag) {
      if (bluetoothLink != null) {
        bluetoothLink.setHandler(this.messageHandler);
      }
      listening = true;
    }else {
      if (bluetoothLink != null) {
        bluetoothLink.setHandler(null);
      }
      listening = false;
    }
  }
  /**
   * Returns the shared static link, which is null before startBluetooth and after
   * releaseBluetooth.
   */
  public static BluetoothLink getBluetoothLink() {
    if(bluetoothLink != null){
      return bluetoothLink;
    }else{
      return null;
    }
  }

    static {
        // Runs once when the class is initialised, before any instance exists.
        System.loadLibrary("native-lib");
    }
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // For request 1, a cancelled result closes the screen.
    if (requestCode == 1 && resultCode == RESULT_CANCELED) {
      this.finish();
    }else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  public boolean onContextItemSelected(final MenuItem item) {
    final int itemId = item.getItemId();
    // The loop is only a breakable block. A matched item breaks out and returns true; an unmatched
    // one returns the superclass result on the first pass.
    while (true) {
      if (itemId == R.id.action_about) {
        (new AboutDialog(this, this.getString(R.string.app_name) + " " + this.getString(R.string.version))).show();
        break;
      }

     if (itemId == R.id.action_sign_in) {
        signInDialog = new SignInDialog(this);
       signInDialog.show();
        break;
      }
      if (itemId ==  R.id.action_exit) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        if ((GradientSettings.status.locale).equals("zh_TW"))
          builder.setMessage("確定離開工作？");
        else
        builder.setMessage("Are you sure you want to exit the work?");
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            finish();
          }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

          }
        }).show();
        break;
      }
      return super.onContextItemSelected(item);
    }
    return true;
  }
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
      if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
          Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
          this.finish();
      }
      this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
      // A partial wake lock keeps the CPU running. onStart acquires it and onStop releases it, so
      // the two must stay paired.
      this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");

      phoneStateListener = new CallStateListener();
      final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      // Call-state changes are stored in GradientSettings, and onStop reads them to choose between
      // finishing and keeping the link.
      telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    try {
      gradientView = new PaintView(this);
    }catch(OutOfMemoryError e){
      e.printStackTrace();
    }

    // Both preference files are opened before rememberDevice, which writes to bluetoothPrefs.
    this.bluetoothPrefs = getSharedPreferences("bluetooth_online", Context.MODE_PRIVATE);
    this.settingPrefs = getSharedPreferences("setting_online", Context.MODE_PRIVATE);
    setContentView(gradientView);

    rememberDevice();
    this.audioHandle = new AudioHandle(this);
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    final  Locale currentLocale = Locale.getDefault();
    final String country = currentLocale.getCountry();
    // Builds a tag such as "zh_TW" from language and country. The dialogs and the context menu
    // compare it with "zh_TW" to pick Chinese text, so it must be set before any of them runs.
    GradientSettings.status.locale = currentLocale.getLanguage() + "_" + country;
    // Reads back the set rememberDevice just stored, through the same preference file and key.
    GradientSettings.setDeviceList(this.loadBluetoothDevices());
    GradientSettings.setAddress("98:D3:31:FB:33:7D");
    // Loads the three radii saved by warningHandler; on first run they default to 5, 3 and 1.
    GradientSettings.setOuterRadius(settingPrefs.getInt("rim", 5));
    GradientSettings.setMiddleRadius(settingPrefs.getInt("damage", 3));
    GradientSettings.setInnerRadius(settingPrefs.getInt("warn", 1));
    this.registerForContextMenu(gradientView);
    gradientView.setOnTouchListener(this.touchListener);
    // Posting defers the flags until after onCreate returns.
    this.handler.post(this.hideUiRunnable);
  }
  public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
    this.getMenuInflater().inflate(R.menu.menu_setting, menu);

    // For any other locale the titles from the inflated menu stay as they are.
    if (GradientSettings.status.locale.equals("zh_TW")) {
      menu.findItem(R.id.action_about).setTitle(R.string.action_about_tw);
      menu.findItem(R.id.action_sign_in).setTitle(R.string.action_sign_in_tw);
      menu.findItem(R.id.action_exit).setTitle(R.string.action_exit_tw);
    }

  }
  /**
   * Copies the saved set into a fixed array of 50 slots in iterator order. Slots past the last
   * entry stay null.
   */
  private String[] loadBluetoothDevices() {
    final String[] array = new String[50];
    int n = 0;
    GradientSettings.preferences = this.getSharedPreferences("bluetooth_online", Context.MODE_PRIVATE);
    this.bluetoothDevices = GradientSettings.preferences.getStringSet(GradientSettings.getOnDemandKey(), new HashSet<String>());
    if (this.bluetoothDevices != null) {
      final Iterator<String> iterator = this.bluetoothDevices.iterator();
      while (iterator.hasNext()) {
        array[n] = iterator.next();
        ++n;
      }
    }
    return array;
  }
  /**
   * Disconnects and drops the link. bluetoothReady goes false only when a link existed.
   */
  private void releaseBluetooth() {
    if (bluetoothLink != null) {
      bluetoothLink.disconnect();
      bluetoothLink = null;
      bluetoothReady = false;
    }
  }
  protected void onDestroy() {
    // The link stops delivering readings before it is disconnected, and phone-state updates end
    // after that.
    this.setListening(false);
    this.releaseBluetooth();
    ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    reconnectHandler = null;
    dialogHandler = null;
    super.onDestroy();
  }
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    // Home, app-switch and power keys are consumed here; back asks for confirmation before
    // finishing.
    if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
      return true;
    } else if (keyCode == KeyEvent.KEYCODE_POWER) {
      return true;
    }else if(keyCode == KeyEvent.KEYCODE_BACK){
      AlertDialog.Builder builder;
      builder = new AlertDialog.Builder(this);
      if ((GradientSettings.status.locale).equals("zh_TW"))
        builder.setMessage("確定離開工作？");
      else
        builder.setMessage("Are you sure you want to exit the work?");
      builder.setCancelable(false);
      builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          finish();
        }
      }).setNegativeButton("No", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
      }).show();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  protected void onPause() {
    super.onPause();
  }
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    switch (requestCode) {
      case 0: {
        // An empty result (for example, a cancelled request) counts as a denial.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
          Toast.makeText(this, this.getResources().getString(R.string.permission_failure), Toast.LENGTH_LONG).show();
          this.finish();
        } else {
          // Permission granted, so this starts the connection that onResume could not request.
          this.requestConnect();
        }
      }
      default: {
      }
    }
  }
  protected void onRestart() {
    super.onRestart();
  }
  protected void onResume() {
    super.onResume();
    // No connection is requested until coarse location is granted. The answer arrives in
    // onRequestPermissionsResult with request code 0.
    if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 0);
    } else if (!skipReconnect) {
      this.requestConnect();
    }else {
      skipReconnect = false;
    }
  }
  protected void onStart() {
    super.onStart();
    wakeLock.acquire();
    // Saves the current music volume and sets it to the maximum; onStop puts the saved value back.
    audioHandle.raiseVolume();
  }
  protected void onStop() {
    super.onStop();
    this.wakeLock.release();
    this.audioHandle.restoreVolume();
    // The ringing and off-hook states come from CallStateListener. Leaving the screen for any
    // other reason closes it; during a call the link is kept and onResume does not reconnect.
    if(GradientSettings.getCallState() != TelephonyManager.CALL_STATE_RINGING && GradientSettings.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
      this.finish();
    }
    else {
      skipReconnect = true;
    }
  }
  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    // When the user interacts with the screen, hide the navigation buttons again after one second.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        // The outer Handler only supplies the delay; the actual hiding goes through the shared
        // handler like the other UI calls.
        MainActivity.this.handler.post(MainActivity.this.hideUiRunnable);
      }
    }, 1000L);
    return super.onTouchEvent(event);
  }
  public void onUserInteraction() {
    super.onUserInteraction();
  }
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();
  }
  public void onWindowFocusChanged(final boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Regaining focus, for example after a dialog closes, hides the bars again.
    if (hasFocus) {
      this.hideSystemUi();
    }
  }
  /**
   * Distinguishes whether the phone is being used
   *
   */
  private class CallStateListener extends PhoneStateListener {
    public void onCallStateChanged(int state, final String incomingNumber) {
      // Only the three standard states are stored; any other value leaves the saved state
      // unchanged.
      switch (state) {
        case TelephonyManager.CALL_STATE_IDLE:
          Log.d("GradientViewer-Main", "< CALL_STATE_IDLE >");
          GradientSettings.setCallState(TelephonyManager.CALL_STATE_IDLE);
          break;
        case TelephonyManager.CALL_STATE_RINGING:
          Log.d("GradientViewer-Main", "< CALL_STATE_RINGING >");
          GradientSettings.setCallState(TelephonyManager.CALL_STATE_RINGING);
          break;
        case TelephonyManager.CALL_STATE_OFFHOOK:
          Log.d("GradientViewer-Main", "< CALL_STATE_OFFHOOK >");
          GradientSettings.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
          break;
      }

      super.onCallStateChanged(state, incomingNumber);
    }
  }
private void saveSetting(String key, int level){  //標準儲存設定
  // commit writes synchronously on the calling thread, so each value is saved before the next
  // call.
  settingPrefs.edit().putInt(key, level).commit();
}
/**
 * Accepts a field only if splitting on a literal dot gives at least two non-empty parts, and the
 * first two parse as base-10 integers after trimming. Examples: "12.5" and "-3.25" pass. "12"
 * fails through the index exception, "12." splits into one part and fails the same way, and ".5"
 * fails the length check.
 */
private boolean isValidReading(final String x, final String y, final String baseline) {
    boolean valid = true;
    final String[] xParts = x.split("[" + "." + "]");
    final String[] yParts = y.split("[" + "." + "]");
    final String[] baselineParts = baseline.split("[" + "." + "]");

    try {
      // A part made only of spaces passes this check, then fails in Integer.valueOf after
      // trimming.
      if (xParts[0].length() == 0 || xParts[1].length() == 0 || yParts[0].length() == 0 || yParts[1].length() == 0 || baselineParts[0].length() == 0 || baselineParts[1].length() == 0) {
        valid = false;
      }else {
        try {
          Integer.valueOf(xParts[0].trim(), 10);
          Integer.valueOf(xParts[1].trim(), 10);
          Integer.valueOf(yParts[0].trim(), 10);
          Integer.valueOf(yParts[1].trim(), 10);
          Integer.valueOf(baselineParts[0].trim(), 10);
          Integer.valueOf(baselineParts[1].trim(), 10);
        }catch (NumberFormatException ex) {
          ex.printStackTrace();
          valid = false;
        }catch (StringIndexOutOfBoundsException ex) {
          ex.printStackTrace();
          valid = false;
        }
      }
    }catch (ArrayIndexOutOfBoundsException ex) {
      valid = false;
    }
    return valid;
  }
  /**
   * Expects a line like "<1.5,2.25,0.75>": indexes 0, 4, 9 and 14 give 1.5, 2.25 and 0.75 for x, y
   * and baseline. With no "<", x starts at index 0. A missing comma or ">" makes a substring call
   * throw, which is caught, so the line is dropped and the previous values remain.
   */
  private void parseReading(String s) {
    try {
      final int open = s.indexOf("<");
      final int firstComma = s.indexOf(",");
      final int lastComma = s.lastIndexOf(",");
      final int close = s.indexOf(">");
      final String xField = s.substring(open + 1, firstComma).trim();
      final String yField = s.substring(firstComma + 1, lastComma).trim();
      final String baselineField = s.substring(lastComma + 1, close).trim();
      // Values are stored only after all three parse, so a bad line never leaves GradientSettings
      // half updated.
      if (this.isValidReading(xField, yField, baselineField)) {
        final float x = Float.parseFloat(xField);
        final float y = Float.parseFloat(yField);
        final float baseline = Float.parseFloat(baselineField);
        GradientSettings.setRawX(x);
        GradientSettings.setRawY(y);
        GradientSettings.setBaseline(baseline);
      }
    }catch (NumberFormatException ex) {
      ex.printStackTrace();
    }catch (StringIndexOutOfBoundsException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * A lighter flag set than hideUiRunnable, applied to the decor view; used on touch and when
   * focus returns.
   */
  private void hideSystemUi() {
    this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
  }
  /**
   * Adds the fixed device address to the set and stores it under the on-demand key, the same key
   * loadBluetoothDevices reads.
   */
  private void rememberDevice() {
    this.savedDevices .add("98:D3:31:FB:33:7D");
    bluetoothPrefs.edit().putStringSet(GradientSettings.getOnDemandKey(), this.savedDevices).commit();
  }
  private void requestConnect() {
    // Goes through connectHandler, so the link is created from the main thread's message queue.
    this.connectHandler.obtainMessage().sendToTarget();
  }
  private void startBluetooth() {
    // The link first reports setup results to dialogHandler; setListening(true) later swaps in
    // messageHandler.
    bluetoothLink = new BluetoothLink(this);
    bluetoothLink.setHandler(this.dialogHandler);
    bluetoothLink.start();
  }
  /**
   * Shows the given message with fixed text, the app icon and a done button that dismisses the
   * dialog.
   */
  public class AboutDialog extends Dialog
  {
    private String message;
    public AboutDialog(final Context context, final String message) {
      super(context);
      this.message = message;
    }
    protected void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.aboutdialog);
      this.setTitle("About ...");
      final TextView textView = (TextView)this.findViewById(R.id.abouttext);
      textView.setText(this.message + "\n" + "http://www.vendor.example" + "\n" + "Vendor Copyright(c) Reserved");
      ((ImageView)this.findViewById(R.id.image)).setImageResource(R.drawable.icon);
      final Button button = (Button)this.findViewById(R.id.button_done);
      button.setHeight(5);
      button.setWidth(10);
      button.setOnClickListener(new View.OnClickListener() {
        public void onClick(final View v) {
          AboutDialog.this.dismiss();
        }
      });
    }
    protected void onStop() {
      super.onStop();
    }
  }
  /**
   * Shows a non-cancelable progress dialog in onPreExecute, polls bluetoothReady every 100 ms in
   * the background, and dismisses the dialog in onPostExecute once the flag is true. The wait has
   * no time limit.
   */
  private class ConnectTask extends AsyncTask
  {
    private ProgressDialog progressDialog;
    private void showProgress(final String message) {
      this.progressDialog = new ProgressDialog(MainActivity.this);
      this.progressDialog.setMessage(message);
      this.progressDialog.setCancelable(false);
      this.progressDialog.show();
    }
    protected Object doInBackground(final Object... params) {
      while (!MainActivity.bluetoothReady) {
        SystemClock.sleep(100L);
      }
      return null;
    }
    protected void onPostExecute(final Object o) {
      super.onPostExecute(o);
      try {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
          this.progressDialog.dismiss();
        }
      }
      catch (final IllegalArgumentException ex) {
        ex.printStackTrace();
      }
    }
    protected void onPreExecute() {
      super.onPreExecute();
      // Clearing the flag on the caller's thread, before the background poll starts, means only a
      // later dialogHandler message can end the wait.
      MainActivity.bluetoothReady = false;
      if ((GradientSettings.status.locale).equals("zh_TW"))
        this.showProgress("藍芽連線中, 請稍後...");
      else
        this.showProgress("Connecting, Please wait...");
    }
  }
}
