/*
 * Turns SIP stack events into local broadcasts inside the app's process, one action per kind of
 * event. Each method packs its arguments into extras under fixed keys, and receivers must read the
 * same keys and types. Call and media states travel as the int value of the invite state, which
 * CallStateListener converts back with pjsip_inv_state.swigToEnum.
 */
package com.belrorix.voxox.sip;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Sends the SIP stack's call, media, registration and stack events as local broadcasts, which
 * {@link CallStateListener} receives on the main thread.
 */
class CallNotifier {
    static final String ACTION_CALL_STATE = "com.belrorix.voxox.sip.action.CALL_STATE";
    static final String ACTION_MEDIA_STATE = "com.belrorix.voxox.sip.action.MEDIA_STATE";
    static final String ACTION_OUTGOING_CALL = "com.belrorix.voxox.sip.action.OUTGOING_CALL";
    static final String ACTION_REGISTRATION_STATE = "com.belrorix.voxox.sip.action.REGISTRATION_STATE";
    static final String ACTION_STACK_STATUS = "com.belrorix.voxox.sip.action.STACK_STATUS";

    private final Context context;

    CallNotifier(Context context) {
        this.context = context;
    }

    void notifyCallState(int callId, String httpListenerIdOrNumber, int invState, long connectTimestamp, boolean localHold, boolean localMute) {
        Intent intent = new Intent(ACTION_CALL_STATE);
        intent.putExtra("callId", callId);
        // The key says listener id, but the value may be a number; CallStateListener reads it
        // under this key and passes it on as httpListenerId.
        intent.putExtra("httpListenerId", httpListenerIdOrNumber);
        intent.putExtra("state", invState);
        intent.putExtra("connectTimestamp", connectTimestamp);
        intent.putExtra("localHold", localHold);
        intent.putExtra("localMute", localMute);
        send(intent);
    }

    void notifyMediaState(int callId, int invState) {
        Intent intent = new Intent(ACTION_MEDIA_STATE);
        intent.putExtra("callId", callId);
        intent.putExtra("state", invState);
        send(intent);
    }

    /**
     * @param callId the SIP stack's id of the new call, -1 when the call could not be placed
     */
    void reportCallCreated(int callId, int dummyCallId, String number) {
        // CallStateListener delivers this event through its onCallRemoved callback, along with the
        // dummyCallId and the number.
        Intent intent = new Intent(ACTION_OUTGOING_CALL);
        intent.putExtra("callId", callId);
        intent.putExtra("dummyCallId", dummyCallId);
        intent.putExtra("number", number);
        send(intent);
    }

    void reportRegistrationStatus(int sipCode) {
        // CallStateListener's filter includes neither this action nor the stack-status one, so
        // these two reach only receivers that register for them.
        send(new Intent(ACTION_REGISTRATION_STATE).putExtra("code", sipCode));
    }

    void onStackStateChanged(boolean started) {
        send(new Intent(ACTION_STACK_STATUS).putExtra("started", started));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
