package com.obtenor.project.gradienterviewer;

import android.os.SystemClock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock as on a phone: sleep waits instead of moving Robolectric's clock, so the app's polling
 * threads idle and the clock moves only when a test moves it.
 */
@Implements(SystemClock.class)
public class PhoneClock extends ShadowPausedSystemClock {
  @Implementation
  protected static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
