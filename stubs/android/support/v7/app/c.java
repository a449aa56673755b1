/*
 * Stand-in for the support library's AppCompatActivity, which MainActivity names by its shrunk name
 * android.support.v7.app.c. No served package has that name, so this hands everything on to the
 * platform's Activity.
 */
package android.support.v7.app;

import android.app.Activity;

public class c extends Activity {
}
