/*
 * On the boot-completed broadcast, asks AccountSession to register push when SessionManager
 * reports an active session; a null context or intent, or any other action, ends the call early.
 */
package com.belrorix.voxox.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrorix.voxox.internal.AccountSession;
import com.belrorix.voxox.internal.SessionManager;

import app.util2.AppLog;
import app.util2.AppUtils;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        AppLog.debug("BootCompletedBroadcastReceiver", "onReceive() called");
        if (intent == null || context == null) {
            return;
        }

        AppUtils.noOp(context);

        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }

        final SessionManager sessionManager = SessionManager.INSTANCE;

        // Only an active session leads to push registration; otherwise the boot broadcast does
        // nothing further.
        if (sessionManager.isSessionActive(context)) {
            AccountSession.INSTANCE.registerPush();
        }
    }
}
