/*
 * Shows a confirmation layout. onClickDone takes a View so it can act as a click handler, and it
 * closes the screen.
 */
package com.belrorix.voxox.ui.preferences.support;

import android.os.Bundle;
import android.view.View;

import com.digi.omni.R;
import com.belrorix.voxox.ui.BaseActivity;

public class DebugSubmittedActivity extends BaseActivity {

	public void onClickDone(View view) {
		this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug_submitted);
	}

}
