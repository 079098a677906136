/*
 * Offers three ways out of a running debug session: cancel clears the session's voicemail flag and
 * the AppLog switch, then closes; continue only closes; done opens DebugSendToSupportActivity.
 */
package com.belrorix.voxox.ui.preferences.support;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.digi.omni.R;
import com.belrorix.voxox.ui.BaseActivity;
import com.belrorix.voxox.internal.SessionManager;

import app.util2.AppLog;

public class DebugDoneActivity extends BaseActivity {

	public void onClickCancelDebugging(View view) {
		SessionManager.INSTANCE.setVoicemailEnabled(false);
		AppLog.enabled = false;
		this.finish();
	}

	public void onClickContinueDebugging(View view) {
		this.finish();
	}
	
	/**
	 * This screen is not finished here, so backing out of the send screen returns to these
	 * choices.
	 */
	public void onClickDoneDebugging(View view) {
		startActivity(new Intent(this, DebugSendToSupportActivity.class));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug_done);
	}

}
