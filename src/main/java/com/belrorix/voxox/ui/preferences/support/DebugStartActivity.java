/*
 * Starts a debug session: the start button shows a toast, turns on AppLog and the session's
 * voicemail flag, then closes, while cancel only clears the voicemail flag.
 */
package com.belrorix.voxox.ui.preferences.support;

import android.os.Bundle;
import android.view.View;

import com.digi.omni.R;
import com.belrorix.voxox.ui.BaseActivity;
import com.belrorix.voxox.internal.SessionManager;

import app.util2.AppLog;
import app.util2.DialogUtils;

public class DebugStartActivity extends BaseActivity {

	public void onClickCancelDebugging(View view) {
		SessionManager.INSTANCE.setVoicemailEnabled(false);
		this.finish();
	}

	public void onClickStartDebugging(View view) {
		DialogUtils.showLongToast(R.string.info_debug_mode_enabled);
		// Both switches are set before finish, so they are already on when the previous screen
		// resumes.
		AppLog.enabled = true;
		SessionManager.INSTANCE.setVoicemailEnabled(true);
		this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug_start);
	}

}
