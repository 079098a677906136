/*
 * Wraps a pjsua2 account that registers with the configured server and places calls.
 * buildAccountConfig turns SipConfig into an AccountConfig that createAccount hands to create.
 * addOutgoingCall and addConnectCall start calls and record each live CallSession by its call id.
 * updateCallSession merges a CallSession with pjsua CallInfo into a cached SipCallSession
 * snapshot, and getCallSessions reads those snapshots back. Registration results reach
 * SipService's call notifier through onRegState.
 */
package com.belrorix.voxox.sip;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AccountMediaConfig;
import org.pjsip.pjsua2.AccountNatConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.TimeVal;
import org.pjsip.pjsua2.pjsua_ipv6_use;
import org.pjsip.pjsua2.pjsua_nat64_opt;

import app.util2.AppLog;

/**
 * The pjsua2 Account subclass whose callbacks and call objects share two maps: live CallSession
 * objects and SipCallSession snapshots built from them.
 */
class AccountSession extends Account {
    private static final String TAG = "e";
    /**
     * Snapshot cache keyed by call id; every shown access that touches the map itself synchronizes
     * on it.
     */
    private final SparseArray<SipCallSession> sessionsById = new SparseArray<>();
    /**
     * Live calls keyed by the call id read after makeCall; entries leave only through removeCall.
     */
    private final HashMap<Integer, CallSession> callsById = new HashMap<>();
    private final SipService sipService;
    private final SipConfig settings;

    AccountSession(SipService sipService, SipConfig sipConfig) {
        this.sipService = sipService;
        this.settings = sipConfig;
    }

    /**
     * Reuses the cached snapshot for callId or creates one, but does not store a new one;
     * updateCallSession puts it into the map afterwards.
     */
    private SipCallSession getOrCreateSession(CallSession pendingCall, String displayName, Integer callId, CallInfo callInfo) {
        SipCallSession sipCallSession;
        synchronized (this.sessionsById) {
            sipCallSession = this.sessionsById.get(callId);
            if (sipCallSession == null) {
                sipCallSession = new SipCallSession();
                sipCallSession.setCallId(callId);
            }
        }
        sipCallSession.setDummyId(pendingCall.getDummyId());
        String httpListenerId = pendingCall.getHttpListenerId();
        if (!TextUtils.isEmpty(httpListenerId)) {
            sipCallSession.setHttpListenerId(httpListenerId);
        }
        // Call state and media status are kept as the pjsua enums' numeric swig values.
        sipCallSession.setCallState(callInfo.getState().swigValue());
        CallMediaInfoVector media = callInfo.getMedia();
        // Each media entry overwrites the previous status, so the last entry wins; with no media
        // the status keeps its earlier value.
        for (int i = 0; i < media.size(); i++) {
            sipCallSession.setMediaStatus(media.get(i).getStatus().swigValue());
        }
        sipCallSession.setRemoteContact(callInfo.getRemoteUri());
        sipCallSession.setIncoming(pendingCall.isIncoming());
        getId();
        TimeVal connectDuration = callInfo.getConnectDuration();
        // Derives the start time by going back from now by the whole connected seconds, ignoring
        // milliseconds; at elapsedRealtime 100000 with 5 s connected the start time is 95000.
        sipCallSession.setStartTime(SystemClock.elapsedRealtime() - (connectDuration.getSec() * 1000));
        AppLog.debug(TAG, "last reason = " + callInfo.getLastReason());
        sipCallSession.setRecording(pendingCall.isRecording());
        // An ended CallSession marks the snapshot ended; a live one leaves any earlier mark as it
        // was.
        if (pendingCall.isEnded()) {
            sipCallSession.markEnded();
        }
        sipCallSession.setMuted(pendingCall.isMuted());
        sipCallSession.setDisplayName(displayName);
        return sipCallSession;
    }

    private String resolveRemoteUri(String phoneNumber) {
        return SipUtils.buildSipUriFromPhone(phoneNumber, settings.getHost(), settings.getPort());
    }

    private AccountConfig buildAccountConfig() {
        AccountConfig accountConfig = new AccountConfig();
        accountConfig.setIdUri(settings.getSipUri());
        AccountMediaConfig mediaConfig = accountConfig.getMediaConfig();
        // SipEnumMapper converts the app's QoS and SRTP settings into the pjsua enums the media
        // config expects.
        mediaConfig.getTransportConfig().setQosType(SipEnumMapper.toQosType(settings.getQosType()));
        mediaConfig.setSrtpUse(SipEnumMapper.toSrtpUse(settings.getSrtpMode()));
        // With IPv6 on, media uses IPv6, and further down NAT64 is enabled too.
        if (settings.isUsingIpv6()) {
            mediaConfig.setIpv6Use(pjsua_ipv6_use.PJSUA_IPV6_ENABLED);
            AppLog.debug(TAG, "getPjAccountConfig() : set media ipv6Use PJSUA_IPV6_ENABLED");
        }
        accountConfig.getRegConfig().setRegistrarUri(this.settings.getRegUri());
        AppLog.debug(TAG, "getPjAccountConfig() : registration uri = " + this.settings.getRegUri());
        // The credential's scheme, realm, username and password all come from SipConfig.
        AuthCredInfo authCredInfo = new AuthCredInfo(settings.getAuthType(), settings.getRealm(), settings.getUsername(), 0, settings.getPassword());
        accountConfig.getSipConfig().getAuthCreds().add(authCredInfo);
        // The outbound proxy URI joins transport, host and port, and every request from the
        // account is routed through it.
        accountConfig.getSipConfig().getProxies().add(buildProxyUri());
        AppLog.debug(TAG, "getPjAccountConfig() : sip proxy uri = " + buildProxyUri());
        AppLog.debug(TAG, "getPjAccountConfig() : set transport id = 0");
        // Binds the account to the endpoint transport with id 0, so that transport must exist
        // before createAccount runs.
        accountConfig.getSipConfig().setTransportId(0);
        AccountNatConfig accountNatConfig = accountConfig.getNatConfig();
        accountNatConfig.setIceEnabled(settings.isIceEnabled());
        if (settings.isUsingIpv6()) {
            accountNatConfig.setNat64Opt(pjsua_nat64_opt.PJSUA_NAT64_ENABLED);
            AppLog.debug(TAG, "getPjAccountConfig() : set nat64Opt PJSUA_NAT64_ENABLED");
        }
        // The TURN fields are written only when TURN is enabled; otherwise pjsua's defaults stay.
        if (settings.isTurnEnabled()) {
            accountNatConfig.setTurnEnabled(settings.isTurnEnabled());
            accountNatConfig.setTurnServer(settings.getTurnAddress());
            accountNatConfig.setTurnUserName(settings.getTurnUsername());
            accountNatConfig.setTurnPassword(settings.getTurnPassword());
            AppLog.info(TAG, "getPjAccountConfig() : turn server = " + settings.getTurnAddress());
        }
        return accountConfig;
    }

    private String buildProxyUri() {
        return SipUtils.buildSipUriWithTransport(settings.getTransport(), settings.getHost(), settings.getPort());
    }

    /**
     * Places a call to the given URI and returns the CallSession, or null when the URI is rejected
     * or makeCall throws; failed calls are never stored.
     */
    CallSession addConnectCall(String httpListenerId, String str, String extension) {
        CallSession outgoingCall = new CallSession(this, httpListenerId, extension);
        CallOpParam callOpParam = new CallOpParam();
        try {
            AppLog.debug(TAG, "addConnectCall() : httpListenerId = " + httpListenerId + ", extension = " + extension + ", uri = " + str);
            // Only URIs that start with "pushcall" are accepted, and each gets a "sip:" prefix, so
            // "pushcall42" is dialled as "sip:pushcall42".
            if (str.startsWith("pushcall")) {
                String str2 = "sip:" + str;
                outgoingCall.makeCall(str2, callOpParam);
            } else {
                AppLog.error(TAG, "addConnectCall() : Error while connecting incoming call. uri with added prefix = " + str);
                return null;
            }
            // The id is read only after makeCall, which is what assigns the pjsua call id.
            int id = outgoingCall.getId();
            callsById.put(id, outgoingCall);
            AppLog.debug(TAG, "addConnectCall() : new connecting call. httpListenerId = " + httpListenerId + ", callId = " + id);
            return outgoingCall;
        } catch (Exception e) {
            AppLog.errorWithException(TAG, "Error while connecting incoming call", e);
            return null;
        }
    }

    /**
     * Turns the phone number into a SIP URI on the configured host and port, writes it into the
     * call info as the remote contact, then dials it.
     */
    CallSession addOutgoingCall(SipCall sipCall) {
        String remoteUri = resolveRemoteUri(sipCall.getPhoneNumber());
        sipCall.getSipCallInfo().setRemoteContact(remoteUri);
        CallSession outgoingCall = new CallSession(this, sipCall.getSipCallInfo().getDummyId());
        CallOpParam callOpParam = new CallOpParam();
        try {
            outgoingCall.makeCall(remoteUri, callOpParam);
            callsById.put(outgoingCall.getId(), outgoingCall);
            return outgoingCall;
        } catch (Exception e) {
            AppLog.errorWithException(TAG, "addOutgoingCall() : Error while making outgoing call", e);
            return null;
        }
    }

    /**
     * Must run before any call is placed, since the calls are created against this registered
     * account.
     */
    public void createAccount() {
        create(buildAccountConfig());
    }

    CallSession getCall(int i) {
        return callsById.get(i);
    }

    Set<Integer> getCallIds() {
        // Returns the HashMap's live key view, so later additions and removals show through it.
        return callsById.keySet();
    }

    /**
     * Copies the non-null snapshots into a new array while holding the map's lock, so callers get
     * a stable copy.
     */
    public SipCallSession[] getCallSessions() {
        List arrayList = new ArrayList();
        synchronized (this.sessionsById) {
            for (int i = 0; i < this.sessionsById.size(); i++) {
                SipCallSession sipCallSession = this.sessionsById.valueAt(i);
                if (sipCallSession != null) {
                    arrayList.add(sipCallSession);
                }
            }
        }
        return (SipCallSession[]) arrayList.toArray(new SipCallSession[arrayList.size()]);
    }

    String getIdUri() {
        return settings.getSipUri();
    }

    public SipService getSipService() {
        return sipService;
    }

    /**
     * Removing an absent id is a no-op, and only a present one is logged.
     */
    void removeCall(int i) {
        if (((CallSession) callsById.get(i)) != null) {
            AppLog.debug(TAG, "Removing call with ID: " + i);
            callsById.remove(i);
        }
    }

    /**
     * Refreshes the snapshot for callId from the CallSession and CallInfo, stores it under the
     * lock, then logs every cached entry.
     */
    SipCallSession updateCallSession(CallSession pendingCall, String displayName, Integer callId, CallInfo callInfo) {
        SipCallSession orCreateSession = getOrCreateSession(pendingCall, displayName, callId, callInfo);
        synchronized (this.sessionsById) {
            this.sessionsById.put(callId, orCreateSession);
        }
        AppLog.debug(TAG, "updateCacheSipCallSession() : calls list size = " + this.sessionsById.size());
        for (int i = 0; i < this.sessionsById.size(); i++) {
            int keyAt = this.sessionsById.keyAt(i);
            SipCallSession sipCallSession = this.sessionsById.get(keyAt);
            if (sipCallSession != null) {
                AppLog.debug(TAG, "updateCacheSipCallSession() : callId = " + sipCallSession.getCallId() + ", httpListenerId = " + sipCallSession.getHttpListenerId() + ", remote contact = " + sipCallSession.getRemoteContact() + ", state = " + sipCallSession.getCallState());
            }
        }
        return orCreateSession;
    }

    @Override
    public void onRegState(OnRegStateParam onRegStateParam) {
        // Calls the base handler first, then passes the registration status code's numeric value
        // to SipService's call notifier.
        super.onRegState(onRegStateParam);
        SipService sipService = this.sipService;
        sipService.getCallNotifier().reportRegistrationStatus(onRegStateParam.getCode().swigValue());
    }
}
