/*
 * Support menu: one item opens a chooser for a default support email, and the other opens a debug
 * screen chosen by SessionManager's voicemail state.
 */
package com.belrorix.voxox.ui.preferences.support;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.digi.omni.R;
import com.belrorix.voxox.ui.BaseActivity;
import com.belrorix.voxox.internal.SessionManager;

import app.util2.ChooserUtils;
import app.util2.SupportEmailBuilder;

public class SupportActivity extends BaseActivity {

    private void emailSupport(View view) {
        // Started without a request code, so nothing here reacts when the mail app returns.
        Intent emailIntent = new SupportEmailBuilder().createIntent();
        ChooserUtils.startChooser(SupportActivity.this, emailIntent, getString(R.string.title_complete_action_with));
    }

    private void openDebugScreen(View view) {
        // When SessionManager reports voicemail active, DebugDoneActivity offers to end or
        // continue; otherwise DebugInfoActivity starts the flow.
        if (SessionManager.INSTANCE.isVoicemailActive()) {
            startActivity(new Intent(SupportActivity.this, DebugDoneActivity.class));
        } else {
            startActivity(new Intent(SupportActivity.this, DebugInfoActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        // The private handlers take a View, so method references fit View.OnClickListener.
        findViewById(R.id.Support_email).setOnClickListener(this::emailSupport);

        findViewById(R.id.Support_debug).setOnClickListener(this::openDebugScreen);
    }

}
