/*
 * Provides a QA screen that shows two SessionManager values and wires five buttons: email logs,
 * set a trace ID, play every ringtone in turn, show the IP version, and run two account API calls
 * in the background. The ringtone toggle shares the ringtonesThread field with the worker thread:
 * the UI sets the field and turns the button red, and either a second press or the worker's own
 * end clears it and restores the colour.
 */
package com.belrorix.voxox.ui.preferences.qa;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.digi.omni.R;
import com.belrorix.voxox.internal.RingtonePlayer;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.network.UserAccountRestfulApi;
import com.belrorix.voxox.ui.BaseActivity;

import app.util2.AppLog;
import app.util2.ConnectionDetector;
import app.util2.ChooserUtils;
import app.util2.DialogUtils;
import app.util2.SupportEmailBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedPreferencesActivity extends BaseActivity {

	/**
	 * A null value means no playback is running; toggleRingtones sets and clears it on the UI
	 * thread, and the worker also clears it when it finishes.
	 */
	private RingtonesThread ringtonesThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advanced_preferences);
		// setup action bar items
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.action_advanced_preferences));
		}

		TextView textView = (TextView) findViewById(R.id.AdvancedSettingsActivity_account_sip_ip_value);
		SessionManager sessionManager = SessionManager.INSTANCE;
		// Fills this field with the result of getSipPassword.
		textView.setText(sessionManager.getSipPassword());
		textView = (TextView) findViewById(R.id.AdvancedSettingsActivity_environment);
		String environment = sessionManager.getUsername(this);
		// TextUtils.isEmpty covers both null and "", so either case shows the literal
		// "production".
		if (!TextUtils.isEmpty(environment)) {
			textView.setText(environment);
		} else {
			textView.setText("production");
		}
		Button button = (Button) findViewById(R.id.AdvancedSettingsActivity_email_log_files);
		button.setOnClickListener(view -> {
			sendLogFiles(view);
		});

		button = (Button) findViewById(R.id.AdvancedSettingsActivity_set_traceId);
		button.setOnClickListener(view -> {
			onSetTraceIdClicked(view);
		});

		final Button ringtonesButton = (Button) findViewById(R.id.AdvancedSettingsActivity_play_ringtones);
		ringtonesButton.setOnClickListener(view -> {
			toggleRingtones(ringtonesButton, view);
		});
		
		button = (Button) findViewById(R.id.AdvancedSettingsActivity_ip_version);
		button.setOnClickListener(view -> {
			DialogUtils.showNotice(ConnectionDetector.getIpVersion().toString());
		});

		button = (Button) findViewById(R.id.AdvancedSettingsActivity_misc);
		button.setOnClickListener(view -> {
			runMiscTasks(view);
		});

	}

	private void sendLogFiles(View view) {
		String headerTitle = getString(R.string.title_choose_email_account);
		ChooserUtils.startEmailChooser(this, new SupportEmailBuilder().createIntent(), headerTitle);
	}

	private void onSetTraceIdClicked(View view) {
		showTraceIdDialog();
	}

	/**
	 * The first press starts playback and turns the button red; the next press interrupts the
	 * worker and restores the button colour.
	 */
	private void toggleRingtones(Button button, View view) {
		if (ringtonesThread == null) {
			button.setBackgroundColor(ContextCompat.getColor(this, R.color.red));
			ringtonesThread = new RingtonesThread();
			ringtonesThread.start();
		} else {
			button.setBackgroundColor(ContextCompat.getColor(this, R.color.qaButtonVersion));
			// If the worker is inside play() rather than sleep, the interrupt flag stays set, and
			// its next sleep throws straight away, so the tone still stops.
			ringtonesThread.interrupt();
			// Clearing the field here lets a later press start a new thread while the old one is
			// still winding down.
			ringtonesThread = null;
		}
	}

	private void runMiscTasks(View view) {
		// Runs the two API calls one after the other, loadPrimaryNumber then fetchRateTables, off
		// the UI thread.
		Thread thread = new Thread() {
			@Override
			public void run() {
				new UserAccountRestfulApi().loadPrimaryNumber();
				new UserAccountRestfulApi().fetchRateTables();
			}
		};
		thread.start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Shows a dialog to fill a given value to SessionManager instance
	 */
	private void showTraceIdDialog() {
		// The input is prefilled from getPassword. OK stores whatever text is there, even empty
		// text, through setPassword; Cancel stores nothing.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Server API traceId");

		final EditText valueInput = new EditText(this);
		valueInput.setInputType(InputType.TYPE_CLASS_TEXT);
		valueInput.setText(SessionManager.INSTANCE.getPassword(this));
		builder.setView(valueInput);

		builder.setPositiveButton("OK", (DialogInterface di, int i) -> {
			String traceIdNew = valueInput.getText().toString();

			//save trace ID in SessionManager
			SessionManager.INSTANCE.setPassword(VoxoxApp.getInstance(), traceIdNew);
		});
		builder.setNegativeButton("Cancel", (DialogInterface di, int i) -> {
			di.cancel();
		});
		builder.show();
	}

	private class RingtonesThread extends Thread {

		/**
		 * Called only through runOnUiThread, because views must be changed on the UI thread.
		 */
		private void resetRingtonesButton() {
			View view = findViewById(R.id.AdvancedSettingsActivity_play_ringtones);
			view.setBackgroundColor(ContextCompat.getColor(VoxoxApp.getInstance(), R.color.qaButtonVersion));
		}

		@Override
		public void run() {
			RingtonePlayer ringtonePlayer = new RingtonePlayer();
			try {

				// Each entry must have ringtoneName and ringtoneUri; if a key is missing,
				// getString throws JSONException, which ends the whole loop quietly.
				JSONArray ringtones = ringtonePlayer.getRingtones();
				if (ringtones.length() > 0) {
					JSONObject tightoen;
					String pName, pUri;
					for (int i = 0; i < ringtones.length(); i++) {
						tightoen = ringtones.getJSONObject(i);
						pName = tightoen.getString("ringtoneName");
						pUri = tightoen.getString("ringtoneUri");

						AppLog.debug("AdvancedPreferencesActivity", "mRingtonesThread.run() : start --> Name = " + pName + ", uri = " + pUri);
						// Each tone plays for 5 seconds and is then stopped, so, for example,
						// three ringtones take about 15 seconds.
						ringtonePlayer.play(pUri);
						try {
							sleep(5000);
						} catch (InterruptedException e) {
							// The tone is stopped before leaving the loop so an interrupted tone
							// does not keep playing.
							ringtonePlayer.stop();
							AppLog.debug("AdvancedPreferencesActivity", "mRingtonesThread.run() : InterruptedException Name = " + pName);
							break;
						}
						ringtonePlayer.stop();
						AppLog.debug("AdvancedPreferencesActivity", "mRingtonesThread.run() : stop --| Name = " + pName);
					}
				}
			} catch (JSONException e) {
				// ignore
			}
			// Reached after a normal finish, an interrupt or a JSON error; in every case the field
			// is cleared and the button colour is reset.
			ringtonesThread = null;
			runOnUiThread(() -> resetRingtonesButton());
		}

	}

}
