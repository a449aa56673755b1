/*
 * Shows a dialog with no title and three number fields. On the button press it reads their values
 * as integers into a Bundle under the keys warn, damage and rim. It sends that Bundle as message 1
 * to the Handler given by setHandler.
 */
package com.obtenor.project.gradienterviewer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class SettingsDialog extends Dialog {
	private Handler handler = null;
	Bundle result;
	String warnText;
	String damageText;
	String rimText;
	EditText warnField;
	EditText damageField;
	EditText rimField;
	Button okButton;
	private static String settingsTag = "GradientViewer-Setting";

	public SettingsDialog(Context context) {
		super(context);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.adjust_range_circle);
		
		bindViews();

		okButton = (Button) findViewById(R.id.button);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				result = new Bundle();
				try {
					warnText = warnField.getText().toString().trim();
					damageText = damageField.getText().toString().trim();
					rimText = rimField.getText().toString().trim();
					// If any field fails to parse, the catch below resets all three keys,
					// overwriting values already parsed; for example, warn 2 with damage "abc"
					// sends 1, 3 and 5.
					result.putInt("warn", Integer.parseInt(warnText));
					result.putInt("damage", Integer.parseInt(damageText));
					result.putInt("rim", Integer.parseInt(rimText));
					
				} catch (NullPointerException ex) {
					ex.printStackTrace();
				}catch (NumberFormatException ex) {
					ex.printStackTrace();
					result.putInt("warn", 1);
					result.putInt("damage", 3);
					result.putInt("rim", 5);
				} finally {
					// This runs after every outcome, so a message is sent even when the bundle is
					// only partly filled; setHandler must be called before the button is pressed.
					Message msg = SettingsDialog.this.handler.obtainMessage(1, result);
					msg.sendToTarget();
				}
			}
		});
	}

	/**
	 * This must run after setContentView, because findViewById searches the inflated layout.
	 */
	private void bindViews() {
		warnField = (EditText) findViewById(R.id.editText);
		damageField = (EditText) findViewById(R.id.editText2);
		rimField = (EditText) findViewById(R.id.editText3);
		warnField.setGravity(Gravity.CENTER_HORIZONTAL);
		damageField.setGravity(Gravity.CENTER_HORIZONTAL);
		rimField.setGravity(Gravity.CENTER_HORIZONTAL);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
