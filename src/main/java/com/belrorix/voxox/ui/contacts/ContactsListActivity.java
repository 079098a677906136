/*
 * Hosts a single ContactsListParentFragment in the activity's content view and handles
 * runtime-permission callbacks for it. The fragment is added only when none is present, so a
 * recreated activity keeps the restored one. Activity results go to that fragment, and granted
 * call permissions are passed to SipCallsStateMachine only when a last subscriber number is
 * stored.
 */
package com.belrorix.voxox.ui.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util2.AppLog;
import app.util2.MixpanelTracker;

import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.sip.SipCallsStateMachine;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class ContactsListActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    @Override
    public void onPermissionsDenied(int requestCode, List<String> denied) {
        AppLog.debug("ContactsListActivity", "onPermissionsDenied() :" + requestCode + ":" + denied.size());
        for (String permission : denied) {
            // Each denial is tracked with whether the user chose never to be asked again.
            MixpanelTracker.getInstance().trackPermission(permission, false, EasyPermissions.permissionPermanentlyDenied(this, permission));
        }
        // Once a permission is permanently denied, only the settings screen can grant it, so that
        // dialog is offered.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, denied)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forward the result to the hosted fragment, if there is one
        ContactsListParentFragment fragment = (ContactsListParentFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        // With no hosted fragment the superclass handles the result; otherwise it goes straight to
        // the fragment.
        if (fragment == null) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // Checked so that recreation after a configuration change does not add a second fragment
        // over the restored one.
        if (fragmentManager.findFragmentById(android.R.id.content) == null) {
            ContactsListParentFragment contactsFragment = new ContactsListParentFragment();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(android.R.id.content, contactsFragment);
            transaction.commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied
        // calls.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        AppLog.debug("ContactsListActivity", "onPermissionsGranted() : permissions = " + perms.toString());
        // Both the call request code 5001 and a non-empty stored subscriber number are needed
        // before the grant is passed on.
        if (5001 == requestCode
                && !TextUtils.isEmpty(SessionManager.INSTANCE.getLastSubscriberNumber(this))) {
            SipCallsStateMachine.INSTANCE.onCallPermissionsGranted(this, perms);
        }
    }
}
