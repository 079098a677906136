/*
 * Sets its layout and at once opens the server version mismatch dialog from DialogUtils, logging
 * the onCreate call.
 */
package com.belrorix.voxox.ui.preferences.other;

import android.os.Bundle;

import com.digi.omni.R;
import com.belrorix.voxox.ui.BaseActivity;

import app.util2.AppLog;
import app.util2.DialogUtils;

public class ServerApiVersionMismatchActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.debug("ServerApiVersionMismatchActivity", "onCreate(): called");
		setContentView(R.layout.activity_server_api_version_mismatch);
		DialogUtils.showServerVersionMismatchDialog(this);
	}

}
