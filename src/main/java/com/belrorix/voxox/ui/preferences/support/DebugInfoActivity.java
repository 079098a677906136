/*
 * Explains debugging and opens DebugStartActivity when asked; it does not finish itself, so the
 * user lands back here when that screen closes.
 */
package com.belrorix.voxox.ui.preferences.support;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.digi.omni.R;
import com.belrorix.voxox.ui.BaseActivity;

public class DebugInfoActivity extends BaseActivity {

	public void onClickStartDebugging(View view) {
		startActivity(new Intent(this, DebugStartActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug_info);
	}

}
