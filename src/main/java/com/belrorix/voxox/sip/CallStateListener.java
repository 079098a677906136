package com.belrorix.voxox.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.pjsip.pjsua2.pjsip_inv_state;

/**
 * Receives the call events that {@link CallNotifier} sends; subclasses override the callbacks they need.
 */
public class CallStateListener extends BroadcastReceiver {

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(CallNotifier.ACTION_CALL_STATE);
        filter.addAction(CallNotifier.ACTION_MEDIA_STATE);
        filter.addAction(CallNotifier.ACTION_OUTGOING_CALL);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int callId = intent.getIntExtra("callId", -1);
        if (CallNotifier.ACTION_CALL_STATE.equals(action)) {
            onCallStateChanged(callId, intent.getStringExtra("httpListenerId"), pjsip_inv_state.swigToEnum(intent.getIntExtra("state", 0)),
                    intent.getLongExtra("connectTimestamp", 0), intent.getBooleanExtra("localHold", false), intent.getBooleanExtra("localMute", false));
        } else if (CallNotifier.ACTION_MEDIA_STATE.equals(action)) {
            onInviteStateChanged(callId, pjsip_inv_state.swigToEnum(intent.getIntExtra("state", 0)));
        } else if (CallNotifier.ACTION_OUTGOING_CALL.equals(action)) {
            onCallRemoved(callId, intent.getIntExtra("dummyCallId", -1), intent.getStringExtra("number"));
        }
    }

    /**
     * @param connectTimestamp wall-clock time in ms at which the call was confirmed, 0 before that
     */
    public void onCallStateChanged(int callId, String httpListenerId, pjsip_inv_state state, long connectTimestamp, boolean localHold, boolean localMute) {
    }

    /**
     * The call's media changed (audio connected, held or muted).
     */
    public void onInviteStateChanged(int callId, pjsip_inv_state state) {
    }

    /**
     * A call was placed; callId is -1 when it could not be.
     */
    public void onCallRemoved(int callId, int dummyCallId, String number) {
    }
}
