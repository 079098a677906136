package com.belrorix.voxox.sip;

import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_flag;
import org.pjsip.pjsua2.pjsua_call_media_status;

import app.util2.AppLog;

/**
 * A live pjsua2 call. Its state changes update the {@link SipCallSession} kept by the account and are sent
 * through {@link CallNotifier}. An outgoing call carries the dummy id of its {@link SipCall}, a call that
 * answers a push call carries the push call's httpListenerId, so that {@link CallRegistry} can link them.
 */
class CallSession extends Call {
    private static final String TAG = "CallSession";
    private final AccountSession account;
    private final String httpListenerId;
    private final String displayName;
    private final int dummyId;
    private final boolean incoming;
    /**
     * Fields are volatile so that reads outside the pjsua callback see the latest values.
     */
    private volatile pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private volatile long connectTimestamp;
    private volatile boolean onHold;
    private volatile boolean muted;

    /**
     * A call to the pushcall address of the push call httpListenerId, which answers it.
     */
    CallSession(AccountSession account, String httpListenerId, String callerExtension) {
        super(account);
        this.account = account;
        this.httpListenerId = httpListenerId;
        this.displayName = callerExtension;
        this.dummyId = -1;
        this.incoming = true;
    }

    /**
     * An outgoing call has no httpListenerId and an empty display name. The remote number is read
     * from the call info instead.
     */
    CallSession(AccountSession account, int dummyId) {
        super(account);
        this.account = account;
        this.httpListenerId = null;
        this.displayName = "";
        this.dummyId = dummyId;
        this.incoming = false;
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        CallInfo info = getInfo();
        state = info.getState();
        // The timestamp is set only on the first CONFIRMED state. Later confirmations, such as
        // after a re-invite, keep it, and it stays 0 until then.
        if (pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED == state && connectTimestamp == 0) {
            connectTimestamp = System.currentTimeMillis();
        }
        int callId = getId();
        AppLog.debug(TAG, "onCallState() : callId = " + callId + ", state = " + state + ", reason = " + info.getLastReason());
        account.updateCallSession(this, displayName, callId, info);
        // Incoming calls are reported under their httpListenerId, outgoing ones under the remote
        // extension.
        account.getSipService().getCallNotifier().notifyCallState(callId, incoming ? httpListenerId : getRemoteNumber(),
                state.swigValue(), connectTimestamp, onHold, muted);
        // The call is removed only after the update and the notification, so listeners still see
        // the DISCONNECTED state.
        if (isEnded()) {
            account.removeCall(callId);
        }
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        CallInfo info = getInfo();
        // Remote audio always goes to the speaker. The microphone is connected only when not
        // muted, so a mute set before media became active still holds.
        AudioMedia audio = getActiveAudio(info);
        if (audio != null) {
            AudDevManager devices = account.getSipService().getAudDevManager();
            audio.startTransmit(devices.getPlaybackDevMedia());
            if (!muted) {
                devices.getCaptureDevMedia().startTransmit(audio);
            }
        }
        reportMedia(info);
    }

    /**
     * Returns the first media of the call whose status is active, or null when none is.
     */
    private AudioMedia getActiveAudio(CallInfo info) {
        CallMediaInfoVector media = info.getMedia();
        for (int i = 0; i < media.size(); i++) {
            if (pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE == media.get(i).getStatus()) {
                return AudioMedia.typecastFromMedia(getMedia(i));
            }
        }
        return null;
    }

    private void reportMedia(CallInfo info) {
        account.updateCallSession(this, displayName, getId(), info);
        account.getSipService().getCallNotifier().notifyMediaState(getId(), info.getState().swigValue());
    }

    String getHttpListenerId() {
        return httpListenerId;
    }

    int getDummyId() {
        return dummyId;
    }

    boolean isIncoming() {
        return incoming;
    }

    boolean isRecording() {
        SipCall call = CallRegistry.INSTANCE.findByCallId(getId());
        // The call counts as recording only when its SipCall is found and has a recording start
        // time above 0.
        return call != null && call.getRecordingStartTime() > 0;
    }

    boolean isEnded() {
        return pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED == state;
    }

    String getRemoteNumber() {
        return SipUriParser.extractExtension(getInfo().getRemoteUri());
    }

    pjsip_inv_state getState() {
        return state;
    }

    /**
     * @return the wall-clock time in ms at which the call was confirmed, 0 before that
     */
    long getDuration() {
        return connectTimestamp;
    }

    boolean isOnHold() {
        return onHold;
    }

    boolean isMuted() {
        return muted;
    }

    void acceptCall() {
        CallOpParam prm = new CallOpParam(true);
        // Answers with 200 OK. declineCall hangs up with 603 Decline.
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
        answer(prm);
    }

    void declineCall() {
        CallOpParam prm = new CallOpParam(true);
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
        hangup(prm);
    }

    void hangUpCall() {
        hangup(new CallOpParam(true));
    }

    void setOnHold(boolean hold) {
        CallOpParam prm = new CallOpParam(true);
        if (hold) {
            setHold(prm);
        } else {
            // Leaving hold is a re-invite with the UNHOLD flag, not a plain re-invite.
            prm.getOpt().setFlag(pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue());
            reinvite(prm);
        }
        // The flag changes only after setHold or reinvite returned. If either throws, it keeps its
        // old value.
        onHold = hold;
    }

    /**
     * Toggles hold.
     */
    void refreshState() {
        setOnHold(!onHold);
    }

    void setMute(boolean mute) {
        // The flag is stored first, so onCallMediaState honours it even when no audio is active
        // yet.
        muted = mute;
        CallInfo info = getInfo();
        AudioMedia audio = getActiveAudio(info);
        if (audio != null) {
            AudioMedia capture = account.getSipService().getAudDevManager().getCaptureDevMedia();
            if (mute) {
                capture.stopTransmit(audio);
            } else {
                capture.startTransmit(audio);
            }
        }
        reportMedia(info);
    }

    void toggleMute() {
        setMute(!muted);
    }

    void sendReinvite() {
        try {
            // Failures are logged only. The caller never sees them.
            reinvite(new CallOpParam(true));
        } catch (Exception e) {
            AppLog.errorWithException(TAG, "sendReinvite() : Error while sending re-invite. callId = " + getId(), e);
        }
    }
}
