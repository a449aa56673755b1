/*
 * Robolectric tests of what the user does on the screen: the long-press menu in English and
 * Taiwanese Chinese, sign-in and its checks, email suggestions from contacts, ranges that are
 * saved and reloaded, phone calls during stop and start, and the hidden system bars. The tests
 * share static state in MainActivity and GradientSettings, which the @After hook clears through
 * Host.end.
 */
package com.obtenor.project.gradienterviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
  @After
  public void end() {
    Host.end();
  }

  @Test
  public void theLongPressMenuOffersAboutSignInAndExit() {
    MainActivity activity = new Host().launch().activity;
    // Menu item 0 is About, 1 is Sign in and 2 is Exit; the same indexes are used throughout.
    Dialog about = Host.menu(0);
    String text = ((TextView) about.findViewById(R.id.abouttext)).getText().toString();
    assertEquals("Gradient Viewer 1.0\nhttp://www.vendor.example\nVendor Copyright(c) Reserved", text);
    about.findViewById(R.id.button_done).performClick();
    assertFalse(about.isShowing());
    Dialog signIn = Host.menu(1);
    assertTrue(signIn instanceof SignInDialog && signIn.isShowing());
    signIn.dismiss();
    Host.menu(2);
    Host.press(Host.shown("Are you sure you want to exit the work?"), AlertDialog.BUTTON_POSITIVE);
    assertTrue(activity.isFinishing());
  }

  /**
   * The zh-rTW qualifier switches the app's resources, so every title, item and prompt checked
   * below comes from the Chinese strings.
   */
  @Test
  @Config(qualifiers = "zh-rTW")
  public void underTaiwaneseChineseTheMenuAndPromptsAreChinese() {
    Host host = new Host().launch();
    MainActivity.gradientView.performLongClick();
    Host.idle();
    assertEquals("關於", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0).toString());
    // Cancelling the menu picks nothing, so menu(2) below opens it afresh.
    ShadowDialog.getLatestDialog().cancel();
    Host.menu(2);
    // Declining the exit keeps the activity alive, so the device prompt that follows can still
    // appear.
    Host.press(Host.shown("確定離開工作？"), AlertDialog.BUTTON_NEGATIVE);
    host.serialSensorFound();
    AlertDialog confirm = Host.dialog("請確認連線設備");
    assertEquals("連線至 UMS_SERIAL", String.valueOf(shadowOf(confirm).getMessage()));
    // Declining the device, unlike declining exit, must finish the activity.
    Host.press(confirm, AlertDialog.BUTTON_NEGATIVE);
    assertTrue(host.activity.isFinishing());
  }

  @Test
  public void aBuiltInAccountSignsInAndGetsTheChoiceOfRangesAndZero() {
    // ready() first lets the connect wait end before the menu is used.
    new Host().ready();
    SignInDialog signIn = Host.signIn("workerA@company.example", "WORKER_A_PASSWORD");
    // A successful sign-in closes its own dialog and leaves the choice dialog showing.
    assertFalse(signIn.isShowing());
    AlertDialog choice = Host.shown("Select an item");
    assertEquals("Adjust ranges", shadowOf(choice).getItems()[0].toString());
    assertEquals("Zero", shadowOf(choice).getItems()[1].toString());
  }

  @Test
  public void theSignInFormRefusesWhatItChecks() {
    new Host().ready();
    // Each row pairs the expected email error with the expected password error; null means that
    // field shows none. An unknown account gets both errors, while a known account with the wrong
    // password gets only the password one.
    assertErrors(Host.signIn("", "ROOT_PASSWORD"), "This field is required", null);
    assertErrors(Host.signIn("root.company.example", "ROOT_PASSWORD"), "This email address is invalid", null);
    assertErrors(Host.signIn("root@company.example", "ROOT"), null, "This password is invalid");
    assertErrors(Host.signIn("nobody@company.example", "ROOT_PASSWORD"),
        "This account is not existed", "This password is incorrect");
    assertErrors(Host.signIn("root@company.example", "WORKER_A_PASSWORD"), null, "This password is incorrect");
  }

  /**
   * A refused sign-in leaves its dialog showing; dismissing it lets the next menu(1) open a new
   * dialog as the latest one.
   */
  private static void assertErrors(SignInDialog signIn, String emailError, String passwordError) {
    assertTrue(signIn.isShowing());
    assertEquals(emailError, str(((TextView) signIn.findViewById(R.id.email)).getError()));
    assertEquals(passwordError, str(((TextView) signIn.findViewById(R.id.password)).getError()));
    signIn.dismiss();
  }

  /**
   * getError returns a CharSequence or null; null is kept so the assertions can compare against
   * null.
   */
  private static String str(CharSequence s) {
    return s == null ? null : s.toString();
  }

  /** The phone owner's profile in the contacts provider. */
  public static class Contacts extends ContentProvider {
    @Override public boolean onCreate() {
      return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(projection);
      cursor.addRow(new Object[] {"owner@home.example", 1});
      return cursor;
    }

    @Override public String getType(Uri uri) {
      return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  @Test
  public void theEmailBoxSuggestsTheOwnersAddressesWithTheContactsPermission() {
    // The provider is registered under the contacts authority so that the sign-in dialog's queries
    // reach it.
    Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
    new Host().launch();
    SignInDialog refused = (SignInDialog) Host.menu(1);
    // Without READ_CONTACTS the email box gets no suggestion adapter.
    assertNull(((AutoCompleteTextView) refused.findViewById(R.id.email)).getAdapter());
    refused.dismiss();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CONTACTS");
    AutoCompleteTextView email = (AutoCompleteTextView) Host.menu(1).findViewById(R.id.email);
    // The adapter arrives later than the dialog, so the test waits for it.
    Host.await(() -> email.getAdapter() != null);
    assertEquals("owner@home.example", email.getAdapter().getItem(0));
  }

  /** Signs in and opens the ranges dialog, fills it with warn, damage and rim, and presses OK. */
  private static void adjustRanges(String warn, String damage, String rim) {
    Host.signIn("root@company.example", "ROOT_PASSWORD");
    // Item 0 of the choice dialog opens the ranges form, whose three fields take the warn, damage
    // and rim radii in that order.
    shadowOf(Host.shown("Select an item")).clickOnItem(0);
    Dialog ranges = ShadowDialog.getLatestDialog();
    ((EditText) ranges.findViewById(R.id.editText)).setText(warn);
    ((EditText) ranges.findViewById(R.id.editText2)).setText(damage);
    ((EditText) ranges.findViewById(R.id.editText3)).setText(rim);
    ranges.findViewById(R.id.button).performClick();
    Host.idle();
    // OK closes the form even when a field is not a whole number, as the fallback test relies on.
    assertFalse(ranges.isShowing());
  }

  @Test
  public void adjustedRangesAreSavedAndComeBackOnTheNextLaunch() {
    Host first = new Host().ready();
    adjustRanges("2", "4", "8");
    assertRadii(2, 4, 8);
    // The rim radius is stored in the setting_online preferences under the key rim.
    assertEquals(8, first.activity.getSharedPreferences("setting_online", Context.MODE_PRIVATE).getInt("rim", 0));
    first.controller.pause().stop().destroy();
    // The static radii are overwritten before the relaunch, so 2, 4 and 8 can only come back by
    // being read from the preferences.
    GradientSettings.setOuterRadius(5);
    GradientSettings.setMiddleRadius(3);
    GradientSettings.setInnerRadius(1);
    new Host().launch();
    assertRadii(2, 4, 8);
  }

  @Test
  public void rangesThatAreNotWholeNumbersFallBackToOneThreeFive() {
    new Host().ready();
    // A single bad field is enough to replace all three radii with 1, 3 and 5, the same ratio as
    // the 81, 243 and 405 px rings in the launch test.
    adjustRanges("2", "four", "8");
    assertRadii(1, 3, 5);
  }

  private static void assertRadii(float warn, float damage, float rim) {
    // A delta of 0 requires an exact float match.
    assertEquals(warn, GradientSettings.getInnerRadius(), 0);
    assertEquals(damage, GradientSettings.getMiddleRadius(), 0);
    assertEquals(rim, GradientSettings.getOuterRadius(), 0);
  }

  @Test
  public void aCallKeepsTheScreenAndTheVolumeAndWakeLockFollowStartAndStop() {
    Host.phone(true);
    AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    // The volume is set to 3 before launch, so the test can see it raised to the maximum on start
    // and put back to 3 on stop.
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
    Host host = new Host().launch();
    assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    BluetoothLink link = MainActivity.getBluetoothLink();
    TelephonyManager phone = (TelephonyManager) host.activity.getSystemService(Context.TELEPHONY_SERVICE);
    // With a call ringing, stopping must not finish the activity, and the restart must keep the
    // same link.
    shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
    host.controller.pause().stop();
    assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertFalse(host.activity.isFinishing());
    host.controller.restart().start().resume();
    Host.idle();
    assertSame(link, MainActivity.getBluetoothLink());
    // Once the call is idle, a stop is treated as leaving and finishes the activity.
    shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
    host.controller.pause().stop();
    assertTrue(host.activity.isFinishing());
    host.controller.destroy();
    shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING); // heard by no closed screen
    // 0 is CALL_STATE_IDLE, the last state recorded before the destroy.
    assertEquals(0, GradientSettings.getCallState());
  }

  @Test
  public void theSystemBarsAreHiddenAgainOnFocusAndAfterATouch() {
    MainActivity activity = new Host().launch().activity;
    View decor = activity.getWindow().getDecorView();
    int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
    // Clearing the flags first shows that the touch, and then the focus change, are what hide the
    // bars again.
    decor.setSystemUiVisibility(0);
    long now = SystemClock.uptimeMillis();
    MainActivity.gradientView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
    assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
    decor.setSystemUiVisibility(0);
    activity.onWindowFocusChanged(true);
    assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
  }
}
