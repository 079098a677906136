/*
 * Refreshes the session's region when this broadcast arrives, but only while a session is active
 * for the given context.
 */
package com.belrorix.voxox.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrorix.voxox.internal.SessionManager;

public class LocaleChangedBroadcastReceiver extends BroadcastReceiver {

    public LocaleChangedBroadcastReceiver() {
        // Required for runtime.
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A null context or intent ends the call without touching the session.
        if (intent == null || context == null) {
            return;
        }

        final SessionManager sessionManager = SessionManager.INSTANCE;

        if (sessionManager.isSessionActive(context)) {
            sessionManager.refreshRegion();
        }
    }
}
