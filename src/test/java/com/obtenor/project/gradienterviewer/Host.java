package com.obtenor.project.gradienterviewer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The phone (Robolectric) and the sensor (its Bluetooth shadows), as the tests drive them. */
final class Host {
  static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
  ActivityController<MainActivity> controller;
  MainActivity activity;
  BluetoothDevice device;
  BluetoothLeScanner scanner;
  AlertDialog confirm;
  BluetoothGatt gatt;
  BluetoothGattCharacteristic characteristic;

  /** A phone with BLE, the app's sounds known and, if granted, the location permission. */
  static void phone(boolean locationGranted) {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    for (int sound : new int[] {R.raw.damage, R.raw.notify}) {
      ShadowMediaPlayer.addMediaInfo(
          DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound),
          new ShadowMediaPlayer.MediaInfo(300, 0));
    }
    if (locationGranted) {
      shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
    }
  }

  /** Launches MainActivity through its lifecycle on a phone with the location permission. */
  Host launch() {
    phone(true);
    GradientSettings.setRawX(0);
    GradientSettings.setRawY(0);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    idle();
    return this;
  }

  /** A BLE sensor named name in scan range, to be found by the link's scan. */
  Host sensorInRange(String name) {
    device = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01");
    shadowOf(device).setName(name);
    scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    shadowOf(scanner).addScanResult(new ScanResult(device, null, -50, 0));
    return this;
  }

  /** A bonded serial sensor named UMS_SERIAL, found by the link's classic discovery. */
  Host serialSensorFound() {
    device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    shadowOf(device).setName("UMS_SERIAL");
    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
    activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    return this;
  }

  /** Launches, confirms the scanned sensor, and lets it connect and offer characteristic ffe1. */
  Host connected() {
    sensorInRange("U40_BT612").launch();
    confirm = dialog("Please confirm the device");
    press(confirm, AlertDialog.BUTTON_POSITIVE);
    gatt = shadowOf(device).getBluetoothGatts().get(0);
    BluetoothGattService service = new BluetoothGattService(
        UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothLink.CLIENT_CONFIG_UUID,
        BluetoothGattDescriptor.PERMISSION_WRITE));
    service.addCharacteristic(characteristic);
    shadowOf(gatt).addDiscoverableService(service);
    shadowOf(gatt).allowCharacteristicNotification(characteristic);
    shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    idle();
    return this;
  }

  /** Connected, and the first frame has ended the wait: readings now reach the screen. */
  Host ready() {
    connected();
    Dialog progress = ShadowDialog.getLatestDialog();
    notify("<0.00, 0.00, 0.00>");
    await(() -> !progress.isShowing());
    return this;
  }

  /** The sensor notifies one piece of a frame. */
  Host notify(String piece) {
    characteristic.setValue(piece);
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    idle();
    return this;
  }

  /** Long-presses the gradient view and picks the menu item at index; returns the latest dialog. */
  static Dialog menu(int index) {
    MainActivity.gradientView.performLongClick();
    idle();
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
    idle();
    return ShadowDialog.getLatestDialog();
  }

  /** Signs in through the long-press menu; returns the sign-in dialog once its check is done. */
  static SignInDialog signIn(String email, String password) {
    SignInDialog dialog = (SignInDialog) menu(1);
    ((TextView) dialog.findViewById(R.id.email)).setText(email);
    ((TextView) dialog.findViewById(R.id.password)).setText(password);
    dialog.findViewById(R.id.email_sign_in_button).performClick();
    View progress = dialog.findViewById(R.id.login_progress);
    await(() -> progress.getVisibility() != View.VISIBLE);
    return dialog;
  }

  /** Lets the app's threads and the main looper run until done holds, 15 s at most. */
  static void await(BooleanSupplier done) {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      sleep(50);
      idle();
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  static void press(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    idle();
  }

  /**
   * Ends what a test leaves in the app's static state: its link, detached and released as onDestroy
   * does it, and a connect wait that would hold up the next test's AsyncTasks.
   */
  static void end() {
    BluetoothLink link = MainActivity.getBluetoothLink();
    if (link != null) {
      link.setHandler(null);
      link.disconnect();
    }
    ReflectionHelpers.setStaticField(MainActivity.class, "bluetoothLink", null);
    ReflectionHelpers.setStaticField(MainActivity.class, "bluetoothReady", true);
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The shown alert dialog whose title or message is text, or null. */
  static AlertDialog shown(String text) {
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (d instanceof AlertDialog && d.isShowing()) {
        ShadowAlertDialog shadow = shadowOf((AlertDialog) d);
        if (text.equals(String.valueOf(shadow.getTitle())) || text.equals(String.valueOf(shadow.getMessage()))) {
          return (AlertDialog) d;
        }
      }
    }
    return null;
  }

  /** Waits for a shown alert dialog whose title or message is text. */
  static AlertDialog dialog(String text) {
    await(() -> shown(text) != null);
    assertNotNull("no dialog " + text, shown(text));
    return shown(text);
  }
}
