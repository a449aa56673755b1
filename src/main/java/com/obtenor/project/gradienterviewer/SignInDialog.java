/*
 * Sign-in dialog whose fields attemptLogin checks before starting a LoginTask, which compares a
 * PBKDF2 hash of the password with the entry for that email in ACCOUNTS. While the task runs a
 * progress view replaces the form, and only one task runs at a time. A successful login closes
 * this dialog and shows a selection dialog: its first item opens a SettingsDialog, its second
 * sends "<ZERO>" over the Bluetooth link's GATT connection. SettingsDialog reports back through
 * messageHandler, which stores the three radii in GradientSettings and in the "setting_online"
 * preferences and closes the settings dialog. When READ_CONTACTS is granted, a loader fills the
 * email field's suggestions from the contacts profile.
 */
package com.obtenor.project.gradienterviewer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object and casts it to a
 * Cursor.
 */
class SignInDialog extends Dialog implements LoaderManager.LoaderCallbacks {
	Context context;
	Handler messageHandler;
	SharedPreferences settings;
	/**
	 * Static so the messageHandler callback can dismiss whichever SettingsDialog was opened last;
	 * choosing the first item again replaces it.
	 */
	static private SettingsDialog sSettingsDialog;
	// email:hash, the hash as passwordHash gives it
	static final private String[] ACCOUNTS = {
            "root@company.example:2sntvn8oQLSnOjbpQNtgwaSu772dW9NzbL+gwlQxVRI=",
	    "workerA@company.example:IzqzJmX0pOEEz3IMs3dG+QMRe7mzDjq/mY2rqwOuOtU=",
	    "workerB@company.example:VdPLKirBWuqs7q9id5luAmpEjj+gnnLyFSDm71bLXJ8=",
	    "workerC@company.example:IkWfMzfG01u5o9XJLkWcjaFKd1Se9Q7EzD4iYZsNmAs=",
            "workerD@company.example:w/i4V9PggPv1eLHzdcjr4tDfA8hf/r7d6ORcJf97Wl0=",
            "workerE@company.example:pIMbovKCQsyI3XuXFim0VyvEPTNg/eVCpo7MRlo3/DA=",
            "workerF@company.example:m53K8i/1n2cab+6O6ENP/F/YBP+aw1r6IL394gV0hGE=",
            "workerG@company.example:BnBNczcxE3Idhdq4+Jw9+xnJDGJH/k0scytgG162NTw=",
            "workerH@company.example:Pu+SNRMD6ATBP/nm9p/F6eLgEF5yWS2YUpNvlZkw5Ks=",
            "workerI@company.example:Pxuy6KoYxBouzpijgNt0+Ua+CivAV+cbL/AkaRkt8iI=",
            "workerJ@company.example:vSIW/+YqF/9Be2ByFiVUn5R7vQ+w1WvE3bJGNfqIEA0="};
	/**
	 * Non-null while a login is running; attemptLogin returns at once in that case, and
	 * onPostExecute and onCancelled clear it.
	 */
	private LoginTask loginTask = null;

	// UI references.
	private AutoCompleteTextView emailView;
	private EditText passwordView;
	private View loginForm;
	private View progressView;

	public SignInDialog(Context context) {
		super(context);
		this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.engineer_setting);
        // Message 1 carries a Bundle from SettingsDialog; a missing key reads as 0. warn, damage
        // and rim become the inner, middle and outer radius and are also saved.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = (Bundle)msg.obj;
                switch(msg.what) {
                case 1:
                    int nWarn = data.getInt("warn", 0);
                    int nDamage = data.getInt("damage", 0);
                    int nRim = data.getInt("rim", 0);
                    GradientSettings.setInnerRadius(nWarn);
                    GradientSettings.setMiddleRadius(nDamage);
                    GradientSettings.setOuterRadius(nRim);
                    saveInt("warn", nWarn);
                    saveInt("damage", nDamage);
                    saveInt("rim", nRim);
                    // Closes the settings dialog only after the values are applied and saved.
                    if(sSettingsDialog != null) sSettingsDialog.dismiss();
                    break;
                }
            }
        };
        // The "setting_online" preferences file is where saveInt writes the three radii.
        settings = this.context.getSharedPreferences("setting_online", Context.MODE_PRIVATE);
        // Set up the login form.
        emailView = (AutoCompleteTextView)findViewById(R.id.email);
        passwordView = (EditText)findViewById(R.id.password);
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Both the Done action and a hardware Enter key (IME_NULL) submit the form.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        Button loginBtn = (Button)findViewById(R.id.email_sign_in_button);
        // With the zh_TW locale the button label is replaced in code; every other locale keeps the
        // layout's text.
        if(GradientSettings.status.locale.equals("zh_TW")) {
        	loginBtn.setText("登入");
        }
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
           }
        });

        loginForm = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);
        // The email suggestions come from the contacts profile, which needs the contacts permission.
        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
            ((Activity) context).getLoaderManager().initLoader(0, null, this);
        }
        }
	/**
	 * commit() writes synchronously on the calling thread, here the handler's; its success result
	 * is ignored.
	 */
	private void saveInt(String name, int val) {
	    settings.edit().putInt(name, val).commit();
	}
	/**
	 * Replaces the dropdown suggestions of the email field with the given list.
	 */
	private void populateEmails(List<String> emails) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        context, android.R.layout.simple_dropdown_item_1line, emails);
		
		emailView.setAdapter(adapter);
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
        private void showProgress(final boolean show) {
            // On API 13 and later both views fade; visibility is set before the fade and again at
            // its end so each view finishes shown or hidden as asked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int shortAnimTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
                loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
                loginForm.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {loginForm.setVisibility(show ? View.GONE : View.VISIBLE);}
                        });
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                progressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {progressView.setVisibility(show ? View.VISIBLE : View.GONE);}
                        });
            } else {
                progressView.setVisibility(show ? View.VISIBLE : View.GONE); // The ViewPropertyAnimator APIs are not available, so simply show and hide the relevant UI components.
                loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        }

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private boolean isEmailValid(String email) {return email.contains("@");}
	/**
	 * Passwords need more than four characters, so five or more; an email only needs an "@".
	 */
	private boolean isPasswordValid(String password) {return password.length() > 4;}
	// PBKDF2 of the password, salted with the account's email
	private static String passwordHash(String email, String password) {
	    // PBKDF2-HMAC-SHA1 with 10000 iterations and a 256-bit key, salted with the email bytes,
	    // Base64 without line breaks so it can match the strings in ACCOUNTS; null on failure
	    // never equals a stored hash.
	    try {
	        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
	                .generateSecret(new PBEKeySpec(password.toCharArray(), email.getBytes(), 10000, 256)).getEncoded();
	        return Base64.encodeToString(key, Base64.NO_WRAP);
	    } catch (GeneralSecurityException e) {
	        return null;
	    }
	}
	// attempts to sign in or register the account specified by the login form.
	private void attemptLogin() {
	    // Ignores repeat taps while a login runs.
	    if(loginTask != null) return;
	    emailView.setError(null); //Reset errors.
	    passwordView.setError(null);
	    String email = emailView.getText().toString(), password = passwordView.getText().toString();
	    boolean cancel = false;
	    View focusView = null;
	    // An empty password is not flagged here; only a non-empty one of four or fewer characters
	    // is.
	    if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
	        passwordView.setError(context.getString(R.string.error_invalid_password));
	        focusView = passwordView;
	        cancel = true;
	    }
	    // The email is checked after the password, so when both are wrong the email field receives
	    // focus.
	    if (TextUtils.isEmpty(email)) {
		emailView.setError(context.getString(R.string.error_field_required));
		focusView = emailView;
	        cancel = true;
	    } else if (!isEmailValid(email)) {
		emailView.setError(context.getString(R.string.error_invalid_email));
		focusView = emailView;
	        cancel = true;
	    }
	    if (cancel) {
            // There was an error; don't attempt login and focus the first form field with an error.
	        focusView.requestFocus();
	    } else {
            // Show a progress spinner, and kick off a background task to perform the user login attempt.
	        showProgress(true);
		// The task runs on a background thread; its result comes back on the UI thread in
		// onPostExecute.
		loginTask = new LoginTask(email, password);
                loginTask.execute((Void)null);
	    }
	}
	/**
	 * Represents an asynchronous login task that checks the user against the built-in accounts.
	 */
	public class LoginTask extends AsyncTask<Void, Void, Boolean> {
	    private final String email, password;
	    LoginTask(String email, String password) {
	        this.email = email;
	        this.password = password;
	    }
	    @Override
            protected Boolean doInBackground(Void... params) {
                // Waits two seconds before checking; an interruption counts as a failed login.
                try {Thread.sleep(2000);} catch (InterruptedException e) {return false;}
                for (String credential : ACCOUNTS) {
            	    // Each entry splits into email and hash at the colon; the email must match
            	    // exactly, case included.
            	    String[] pieces = credential.split(":");
		    if (!pieces[0].equals(email)) continue;
		    // isReady is set from whether the matched email contains "root", before the password
		    // hash is compared.
		    if(email.indexOf("root") != -1) GradientSettings.status.isReady = true;
		    else GradientSettings.status.isReady = false;
                    // The first entry with this email decides the result; the hash is computed
                    // only for that entry.
                    return pieces[1].equals(passwordHash(email, password)); // Account exists, return true if the password matches.
                }
                // views may only be touched on the UI thread
                emailView.post(new Runnable() {
                    @Override
                    public void run() {
                        emailView.setError("This account is not existed");
                        emailView.requestFocus();
                    }
                });
                return false;
            }
	    @Override
    	    protected void onPostExecute(final Boolean success) {
	        // Cleared first so another attempt can start, whatever the outcome.
	        loginTask = null;
	        showProgress(false);
	        // On success this dialog closes and the selection dialog opens in its place.
	        if (success) {
		    dismiss();
		    buildSelectionDialog(null).show();
	        } else {
	            passwordView.setError(context.getString(R.string.error_incorrect_password));
	            passwordView.requestFocus();
	        }
	    }
	    @Override
	    protected void onCancelled() {loginTask = null; showProgress(false);}
	}	
	/**
	 * The two locale branches differ only in their title and item resources; item 0 opens settings
	 * and item 1 sends the zero command.
	 */
	public Dialog buildSelectionDialog(Bundle savedInstanceState) {
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    if(GradientSettings.status.locale.equals("zh_TW")) {
	    	builder.setTitle(R.string.select_item_tw)
	    	// Set the action buttons
	    	       .setItems(R.array.items_array_tw, new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int which) {
	    	        	   // The 'which' argument contains the index position of the selected item
	    	        	   if(which == 0) {
                               // A fresh SettingsDialog reports through messageHandler and is kept
                               // in sSettingsDialog so the handler can close it.
                               sSettingsDialog = new SettingsDialog(context);
                               sSettingsDialog.setHandler(messageHandler);
                               sSettingsDialog.show();
	    	        	   } else if(which == 1) {
	    	        		   try {
	    	        			   // A missing link throws NullPointerException, which is caught;
	    	        			   // without a GATT connection sendToGatt does nothing.
	    	        			   MainActivity.getBluetoothLink().sendToGatt("<ZERO>");
	    	        		   } catch(NullPointerException e) {
	    	        			   e.printStackTrace();
	    	        		   }
	
	    	        	   }
	    	           }
	    	    });
	
	    } else {
	    	builder.setTitle(R.string.select_item_en)
	    	       .setItems(R.array.items_array_en, new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int which) {
	    	        	   //The 'which' argument contains the index position of the selected item
	    	        	   if(which == 0) {
                               sSettingsDialog = new SettingsDialog(context);
                               sSettingsDialog.setHandler(messageHandler);
                               sSettingsDialog.show();
	    	        	   } else if(which == 1) {
	
	    	        		   try {
	    	        			   MainActivity.getBluetoothLink().sendToGatt("<ZERO>");
	    	        		   } catch(NullPointerException e) {
	    	        			   e.printStackTrace();
	    	        		   }
	    	        	   }
	    	           }
	    	    });
	    }
	    return builder.create();
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////
        public void onEmailsLoaded(Loader<Cursor> arg0, Cursor data) {
	    // Column 0 is Email.DATA in EmailQuery.PROJECTION; an empty cursor is already past its
	    // last row after moveToFirst, which gives an empty list.
	    List<String> emails = new ArrayList<String>();
	    data.moveToFirst();
	    while (!data.isAfterLast()) {
	        emails.add(data.getString(0));
		data.moveToNext();
	    }
	    populateEmails(emails);
	}
        @Override
        public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
            // Queries the device owner's profile data for rows of the email MIME type, primary
            // addresses first.
            return new CursorLoader(context, Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                            ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                            EmailQuery.PROJECTION, 
                            ContactsContract.Contacts.Data.MIMETYPE + " = ?",
                            new String[] {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},
                            ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
        }
        /**
         * The column order matters: onEmailsLoaded reads the address from column 0.
         */
        private interface EmailQuery {
            String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
            };
        }
        /**
         * Nothing is released here; the adapter keeps its own list of strings.
         */
        @Override
        public void onLoaderReset(Loader arg0) {
        }
        @Override
        public void onLoadFinished(Loader arg0, Object arg1) {
            // Casts the loader result to a Cursor, the type onCreateLoader's CursorLoader
            // produces.
            onEmailsLoaded(arg0, (Cursor)arg1);
        }
}
