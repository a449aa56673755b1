/*
 * Robolectric tests of how MainActivity starts: the rings it draws from the default radii, the
 * close on a phone without BLE, the location permission request and both answers to it, and
 * LevelsView drawing on its own. Host sets up the phone's shadows, and the @After hook calls
 * Host.end so that one test's static link and connect wait do not carry into the next.
 */
package com.obtenor.project.gradienterviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
  @After
  public void end() {
    Host.end();
  }

  @Test
  public void launchShowsTheRingsFromTheDefaultRadii() {
    // launch zeroes the raw reading before setup, so the cursor starts at the centre.
    new Host().launch();
    Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
    // Each probe lies on the diagonal, so its distance from the centre is the offset times √2: 50
    // gives about 71 px (inside 81, green), 115 about 163 (between 81 and 243, yellow), 230 about
    // 325 (between 243 and 405, red), and 5 about 7 px, where the cursor is drawn.
    MainActivity.gradientView.draw(new Canvas(screen));
    // Centre (540, 1280), rim 405 px: green to 81 px, yellow to 243 px, red to 405 px.
    assertEquals(Color.GREEN, screen.getPixel(540 + 50, 1280 + 50));
    assertEquals(Color.YELLOW, screen.getPixel(540 + 115, 1280 + 115));
    assertEquals(Color.RED, screen.getPixel(540 + 230, 1280 + 230));
    assertEquals(Color.BLACK, screen.getPixel(540 + 5, 1280 + 5)); // the cursor at reading 0, 0
  }

  @Test
  public void withoutBleTheScreenSaysSoAndCloses() {
    // Host.phone is not called, so the BLE feature is unset; only create runs, so the toast and
    // the finish must both come from it.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
    assertEquals("BLE not supported", ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void theLocationPermissionIsAskedAndItsAnswerObeyed() {
    // BLE and the sounds are set up, but the location permission is not granted, so setup has to
    // ask for it.
    Host.phone(false);
    MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("android.permission.ACCESS_COARSE_LOCATION",
        shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
    // The denial is fed straight to the callback; it must show the failure text and finish the
    // activity.
    refused.onRequestPermissionsResult(0, new String[] {"android.permission.ACCESS_COARSE_LOCATION"},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(refused.getString(R.string.permission_failure), ShadowToast.getTextOfLatestToast());
    assertTrue(refused.isFinishing());

    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity granted = controller.get();
    // The grant is set before the callback runs, so any permission check made while handling the
    // answer sees it as held.
    shadowOf(granted.getApplication()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
    granted.onRequestPermissionsResult(0, new String[] {"android.permission.ACCESS_COARSE_LOCATION"},
        new int[] {PackageManager.PERMISSION_GRANTED});
    Host.idle();
    BluetoothLink link = MainActivity.getBluetoothLink();
    assertNotNull(link);
    controller.pause().resume(); // the permission prompt closes: the link goes on, no second one
    Host.idle();
    assertSame(link, MainActivity.getBluetoothLink());
    assertFalse(granted.isFinishing());
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void theLevelsViewDrawsItsThreeRings() {
    LevelsView view = new LevelsView(RuntimeEnvironment.getApplication());
    assertTrue(shadowOf(view).getFakeSurfaceHolder().getCallbacks().contains(view));
    view.layout(0, 0, 400, 400);
    // Layout and surfaceChanged are called by hand to give the view its 400 by 400 size before it
    // draws.
    view.surfaceChanged(view.getHolder(), 0, 400, 400);
    Bitmap screen = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(screen));
    // Centre (200, 200), rings of 50, 100 and 150 px.
    assertEquals(Color.WHITE, screen.getPixel(200, 200));
    assertEquals(Color.GREEN, screen.getPixel(250, 200));
    assertEquals(Color.YELLOW, screen.getPixel(300, 200));
    assertEquals(Color.RED, screen.getPixel(350, 200));
    view.run(); // draws until done, then posts its end
  }
}
