/*
 * Stand-in for the support library's AlertDialog (shrunk name android.support.v7.app.b) and its
 * Builder (b.a), which MainActivity calls. No served package has these names, so the builder hands
 * on to the platform's AlertDialog.Builder, with only the members MainActivity calls.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class b {
  public static class a {
    private final AlertDialog.Builder builder;

    public a(Context context) {
      builder = new AlertDialog.Builder(context);
    }

    /** Title from a string resource. */
    public a a(int titleId) {
      builder.setTitle(titleId);
      return this;
    }

    /** Title. */
    public a a(CharSequence title) {
      builder.setTitle(title);
      return this;
    }

    /** Message. */
    public a b(CharSequence message) {
      builder.setMessage(message);
      return this;
    }

    /** Icon from a drawable resource. */
    public a b(int iconId) {
      builder.setIcon(iconId);
      return this;
    }

    /** Cancelable. */
    public a a(boolean cancelable) {
      builder.setCancelable(cancelable);
      return this;
    }

    /** Positive button. */
    public a a(CharSequence text, DialogInterface.OnClickListener listener) {
      builder.setPositiveButton(text, listener);
      return this;
    }

    /** Negative button. */
    public a b(CharSequence text, DialogInterface.OnClickListener listener) {
      builder.setNegativeButton(text, listener);
      return this;
    }

    /** Creates the dialog and shows it. */
    public AlertDialog c() {
      return builder.show();
    }
  }
}
