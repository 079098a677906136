/*
 * Shows a permissions screen that requests the call and contacts permissions through
 * EasyPermissions and reports each grant or denial to MixpanelTracker. Both buttons mark the
 * tutorial as seen. Whether the user answers the permission prompt or chooses Maybe Later, the
 * activity ends through finishOrShowOverlayPrompt, which first launches
 * DisplayOverOtherAppsActivity when drawing over other apps is not allowed.
 */
package com.belrorix.voxox.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.digi.omni.R;
import com.belrorix.voxox.internal.SessionManager;

import app.util.Permissions;
import app.util2.AppLog;
import app.util2.MixpanelTracker;
import app.util2.SystemSettings;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class PermissionsActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    private void finishOrShowOverlayPrompt() {
        if (!SystemSettings.canDrawOverlays(this)) {
            startActivity(new Intent(this, DisplayOverOtherAppsActivity.class));
        }
        finish();
    }

    public void onClickEnable(View view) {
        // Request code 5000 is only passed back to the callbacks, which log it.
        EasyPermissions.requestPermissions(this, getString(R.string.info_rationale_permissions), 5000, Permissions.CALL_PERMISSIONS_WITH_CONTACTS);
        SessionManager.INSTANCE.markTutorialSeen(this);
    }

    public void onClickMaybeLater(View view) {
        SessionManager.INSTANCE.markTutorialSeen(this);
        finishOrShowOverlayPrompt();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        // The steps view is made invisible when drawing over other apps is already allowed.
        if (SystemSettings.canDrawOverlays(this)) {
            findViewById(R.id.Permissions_steps).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        AppLog.debug("PermissionsActivity", "onPermissionsDenied() :" + requestCode + ":" + list.size());
        for (String permission : list) {
            // Each denied permission is tracked as not granted, with a flag for permanent denial.
            // If any denial is permanent, the app-settings dialog is shown, because the system
            // will no longer show the prompt for it.
            if (EasyPermissions.permissionPermanentlyDenied(this, permission)) {
                MixpanelTracker.getInstance().trackPermission(permission, false, true);
            } else {
                MixpanelTracker.getInstance().trackPermission(permission, false, false);
            }
        }
        if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        AppLog.debug("PermissionsActivity", "onPermissionsGranted() :" + requestCode + ":" + list.size());
        for (String permission : list) {
            MixpanelTracker.getInstance().trackPermission(permission, true, false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // EasyPermissions dispatches to onPermissionsGranted or onPermissionsDenied, and the
        // activity then finishes whatever the outcome.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        finishOrShowOverlayPrompt();
    }
}
