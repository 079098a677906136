/*
 * Shows an explanation screen whose button opens the system overlay-permission page for this
 * package. The screen closes on "not now", or as soon as it resumes with the permission granted.
 */
package com.belrorix.voxox.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.digi.omni.R;

import app.util2.SystemSettings;

/**
 * Explains why the app draws over other apps (the call bubble) and opens the system setting for it.
 */
public class DisplayOverOtherAppsActivity extends AppCompatActivity {

    public void onClickOpenSettings(View view) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    public void onClickNotNow(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_over_other_apps);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on return from the settings page, so granting the permission there closes this
        // screen without another tap.
        if (SystemSettings.canDrawOverlays(this)) {
            finish();
        }
    }
}
