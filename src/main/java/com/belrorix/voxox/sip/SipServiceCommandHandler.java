/*
 * Routes command intents sent to the SIP service to a handler chosen by the intent's action
 * string, and carries out each command against the SIP account, the call registry singleton, the
 * media manager and the call notifier. Outgoing calls and push-delivered incoming calls share one
 * path: find the call in the registry, check connectivity, start the SIP stack, then either show
 * the incoming call or place the call. Most commands that act on one call look it up by numeric id
 * through the account. If the account or the call is absent, many of them report the call as
 * disconnected, so listeners still receive a terminal state. The in-call bubble action is handled
 * through a separate entry point that returns whether it consumed the intent.
 */
package com.belrorix.voxox.sip;

import android.content.Intent;

import com.digi.omni.R;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.mediamanager.MediaManager;
import com.belrorix.voxox.utils.sip.SipDumpLogger;

import app.util2.AppLog;
import app.util2.ConnectionDetector;
import app.util2.DialogUtils;
import app.util2.MixpanelTracker;

import java.util.Set;

import org.pjsip.pjsua2.AccountInfo;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.pjsip_inv_state;

class SipServiceCommandHandler {

    private static final String TAG = "SipServiceCommandHandler";

    private final SipService sipService;
    private final SipAccountManager sipManager;
    private final MediaManager mediaManager;
    /**
     * Receives created-call, call-state and registration reports; a call id of -1 passed to
     * reportCallCreated is how every failure path in this class signals that no call was created.
     */
    private final CallNotifier callStateReporter;

    SipServiceCommandHandler(SipService s, SipAccountManager sam, MediaManager m, CallNotifier csr) {
        sipService = s;
        sipManager = sam;
        mediaManager = m;
        callStateReporter = csr;
    }

    /**
     * Tests the action against fixed strings in order, so the first match wins. A null action
     * matches nothing, because equals is called on the literal, and falls through to the warning.
     * Push-received and makeCall share dispatchCall and differ only in the incoming flag. The
     * incallBubble action is not listed here; tryHandleIncallBubble handles it.
     */
    void dispatch(Intent intent) {
        String action = intent.getAction();
        if ("protocols.sip.SipServiceCommand.sipPushCallReceived".equals(action)) {
            dispatchCall(intent, true);
        } else if ("protocols.sip.SipServiceCommand.makeCall".equals(action)) {
            dispatchCall(intent, false);
        } else if ("protocols.sip.SipServiceCommand.sipCallsState".equals(action)) {
            handleSipCallsState(intent);
        } else if ("protocols.sip.SipServiceCommand.connectCall".equals(action)) {
            handleConnectCall(intent);
        } else if ("protocols.sip.SipServiceCommand.acceptConnectCall".equals(action)) {
            handleAcceptConnectCall(intent);
        } else if ("protocols.sip.SipServiceCommand.sendToVmConnectCall".equals(action)) {
            handleSendToVoicemail(intent);
        } else if ("protocols.sip.SipServiceCommand.hangUpCall".equals(action)) {
            handleHangUpCall(intent);
        } else if ("protocols.sip.SipServiceCommand.hangUpCalls".equals(action)) {
            handleHangUpCalls(intent);
        } else if ("protocols.sip.SipServiceCommand.holdCalls".equals(action)) {
            handleHoldCalls();
        } else if ("protocols.sip.SipServiceCommand.reinviteCall".equals(action)) {
            handleReinviteCall(intent);
        } else if ("protocols.sip.SipServiceCommand.getCallStatus".equals(action)) {
            handleGetCallStatus(intent);
        } else if ("protocols.sip.SipServiceCommand.sendDtmf".equals(action)) {
            handleSendDtmf(intent);
        } else if ("protocols.sip.SipServiceCommand.acceptIncomingCall".equals(action)) {
            handleAcceptIncomingCall(intent);
        } else if ("protocols.sip.SipServiceCommand.declineIncomingCall".equals(action)) {
            handleDeclineIncomingCall(intent);
        } else if ("protocols.sip.SipServiceCommand.callSetHold".equals(action)) {
            handleSetHold(intent);
        } else if ("protocols.sip.SipServiceCommand.callToggleHold".equals(action)) {
            handleToggleHold(intent);
        } else if ("protocols.sip.SipServiceCommand.callSetMute".equals(action)) {
            handleSetMute(intent);
        } else if ("protocols.sip.SipServiceCommand.setBluetoothState".equals(action)) {
            handleBluetoothState(intent);
        } else if ("protocols.sip.SipServiceCommand.callToggleMute".equals(action)) {
            handleToggleMute(intent);
        } else if ("protocols.sip.SipServiceCommand.setSpeaker".equals(action)) {
            handleSetSpeaker(intent);
        } else if ("protocols.sip.SipServiceCommand.callTransfer".equals(action)) {
            handleTransfer(intent);
        } else if ("protocols.sip.SipServiceCommand.getRegistrationStatus".equals(action)) {
            handleGetRegistrationStatus(intent);
        } else if ("protocols.sip.SipServiceCommand.audioRouting".equals(action)) {
            handleAudioRouting();
        } else if ("protocols.sip.SipServiceCommand.adjustVolume".equals(action)) {
            handleAdjustVolume(intent);
        } else if ("protocols.sip.SipServiceCommand.userDeclineCall".equals(action)) {
            handleUserDeclineCall(intent);
        } else if ("protocols.sip.SipServiceCommand.mergeCalls".equals(action)) {
            handleMergeCalls(intent);
        } else if ("protocols.sip.SipServiceCommand.bargeCall".equals(action)) {
            handleBargeCall(intent);
        } else if ("protocols.sip.SipServiceCommand.toggleCallRecording".equals(action)) {
            handleToggleRecording(intent);
        } else if ("protocols.sip.SipServiceCommand.userIgnoreCall".equals(action)) {
            handleIgnoreCall(intent);
        } else if ("protocols.sip.SipServiceCommand.UserSilenceRing".equals(action)) {
            handleSilenceRing(intent);
        } else if ("protocols.sip.SipServiceCommand.StopRing".equals(action)) {
            handleStopRing(intent);
        } else if ("protocols.sip.SipServiceCommand.StopRingBack".equals(action)) {
            handleStopRingBack(intent);
        } else if ("protocols.sip.SipServiceCommand.callStatistics".equals(action)) {
            handleCallStatistics(intent);
        } else {
            AppLog.warn(TAG, "exec() : action = [" + action + "] not handled!");
        }
    }

    /**
     * If the registry has no matching call, nothing happens beyond the analytics event raised in
     * getSipCall. An UNKNOWN network result reports creation failure with id -1. Otherwise the
     * stack is started with IPv4 transport, whatever version was detected. If starting fails, the
     * service is stopped, an error is tracked and the session is signed out.
     */
    private void dispatchCall(Intent intent, boolean isIncomingCall) {
        SipCall sipCall = getSipCall(intent, isIncomingCall);
        if (sipCall != null) {
            SipTypes.IpVersion ipVersion = checkNetworkType(sipCall.getPhoneNumber(), isIncomingCall);
            if (SipTypes.IpVersion.UNKNOWN == ipVersion) {
                AppLog.debug(TAG, "formatNumberForCalling : Internet connection is NOT available, cannot place or receive call (phone number = " + sipCall.getPhoneNumber() + ")");
                SipCallSession callInfo = sipCall.getSipCallInfo();
                // Sets the session's call id to -1 before reporting, so the stored call info
                // agrees with the failure sent to the notifier.
                callInfo.setCallId(-1);

                callStateReporter.reportCallCreated(-1, callInfo.getDummyId(), sipCall.getPhoneNumber());
            } else if (sipManager.startWithTransport(SipTypes.IpVersion.IPv4)) {
                if (isIncomingCall) {
                    showIncomingCall(sipCall);
                } else {
                    handleMakeCall(sipCall);
                }
                // Reached only after the incoming UI was started or the outgoing call was
                // attempted, so the notification reflects the new call.
                sipService.updateForegroundNotification();
            } else {
                sipService.stopSelf();
                MixpanelTracker.getInstance().trackError("in_call", sipService.getString(R.string.untranslated_error_cannot_create_sip_account_force_user_logout));
                com.belrorix.voxox.internal.AccountSession.INSTANCE.signOut();
            }
        }
    }

    /**
     * Incoming calls are keyed by the string extra callHttpListenerId and looked up by listener
     * id. Outgoing calls are keyed by the int extra dummyCallId, which defaults to -1, and looked
     * up with findByRemoteId. A miss is tracked with a dump of the registry and returns null.
     */
    private SipCall getSipCall(Intent intent, boolean isIncomingCall) {
        SipCall sipCall;
        if (isIncomingCall) {
            String callHttpListenerId = (String) intent.getExtras().get("callHttpListenerId");
            sipCall = CallRegistry.INSTANCE.findByListenerId(callHttpListenerId);
            if (sipCall == null) {
                MixpanelTracker.getInstance().trackInvalidDeviceData("SipServiceCommandHandler", "getSipCall() : incoming call was not found in list!", "httpListenerId = " + callHttpListenerId + ", calls list = " + CallRegistry.INSTANCE.toString());
            }
        } else {
            int dummyId = intent.getIntExtra("dummyCallId", -1);
            sipCall = CallRegistry.INSTANCE.findByRemoteId(dummyId);
            if (sipCall == null) {
                MixpanelTracker.getInstance().trackInvalidDeviceData("SipServiceCommandHandler", "getSipCall() : outgoing call was not found in list!", "dummyId = " + dummyId + ", calls list = " + CallRegistry.INSTANCE.toString());
            }
        }
        return sipCall;
    }

    /**
     * Incoming calls skip the reachability check for the phone number and use the detected IP
     * version directly. Outgoing calls need isServerReachable(phoneNumber) first. For example, an
     * unreachable outgoing number yields UNKNOWN without asking for the IP version. Any UNKNOWN
     * result, from either branch, shows the connection error text before returning.
     */
    private SipTypes.IpVersion checkNetworkType(String phoneNumber, boolean isIncomingCall) {
        SipTypes.IpVersion answer;
        SipTypes.IpVersion unknown = SipTypes.IpVersion.UNKNOWN;
        if (isIncomingCall || ConnectionDetector.isServerReachable(phoneNumber)) {
            answer = ConnectionDetector.getIpVersion();
        } else {
            answer = unknown;
        }

        if (unknown == answer) {
            String text = VoxoxApp.getInstance().getResources().getString(R.string.error_place_call_internet_connection);
            DialogUtils.showLongText(text);
        }
        return answer;
    }

    /**
     * If startIncomingCall returns false, the push call is declined through the same user-decline
     * command that dispatch routes to handleUserDeclineCall.
     */
    private void showIncomingCall(SipCall sipCall) {
        boolean isVisible = sipService.startIncomingCall(sipCall);
        if (!isVisible) {
            SipCommands.sendUserDeclineCall(sipService, sipCall.getHttpListenerId());
        }
    }

    /**
     * Placing a call requires audio focus. Without it, the call id is set to -1, a creation
     * failure is reported with the dialed number, and a retry message is shown.
     */
    private void handleMakeCall(SipCall sipCall) {
        if (sipService.requestAudioFocus()) {
            CallRegistry sipCallState = CallRegistry.INSTANCE;

            // The first active session, if any, is passed to toggleCallHold before the new
            // outgoing call is added to the account.
            final SipCallSession activeCall = sipCallState.getFirstActiveSession();
            if (activeCall != null) {
                sipService.toggleCallHold(activeCall.getCallId());
            }

            CallSession session;
            AccountSession account = sipManager.getAccount();
            session = account.addOutgoingCall(sipCall);
            if (session != null) {
                // Ringback starts only when the account returned a session. The success report
                // carries the session id and the remote contact, while the failure paths report
                // the raw phone number.
                sipManager.playRingback();
                callStateReporter.reportCallCreated(session.getId(), sipCall.getSipCallInfo().getDummyId(), sipCall.getSipCallInfo().getRemoteContact());
            } else {
                sipCall.getSipCallInfo().setCallId(-1);
                callStateReporter.reportCallCreated(-1, sipCall.getSipCallInfo().getDummyId(), sipCall.getPhoneNumber());
                AppLog.error(TAG, "handleMakeCall() : Error while making outgoing call");
            }
        } else {
            AppLog.debug(TAG, "handleMakeCall() : Was not granted Audio Focus for outgoing call");
            sipCall.getSipCallInfo().setCallId(-1);
            callStateReporter.reportCallCreated(-1, sipCall.getSipCallInfo().getDummyId(), sipCall.getPhoneNumber());
            String msg = VoxoxApp.getInstance().getResources().getString(R.string.error_place_call_failed_retry);

            DialogUtils.showLongText(msg);
        }
    }

    /**
     * The eavesdropOnVoicemail extra carries a PendingAction ordinal and defaults to
     * NONE.ordinal(). It is turned back into a constant with values()[n], so the value must be a
     * valid ordinal. Ringing is silenced before any lookup, so it stops even when the connect
     * fails.
     */
    private void handleConnectCall(Intent intent) {
        String callHttpListenerId = intent.getStringExtra("callHttpListenerId");

        int eavesdropOnVoicemail = intent.getIntExtra("eavesdropOnVoicemail", SipCall.PendingAction.NONE.ordinal());
        AppLog.debug(TAG, "handleConnectCall() : " + intent.getAction() + ", httpListenerId = " + callHttpListenerId + ", api call = " + SipCall.PendingAction.values()[eavesdropOnVoicemail]);
        sipService.silence();

        AccountSession account = sipManager.getAccount();

        if (account != null) {
            CallRegistry sipCallState = CallRegistry.INSTANCE;
            SipCall sipCall = sipCallState.findByListenerId(callHttpListenerId);
            if (sipCall == null) {
                String sipCallsState = sipCallState.toString();
                String errorMsg = "handleConnectCall() : sip-call was not found for httpListenerId " + callHttpListenerId;
                MixpanelTracker.getInstance().trackInvalidDeviceData(TAG, errorMsg, sipCallsState);
                AppLog.error(TAG, errorMsg + " sip-calls-state: " + sipCallsState);
                // The call was not found, so there is no dummy id; both ids are reported as -1,
                // and the listener id stands in the number position.
                callStateReporter.reportCallCreated(-1, -1, callHttpListenerId);
                return;
            }

            // Place the call to the number we want to call...
            CallSession session;
            String sipCallId = sipCall.getSipCallId();
            // The pending action is recorded on the registry entry before addConnectCall runs, so
            // it is already there by the time the new session exists.
            sipCallState.setApiRequest(callHttpListenerId, SipCall.PendingAction.values()[eavesdropOnVoicemail]);
            session = account.addConnectCall(callHttpListenerId, sipCallId, sipCall.getCallerExt());

            if (session != null) {
                callStateReporter.reportCallCreated(session.getId(), sipCall.getSipCallInfo().getDummyId(), sipCallId);
            } else {
                // On this failure the SIP call id is reported, not the listener id that the other
                // failure branches use.
                callStateReporter.reportCallCreated(-1, -1, sipCallId);
                AppLog.error(TAG, "handleConnectCall() : Error while making outgoing call");
            }

        } else {
            callStateReporter.reportCallCreated(-1, -1, callHttpListenerId);
            AppLog.error(TAG, "Error while making outgoing call");
        }
    }

    /**
     * Accepting a connect call and sending one to voicemail are both delegated to the registry by
     * listener id; this class keeps no per-call state for them.
     */
    private void handleAcceptConnectCall(Intent intent) {
        String callHttpListenerId = intent.getStringExtra("callHttpListenerId");
        CallRegistry.INSTANCE.acceptCall(callHttpListenerId);
    }

    private void handleSendToVoicemail(Intent intent) {
        String callHttpListenerId = intent.getStringExtra("callHttpListenerId");
        CallRegistry.INSTANCE.sendToVoicemail(callHttpListenerId);
    }

    private void handleSipCallsState(Intent intent) {
        // The intent contents are not read; the refresh is always requested with -1.
        sipService.refreshCallState(-1);
    }

    /**
     * callId defaults to 0 when absent. A found session reports its number, state as the pjsip
     * swig value, duration, hold flag and mute flag.
     */
    private void handleGetCallStatus(Intent intent) {
        int callId = intent.getIntExtra("callId", 0);
        CallSession session = findCall(callId);
        if (session == null) {
            notifyCallDisconnected(callId);
            return;
        }
        callStateReporter.notifyCallState(callId, session.getRemoteNumber(), session.getState().swigValue(), session.getDuration(), session.isOnHold(), session.isMuted());
    }

    private void handleSendDtmf(Intent intent) {
        int callId = intent.getIntExtra("callId", 0);
        String dtmf = intent.getStringExtra("dtmf");
        // The CallSession from findCall is assigned to the pjsua2 Call type, so dialDtmf comes
        // from that type. A failure is only logged, and no state is reported back.
        Call call = findCall(callId);
        if (call == null) {
            notifyCallDisconnected(callId);
            return;
        }

        try {
            call.dialDtmf(dtmf);
        } catch (Exception e) {
            AppLog.error(TAG, "Error while dialing dtmf: " + dtmf + ". callId = " + callId);
        }
    }

    private void handleAcceptIncomingCall(Intent intent) {
        int callId = intent.getIntExtra("callId", 0);

        // Ringback is stopped before the lookup, so it stops even if the call has already gone.
        sipManager.stopRingback();

        CallSession session = findCall(callId);
        if (session == null) {
            notifyCallDisconnected(callId);
            return;
        }

        try {
            session.acceptCall();
        } catch (Exception e) {
            AppLog.error(TAG, "Error while accepting incoming call. callId = " + callId);
        }
    }

    /**
     * Same lookup-then-act pattern as accept: a missing session is reported as disconnected, and
     * an exception from the stack is only logged.
     */
    private void handleDeclineIncomingCall(Intent intent) {
        int callId = intent.getIntExtra("callId", 0);
        CallSession session = findCall(callId);
        if (session == null) {
            notifyCallDisconnected(callId);
            return;
        }

        try {
            session.declineCall();
        } catch (Exception e) {
            AppLog.error(TAG, "Error while declining incoming call. callId = " + callId);
        }
    }

    /**
     * This handler and the three after it pass only the listener id to the service; the service
     * decides how cancel, ignore, silence and stop differ.
     */
    private void handleUserDeclineCall(Intent intent) {
        String callHttpListenerId = intent.getStringExtra("callHttpListenerId");
        sipService.onCancelRing(callHttpListenerId);
    }

    private void handleIgnoreCall(Intent intent) {
        String callHttpListenerId = intent.getStringExtra("callHttpListenerId");
        sipService.ignoreIncomingPushCall(callHttpListenerId);
    }

    private void handleSilenceRing(Intent intent) {
        String callHttpListenerId = intent.getStringExtra("callHttpListenerId");
        sipService.stopRingingByPush(callHttpListenerId);
    }

    private void handleStopRing(Intent intent) {
        String callHttpListenerId = intent.getStringExtra("callHttpListenerId");
        sipService.handleStopRing(callHttpListenerId);
    }

    private void handleStopRingBack(Intent intent) {
        sipManager.stopRingback();
    }

    /**
     * The hold extra defaults to false, so an intent without it calls setOnHold(false) rather than
     * doing nothing.
     */
    private void handleSetHold(Intent intent) {
        int callId = intent.getIntExtra("callId", 0);
        boolean hold = intent.getBooleanExtra("hold", false);

        CallSession session = findCall(callId);
        if (session == null) {
            notifyCallDisconnected(callId);
            return;
        }

        try {
            session.setOnHold(hold);
        } catch (Exception e) {
            AppLog.error(TAG, "Error while setting hold. callId = " + callId);
        }
    }

    /**
     * A false or missing bluetooth flag routes audio to the earpiece, not the speaker;
     * handleSetSpeaker falls back the same way.
     */
    private void handleBluetoothState(Intent intent) {
        if (intent.getBooleanExtra("bluetooth", false)) {
            mediaManager.enableBluetoothSco();
        } else {
            mediaManager.enableEarpiece();
        }
    }

    /**
     * Unlike handleSetHold, this goes through the service and sends no disconnected report for an
     * unknown id.
     */
    private void handleToggleHold(Intent intent) {
        int callId = intent.getIntExtra("callId", 0);

        sipService.toggleCallHold(callId);
    }

    /**
     * Merging only asks the registry to refresh its active call; the intent is not read.
     */
    private void handleMergeCalls(Intent intent) {
        CallRegistry.INSTANCE.refreshActiveCall();
    }

    private void handleBargeCall(Intent intent) {
        String callHttpListenerId = intent.getStringExtra("callHttpListenerId");
        CallRegistry.INSTANCE.bargeIn(callHttpListenerId);
    }

    private void handleSetMute(Intent intent) {
        int callId = intent.getIntExtra("callId", 0);
        boolean mute = intent.getBooleanExtra("mute", false);
        CallSession session = findCall(callId);
        if (session == null) {
            notifyCallDisconnected(callId);
            return;
        }

        try {
            session.setMute(mute);
        } catch (Exception e) {
            AppLog.error(TAG, "Error while setting mute. callId = " + callId);
        }
    }

    private void handleToggleMute(Intent intent) {
        int callId = intent.getIntExtra("callId", 0);

        CallSession session = findCall(callId);
        if (session == null) {
            notifyCallDisconnected(callId);
            return;
        }

        try {
            session.toggleMute();
        } catch (Exception e) {
            AppLog.error(TAG, "Error while toggling mute. callId = " + callId);
        }
    }

    /**
     * callId defaults to -1 here and in transfer and statistics, while other call handlers default
     * to 0.
     */
    private void handleToggleRecording(Intent intent) {
        int callId = intent.getIntExtra("callId", -1);

        CallRegistry.INSTANCE.toggleRecording(callId);
    }

    private void handleSetSpeaker(Intent intent) {
        boolean useSpeaker = intent.getBooleanExtra("speaker", false);
        if (useSpeaker) {
            mediaManager.enableSpeaker();
        } else {
            mediaManager.enableEarpiece();
        }
    }

    private void handleTransfer(Intent intent) {
        int callId = intent.getIntExtra("callId", -1);
        // The number is passed to the registry as read and may be null when the extra is absent.
        String phoneNumber = intent.getStringExtra("number");
        CallRegistry.INSTANCE.transferCall(callId, phoneNumber);
    }

    /**
     * Resolves the registry entry by call id, then the account session by the call id stored in
     * its call info. It then appends the session's dump to the MOS log, tagged with the value from
     * getMediaQuality. Every miss and any exception end silently, with nothing sent to the
     * notifier.
     */
    private void handleCallStatistics(Intent intent) {
        int callId = intent.getIntExtra("callId", -1);
        SipCall sipCall = CallRegistry.INSTANCE.findByCallId(callId);
        if (sipCall != null) {
            SipCallSession callInfo = sipCall.getSipCallInfo();
            AccountSession account = sipManager.getAccount();
            CallSession session;
            if ((account != null) && (callInfo != null)) {
                session = account.getCall(callInfo.getCallId());
                if (session != null) {
                    try {
                        long accountId = sipManager.getMediaQuality();
                        SipDumpLogger.appendMosLog(session.dump(true,  ""), accountId);
                    } catch (Exception e) {
                        // does nothing
                    }
                }
            }
        }
    }

    /**
     * Iterates every call id the account holds. If a session is missing, that id is reported
     * disconnected and the method returns, so ids after it in the set are not hung up. An
     * exception on one call is logged, reported as disconnected, and the loop continues.
     */
    private void handleHangUpCalls(Intent intent) {
        AccountSession account = sipManager.getAccount();
        if (account == null) {
            return;
        }

        Set<Integer> callIds = account.getCallIds();
        if ((callIds == null) || (callIds.isEmpty())) {
            return;
        }

        for (int callId : callIds) {
            try {
                CallSession session = findCall(callId);
                if (session == null) {
                    notifyCallDisconnected(callId);
                    return;
                }

                session.hangUpCall();
            } catch (Exception e) {
                AppLog.errorWithException(TAG, "Error while hanging up call", e);
                notifyCallDisconnected(callId);
            }
        }
    }

    /**
     * An exception during hang-up is treated like a missing call: it is logged and the call is
     * reported disconnected.
     */
    private void handleHangUpCall(Intent intent) {
        int callId = intent.getIntExtra("callId", 0);

        try {
            CallSession session = findCall(callId);
            if (session == null) {
                notifyCallDisconnected(callId);
                return;
            }

            session.hangUpCall();
        } catch (Exception e) {
            AppLog.errorWithException(TAG, "Error while hanging up call", e);
            notifyCallDisconnected(callId);
        }
    }

    /**
     * Mirrors handleHangUpCalls, including the return on a missing session. Here an exception
     * while holding is only logged, and no disconnected report is sent.
     */
    private void handleHoldCalls() {
        AccountSession account = sipManager.getAccount();
        if (account == null) {
            return;
        }

        Set<Integer> callIds = account.getCallIds();
        if ((callIds == null) || (callIds.isEmpty())) {
            return;
        }

        for (int callId : callIds) {
            try {
                CallSession session = findCall(callId);
                if (session == null) {
                    notifyCallDisconnected(callId);
                    return;
                }

                session.setOnHold(true);
            } catch (Exception e) {
                AppLog.errorWithException(TAG, "Error while holding call", e);
            }
        }
    }

    /**
     * There is no exception handling and no report here; an unknown id is ignored silently.
     */
    private void handleReinviteCall(Intent intent) {
        int callId = intent.getIntExtra("callId", 0);
        CallSession session = findCall(callId);
        if (session != null) {
            session.sendReinvite();
        }
    }

    private void handleAudioRouting() {
        mediaManager.updateAudioRoute();
    }

    /**
     * Reports 400 when the stack is not started or there is no account. Otherwise it reports the
     * account's registration status as its pjsip swig value. If reading the info throws, only a
     * log is written and no status is reported.
     */
    private void handleGetRegistrationStatus(Intent intent) {
        AccountSession account = sipManager.getAccount();
        if (!sipManager.isStackStarted() || (account == null)) {
            callStateReporter.reportRegistrationStatus(400);
            return;
        }
        try {
            AccountInfo info = account.getInfo();
            int status = info.getRegStatus().swigValue();
            callStateReporter.reportRegistrationStatus(status);
        } catch (Exception e) {
            AppLog.errorWithException(TAG, "Error while getting registration status for " + account.getIdUri(), e);
        }
    }

    private void handleAdjustVolume(Intent intent) {
        // volumeDirection defaults to 0, and the value is passed through without a range check.
        int direction = intent.getIntExtra("volumeDirection", 0);
        mediaManager.adjustVolume(direction);
    }

    /**
     * Checked separately from dispatch. Returns true only when the action is incallBubble and the
     * bubble was handled; every other action returns false and is left untouched.
     */
    boolean tryHandleIncallBubble(Intent intent) {
        String action = intent.getAction();
        if ("protocols.sip.SipServiceCommand.incallBubble".equals(action)) {
            handleIncallBubble(intent);

            return true;
        }

        return false;
    }

    private void handleIncallBubble(Intent intent) {
        // The incallBubble extra is passed to the service as the bubble's visibility flag; a
        // missing extra hides it.
        boolean isClicked = intent.getBooleanExtra("incallBubble", false);
        sipService.setBubbleVisible(isClicked);
    }

    /**
     * Sends a terminal state with an empty number, a duration of 0 and the hold and mute flags
     * false, so listeners can clear an unknown call.
     */
    private void notifyCallDisconnected(int callId) {
        callStateReporter.notifyCallState(callId, "",
                pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.swigValue(), 0, false, false);
    }

    /**
     * Returns null when the account is absent, and otherwise returns whatever the account holds
     * for the id. Callers must therefore check for null either way.
     */
    private CallSession findCall(int callId) {
        AccountSession account = sipManager.getAccount();
        if (account == null) {
            return null;
        }
        return account.getCall(callId);
    }

}
