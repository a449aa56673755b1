/*
 * Robolectric tests of the sensor link, driven through Host's Bluetooth shadows: the scan, confirm
 * and GATT connect; frames split across notifications or malformed; the cursor, labels and alert
 * sounds; the connection-lost timeout; the zero command; the release of the link on exit; and the
 * serial path with its handshake. Host.end runs after each test to clear the static link.
 */
package com.obtenor.project.gradienterviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.BluetoothGattDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.KeyEvent;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SensorTest {
  @After
  public void end() {
    Host.end();
  }

  @Test
  public void aScannedSensorIsConfirmedConnectedAndItsFirstFrameEndsTheWait() {
    Host host = new Host().connected();
    assertEquals("Connect to U40_BT612", String.valueOf(shadowOf(host.confirm).getMessage()));
    // Connecting must write the enable value to the characteristic's client config descriptor, or
    // no notifications would arrive.
    assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
        host.characteristic.getDescriptor(BluetoothLink.CLIENT_CONFIG_UUID).getValue());
    Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    // Only the first frame ends the wait; the progress dialog stays up until it is parsed.
    host.notify("<0.00, 0.00, 0.00>");
    Host.await(() -> !progress.isShowing());
    assertFalse(progress.isShowing());
  }

  /** Draws the gradient view once; returns the texts it drew. */
  private static List<String> drawFrame() {
    // Only calls through this drawText overload are recorded, and nothing is painted for them.
    final List<String> texts = new ArrayList<>();
    MainActivity.gradientView.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)) {
      @Override
      public void drawText(String text, float x, float y, Paint paint) {
        texts.add(text);
      }
    });
    return texts;
  }

  @Test
  @Config(qualifiers = "w1080dp-h1920dp")
  public void readingsMoveTheCursorAndSetTheLabels() {
    // The labels show absolute values, so X is shown as 1.50 although the reading is -1.50. The
    // cursor is placed at the centre plus x times 81 and minus y times 81: 540 - 121.5 = 418.5 and
    // 1280 - 182.25 = 1097.75.
    new Host().ready().notify("<-1.50, 2.25, 0.00>");
    List<String> texts = drawFrame();
    assertTrue(texts.toString(), texts.contains("X[1.50]") && texts.contains("Y[2.25]"));
    // Centre (540, 1280), 81 px a unit.
    assertEquals(540 - 1.5f * 81, GradientSettings.cursorX, 0.01f);
    assertEquals(1280 - 2.25f * 81, GradientSettings.cursorY, 0.01f);
  }

  @Test
  public void framesFollowTheirRules() {
    Host host = new Host().ready();
    // Pieces are buffered until '>' closes the frame, so the two halves together give 1.25 and
    // -0.5.
    host.notify("<1.25, -0.").notify("50, 3.00>"); // split over two notifications
    assertEquals(1.25f, GradientSettings.getRawX(), 0);
    assertEquals(-0.5f, GradientSettings.getRawY(), 0);
    host.notify("<2.").notify("50, 1.").notify("00, 0.00>"); // split over three
    assertEquals(2.5f, GradientSettings.getRawX(), 0);
    assertEquals(1f, GradientSettings.getRawY(), 0);
    // Each of these frames must be dropped whole, so the last good reading, 2.5 and 1, stays in
    // place.
    host.notify("<9.5x, 9.00, 0.00>"); // malformed field
    host.notify("<9., 9.00, 0.00>"); // empty decimals
    host.notify("<9.00, 9.00>"); // a field missing
    host.notify("9.00, 9.00, 0.00>"); // '<' missing
    host.notify("<9.00, 9.00, 0.00"); // '>' missing
    assertEquals(2.5f, GradientSettings.getRawX(), 0);
    assertEquals(1f, GradientSettings.getRawY(), 0);
  }

  @Test
  public void aSensorWithAShortNameIsOfferedToo() {
    new Host().sensorInRange("U40").launch();
    assertEquals("Connect to U40", String.valueOf(shadowOf(Host.dialog("Please confirm the device")).getMessage()));
  }

  @Test
  public void readingsOutsideTheGreenRingSoundAWarningOrDamage() {
    Host host = new Host().ready();
    AudioHandle sounds = MainActivity.gradientView.alertHelper;
    // In units of 81 px, a distance of about 0.71 stays inside the green ring (1), 2 lies in the
    // yellow ring (1 to 3), and about 4.24 is past 3, which sounds the damage alert. Sounds are
    // started while drawing, so a frame is drawn after each reading.
    host.notify("<0.50, 0.50, 0.00>");
    drawFrame();
    assertFalse(sounds.isNotifyPlaying() || sounds.isDamagePlaying());
    host.notify("<2.00, 0.00, 0.00>");
    drawFrame();
    assertTrue(sounds.isNotifyPlaying());
    assertFalse(sounds.isDamagePlaying());
    host.notify("<3.00, 3.00, 0.00>");
    drawFrame();
    assertTrue(sounds.isDamagePlaying());
  }

  @Test
  public void threeSecondsWithoutAReadingBringTheConnectionLostDialog() {
    Host host = new Host().ready().notify("<0.10, 0.10, 0.00>");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    // Ten seconds of looper time bring no dialog, but three more do.
    assertNull(Host.shown("Connection lost"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    // Accepting the connection-lost dialog finishes the activity.
    Host.press(Host.shown("Connection lost"), AlertDialog.BUTTON_POSITIVE);
    assertTrue(host.activity.isFinishing());
  }

  @Test
  public void zeroIsSentToTheSensor() {
    Host host = new Host().ready();
    Host.signIn("root@company.example", "ROOT_PASSWORD");
    // Item 1, Zero, must write the bytes of <ZERO> to the GATT characteristic.
    shadowOf(Host.shown("Select an item")).clickOnItem(1);
    assertEquals("<ZERO>", new String(shadowOf(host.gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));
  }

  @Test
  public void backAsksBeforeExitAndExitReleasesTheLink() throws Exception {
    Host host = new Host().ready();
    MainActivity activity = host.activity;
    for (int key : new int[] {KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_APP_SWITCH, KeyEvent.KEYCODE_POWER}) {
      // Home, app switch and power must all be consumed, so none of them leaves the screen.
      assertTrue(activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
    }
    BluetoothLink link = MainActivity.getBluetoothLink();
    assertTrue(link.isAlive());
    activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    Host.press(Host.shown("Are you sure you want to exit the work?"), AlertDialog.BUTTON_NEGATIVE);
    assertFalse(activity.isFinishing());
    activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    Host.press(Host.shown("Are you sure you want to exit the work?"), AlertDialog.BUTTON_POSITIVE);
    assertTrue(activity.isFinishing());
    // Destroying the activity must close the GATT connection, stop every scan and end the link's
    // thread, which is joined for up to 1 s.
    host.controller.pause().stop().destroy();
    assertTrue(shadowOf(host.gatt).isClosed());
    assertTrue(shadowOf(host.scanner).getActiveScans().isEmpty());
    link.join(1000);
    assertFalse(link.isAlive());
  }

  @Test
  public void aBondedSerialSensorIsConfirmedAnsweredAndRead() throws Exception {
    Host host = new Host().launch().serialSensorFound();
    AlertDialog confirm = Host.dialog("Please confirm the device");
    assertEquals("Connect to UMS_SERIAL", String.valueOf(shadowOf(confirm).getMessage()));
    assertSame(host.device, GradientSettings.getDevice()); // the device CONNECT opens
    Host.press(confirm, AlertDialog.BUTTON_POSITIVE);
    Dialog progress = ShadowDialog.getLatestDialog();
    // The socket is read from the link's private field so the test can feed its input and read its
    // output.
    BluetoothSocket socket = ReflectionHelpers.getField(MainActivity.getBluetoothLink(), "socket");
    shadowOf(socket).getInputStreamFeeder().write("<BT,BT_Ready>\r\n".getBytes(StandardCharsets.UTF_8));
    byte[] answer = new byte[17];
    // readFully blocks until all 17 bytes arrive; that is exactly the length of <BT,1234567890AB>,
    // the answer to the ready line.
    new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(answer);
    assertEquals("<BT,1234567890AB>", new String(answer, StandardCharsets.UTF_8));
    Host.await(() -> !progress.isShowing());
    assertFalse(progress.isShowing());
    shadowOf(socket).getInputStreamFeeder().write("<1.00, 2.00, 0.00>\r\n".getBytes(StandardCharsets.UTF_8));
    // Serial frames are read on the link's thread, so the test waits for the reading to arrive
    // rather than idling once.
    Host.await(() -> GradientSettings.getRawX() == 1f);
    assertEquals(1f, GradientSettings.getRawX(), 0);
    assertEquals(2f, GradientSettings.getRawY(), 0);
  }
}
