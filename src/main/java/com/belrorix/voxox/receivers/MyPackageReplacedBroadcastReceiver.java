/*
 * Handles the package-replaced broadcast: the region is always refreshed, while a feature flag and
 * push registration are renewed only with an active session.
 */
package com.belrorix.voxox.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrorix.voxox.internal.AccountSession;
import com.belrorix.voxox.internal.SessionManager;

import app.util2.AppUtils;

public class MyPackageReplacedBroadcastReceiver extends BroadcastReceiver {

    public MyPackageReplacedBroadcastReceiver() {
        // Required for runtime.
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null || context == null) {
            return;
        }

        AppUtils.noOp(context);

        // Other actions stop here, after AppUtils.noOp has already run.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            return;
        }

        final SessionManager sm = SessionManager.INSTANCE;

        sm.refreshRegion();

        // A logged-out update skips both steps below.
        if (sm.isSessionActive(context)) {
            sm.setFeatureWithExpiry(context, true, 0L);

            AccountSession.INSTANCE.registerPush();
        }
    }
}
