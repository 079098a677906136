package com.belrorix.voxox.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallIntentReceiver extends BroadcastReceiver {

    public CallIntentReceiver() {
        // Default constructor to access in Manifest file.
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        noOp();
    }

    public static void noOp() {
        // No op.
    }
}
