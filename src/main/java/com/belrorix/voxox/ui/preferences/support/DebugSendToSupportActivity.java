/*
 * Ends the debug flow. Sending turns off AppLog and the session's voicemail flag, builds a support
 * email whose subject is the user's typed text, and opens a chooser for a result. When the chooser
 * returns with REQUEST_EMAIL, the activity opens DebugSubmittedActivity and finishes. Cancel
 * clears both switches, while continue only closes.
 */
package com.belrorix.voxox.ui.preferences.support;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.digi.omni.R;
import com.belrorix.voxox.ui.BaseActivity;
import com.belrorix.voxox.internal.SessionManager;

import app.util2.AppLog;
import app.util2.ChooserUtils;
import app.util2.SupportEmailBuilder;

public class DebugSendToSupportActivity extends BaseActivity {

	/**
	 * Request code handed to the chooser and matched in onActivityResult; results with any other
	 * code are ignored.
	 */
	private static final int REQUEST_EMAIL = 1000;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_EMAIL:
				// the result code is not checked; any return from the chooser counts as submitted
				startActivity(new Intent(DebugSendToSupportActivity.this, DebugSubmittedActivity.class));
				this.finish();
				break;
		}
	}

	public void onClickCancelDebugging(View view) {
		SessionManager.INSTANCE.setVoicemailEnabled(false);
		AppLog.enabled = false;
		this.finish();
	}

	public void onClickContinueDebugging(View view) {
		this.finish();
	}

	public void onClickSendToSupport(View view) {
		// Both switches are cleared before the chooser opens, so they stay off even if the user
		// backs out of the chooser.
		AppLog.enabled = false;
		SessionManager.INSTANCE.setVoicemailEnabled(false);
		String subject = ((EditText) findViewById(R.id.DebugSendToSupport_user_input)).getText().toString();
		SupportEmailBuilder emailBuilder = new SupportEmailBuilder(subject);
		Intent emailIntent = emailBuilder.createIntent();
		String title = getString(R.string.title_complete_action_with);
		ChooserUtils.startChooserForResult(this, emailIntent, title, REQUEST_EMAIL);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug_send_to_support);
	}

}
