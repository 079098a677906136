/*
 * Keeps the SIP call flow running as a foreground service. It turns call-state callbacks from the
 * SIP stack into local actions: stopping ringback or ringing, tracking call duration, opening the
 * in-call screen, auto-toggling hold, declining a session beyond two, and sending pending accept
 * or voicemail requests. It also runs ring timeouts for incoming push calls on a shared Timer,
 * ties audio focus to the hold state, keeps a draggable overlay bubble and refreshes the
 * ongoing-call notification. All of these read and write the CallRegistry singleton. onCreate
 * builds the collaborators before the listener is registered. Every state change ends in
 * refreshCallState, which updates the audio route and then broadcasts.
 */
package com.belrorix.voxox.sip;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.media.AudioAttributesCompat;

import app.util2.AppLog;
import app.util2.MixpanelTracker;
import app.util2.PhoneNumberHelper;
import app.util2.RingerController;

import com.digi.omni.R;
import com.belrorix.voxox.internal.NotificationsGenerator;
import com.belrorix.voxox.internal.CallData;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.datatypes.DisplayNameInfo;
import com.belrorix.voxox.internal.datatypes.PhoneNumber;
import com.belrorix.voxox.internal.mediamanager.AudioPlayerSession;
import com.belrorix.voxox.internal.mediamanager.MediaFocusController;
import com.belrorix.voxox.internal.mediamanager.MediaManager;
import com.belrorix.voxox.receivers.ConnectivityReceiver;
import com.belrorix.voxox.ui.calls.CallCardAvatarCache;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.pjsip_inv_state;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Also registered as a connectivity listener, so that a reconnect to Wi-Fi or mobile data can
 * re-invite the connected call.
 */
public class SipService extends BackgroundService implements ConnectivityReceiver.ConnectivityListener {
    /**
     * Created once in onCreate and shared with the account manager and the command handler;
     * notifyDisconnected also reports synthetic states through it.
     */
    private CallNotifier callNotifier;
    private SipAccountManager callController;

    /**
     * Elapsed time view in bubble
     */
    private Chronometer elapsedTimeView;

    /**
     * Status text view in bubble
     */
    private TextView statusTextView;

    private RingerController tonePlayer;
    /**
     * Shared with the account manager and the command handler; refreshCallState asks it to
     * recompute the audio route before each broadcast.
     */
    private MediaManager audioRouter;
    /**
     * Audio focus controller
     */
    private MediaFocusController audioSession;
    /**
     * Singleton registry of call entries that every lookup here goes through; onDestroy resets it,
     * so state does not outlive the service.
     */
    private final CallRegistry callManager = CallRegistry.INSTANCE;
    private final CallStateListener callStateListener = new CallStateListener() {
        // Each state change first copies the stack's current sessions into the registry, so the
        // findByCallId lookup below sees the new state; handleCallUpdate then runs even when no
        // entry matches.
        @Override
        public void onCallStateChanged(int callId, String httpListenerId, pjsip_inv_state callState, long start, boolean isIncoming, boolean onHold) {
            super.onCallStateChanged(callId, httpListenerId, callState, start, isIncoming, onHold);

            updateCallsList(getCalls());

            /// Stop ring back or ringing
            SipCall call = callManager.findByCallId(callId);
            if (call != null) {
                SipCallSession sipCallSession = call.getSipCallInfo();
                if (sipCallSession != null) {
                    ///@formatter:off
                    switch (callState.swigValue()) {
                        // On the answer, an outgoing call stops its ringback tone and an incoming
                        // call stops the local ringer.
                        case 5: // PJSIP_INV_STATE_CONFIRMED
                            if (sipCallSession.isOutgoing()) {
                                SipCommands.stopRingBack(SipService.this);
                            } else {
                                tonePlayer.stopRinging();
                            }
                            break;
                        case 6: // PJSIP_INV_STATE_DISCONNECTED
                            if (sipCallSession.isOutgoing()) {
                                SipCommands.stopRingBack(SipService.this);
                            } else {
                                tonePlayer.stopRinging();
                            }
                            // Duration is whole seconds since start, truncated, and stays 0 when
                            // start is 0 or negative; for example, start 10,999 ms before now
                            // gives 10.
                            int duration = 0;
                            if (start > 0) {
                                long now = System.currentTimeMillis();
                                duration = (int) TimeUnit.MILLISECONDS.toSeconds(now - start);
                            }
                            // This completed-call path passes true; the aborted path in
                            // onCallRemoved passes false with a zero duration.
                            MixpanelTracker.getInstance().trackVoiceCall(duration, 0f, true);
                            break;
                    }
                    ///@formatter:on

                    switch (callState.swigValue()) {
                        case 1: // PJSIP_INV_STATE_CALLING
                        case 3: // PJSIP_INV_STATE_EARLY
                        case 4: // PJSIP_INV_STATE_CONNECTING
                        case 5: // PJSIP_INV_STATE_CONFIRMED
                            SipCallsStateMachine.INSTANCE.openInCall(SipService.this);
                            break;
                    }
                }
            }

            handleCallUpdate(callId);
        }

        // Refreshes the registry from the stack and then runs the shared update path, with no tone
        // or tracking work.
        @Override
        public void onInviteStateChanged(int callId, pjsip_inv_state callState) {
            super.onInviteStateChanged(callId, callState);

            updateCallsList(getCalls());
            handleCallUpdate(callId);
        }

        // The local callId takes precedence; the remote id is used only when callId is negative,
        // and when both are negative no entry is found and only handleCallUpdate runs.
        @Override
        public void onCallRemoved(int callId, int remoteCallId, String httpListenerId) {
            super.onCallRemoved(callId, remoteCallId, httpListenerId);

            SipCall call = null;
            if (callId > -1) {
                call = callManager.findByCallId(callId);
            } else if (remoteCallId > -1) {
                call = callManager.findByRemoteId(remoteCallId);
            }

            /// Stop ring forcibly if call aborted
            if (call != null && call.getSipCallInfo().isIdle()) {
                tonePlayer.stopRinging();

                /// Track the call with zero duration
                MixpanelTracker.getInstance().trackVoiceCall(0, 0f, false);
            }
            // callId may be -1 here when the entry was found by its remote id; handleCallUpdate
            // still refreshes and broadcasts.
            handleCallUpdate(callId);
        }
    };
    private WindowManager windowManager;
    /**
     * bubbleShown and bubbleView change only in the synchronized showBubble and hideBubble, so a
     * show and a hide cannot interleave.
     */
    private boolean bubbleShown;
    private View bubbleView;

    /**
     * Created lazily by scheduleRingTimeout and shared by every pending ring timeout;
     * cancelRingTimer nulls it because a cancelled java.util.Timer cannot schedule again.
     */
    private Timer ringTimer;
    private SipWorkerThread workerThread;
    /**
     * Decodes start intents; in-call bubble intents are handled at once, and all others run later
     * through postToWorker.
     */
    private SipServiceCommandHandler intentDispatcher;

    private void interruptWorker() {
        if (workerThread != null) {
            workerThread.interrupt();
        }
    }

    /**
     * Stops ringing if the incoming call was declined, terminated or is still in progress
     *
     * @param call call instance
     */
    private void stopRingingFor(SipCall call) {
        // A null call is ignored, and outgoing sessions never stop the ringer here, whatever their
        // state.
        if (call != null) {
            SipCallSession sipCallSession = call.getSipCallInfo();
            if (sipCallSession.isIncoming() && (sipCallSession.isDeclined() || sipCallSession.isRequestTerminated() || sipCallSession.isInProgress())) {
                tonePlayer.stopRinging();
            }
        }
    }

    private class SipWorkerThread extends Thread {

    }

    /**
     * Runs on the Timer's background thread. It keeps only the listener id, so handleStopRing
     * looks the call up again when the timeout fires and copes with an entry that has already
     * gone.
     */
    private final class RingTimerTask extends TimerTask {
        private final String httpListenerId;

        RingTimerTask(String httpListenerId) {
            this.httpListenerId = httpListenerId;
        }

        @Override
        public void run() {
            /// Handle the ring timeout as a stop ring event
            handleStopRing(httpListenerId);
        }
    }

    /**
     * Synthesizes a DISCONNECTED notification with an empty listener id, zero start and no
     * incoming or hold flags; it is used when the stack no longer knows the call.
     */
    private void notifyDisconnected(int callId) {
        int state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.swigValue();
        callNotifier.notifyCallState(callId, "", state, 0, false, false);
    }

    /**
     * Kept as one field so that every focus request registers the same listener instance.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = (int focusChange) -> {
        onAudioFocusChange(focusChange);
    };

    /**
     * Widget bubble-related stuff
     */
    private synchronized void hideBubble() {
        // Idempotent: the flag is cleared first, and the view is removed only if one was added, so
        // repeated calls do nothing.
        if (bubbleShown) {
            bubbleShown = false;
            if (bubbleView != null) {
                windowManager.removeView(bubbleView);
                bubbleView = null;
            }
        }
    }

    /**
     * Acts only on the preferred entry and only while it is connected. Focus gain acts only if the
     * call is on hold, and focus loss only if it is not. The audio status is set before
     * toggleCallHold, which re-reads the stack's hold state into the registry and resets a lost
     * status to GAIN once the call is off hold.
     */
    private void handleFocusChange(SipCall.AudioStatus audioStatus) {
        SipCall call = callManager.getPreferredEntry();
        if (call != null) {
            SipCallSession sipCallSession = call.getSipCallInfo();

            if (sipCallSession.isConnected()) {
                /// Toggle hold to follow the audio focus state
                if (SipCall.AudioStatus.GAIN == audioStatus) {
                    if (sipCallSession.isOnHold()) {
                        call.setAudioStatus(SipCall.AudioStatus.GAIN);
                        toggleCallHold(sipCallSession.getCallId());
                    }
                } else {
                    if (!sipCallSession.isOnHold()) {
                        call.setAudioStatus(SipCall.AudioStatus.LOST);
                        toggleCallHold(sipCallSession.getCallId());
                    }
                }
            }
        }
    }

    private void updateCallsList(SipCallSession[] list) {
        // An empty array changes nothing; the notification is rebuilt once for each non-null
        // session, from the registry's preferred entry.
        for (SipCallSession sipCallSession : list) {
            if (sipCallSession == null) {
                continue;
            }

            AppLog.debug("SipService", "updateCallsList(): callId = " + sipCallSession.getCallId() + ", httpListenerId = " + sipCallSession.getHttpListenerId() +
                    ", remote contact = " + sipCallSession.getRemoteContact() +
                    ", state: " + sipCallSession.getCallState()
            );

            callManager.setSipSession(sipCallSession);

            updateForegroundNotification();
        }
    }

    private void updateBubbleStatus(SipCall call) {
        // Does nothing while the bubble is hidden, because the two views exist only after
        // showBubble inflates them.
        if (!bubbleShown || call == null) {
            return;
        }

        SipCallSession sipCallSession = call.getSipCallInfo();

        // A connected call shows a running chronometer based on the session start time in place of
        // the status text.
        if (sipCallSession.isConnected()) {
            long base = sipCallSession.getStartTime();
            elapsedTimeView.setBase(base);
            elapsedTimeView.start();
            elapsedTimeView.setVisibility(View.VISIBLE);
            statusTextView.setVisibility(View.GONE);
        } else if (sipCallSession.isActive()) {
            elapsedTimeView.setVisibility(View.GONE);
            statusTextView.setVisibility(View.VISIBLE);
            // Incoming is checked before in-progress, so a ringing incoming call reads as
            // incoming; other active states keep whatever text was set before.
            if (sipCallSession.isIncoming()) {
                statusTextView.setText(R.string.info_call_state_incoming);
            } else if (sipCallSession.isInProgress()) {
                statusTextView.setText(R.string.info_call_state_ringing);
            }
        }
    }

    private void releaseAudio() {
        if (audioSession != null) {
            audioSession.abandon();
        }
    }

    private int adjustRingDuration(String dialogId) {
        // The dialog id is parsed as milliseconds: empty or null gives 12000, text that is not a
        // number gives 12000, and values under 5000 are raised; for example, "3000" and "-1" both
        // give 5000, and "20000" stays 20000.
        int duration = 12000;

        AppLog.debug("SipService", "adjustRingDuration() : ring duration = " + dialogId);

        try {
            if (!TextUtils.isEmpty(dialogId)) {
                duration = Integer.parseInt(dialogId);
                if (duration < 5000) {
                    duration = 5000;
                }
            } else {
                AppLog.warn("SipService", "adjustRingDuration() : ring time duration set to = " + 12000);
            }
        } catch (NumberFormatException e) {
            AppLog.warn("SipService", "adjustRingDuration() : NumberFormatException! ring time duration set to = " + 12000);
        }

        return duration;
    }

    private void cleanIncomingCallResources(SipCall call) {
        // Runs for a null call as well: the ring timer is still cancelled and the service stops
        // once the registry is empty.
        AppLog.debug("SipService", "cleanIncomingCallResources() : called");

        if (call != null) {
            SipCallSession sessionInfo = call.getSipCallInfo();
            AppLog.debug("SipService", "cleanIncomingCallResources() : callId = " + sessionInfo.getCallId() + ", httpListenerId = " + call.getHttpListenerId());

            stopRingingFor(call);
        }

        // Cancels the whole timer, which drops the pending timeouts of every other ringing call
        // too.
        cancelRingTimer();
        if (!callManager.hasAnyCall()) {
            stopSelf();
        }
    }

    private void cancelRingTimer() {
        // purge drops cancelled tasks from the queue; nulling the field forces scheduleRingTimeout
        // to create a new Timer.
        if (ringTimer != null) {
            ringTimer.cancel();
            ringTimer.purge();
            ringTimer = null;
        }
    }

    /**
     * Manage bubble view movement around screen
     */
    private final class BubbleTouchListener implements View.OnTouchListener {
        /**
         * Shared with the window, so changing x and y here and calling updateViewLayout moves the
         * bubble.
         */
        final WindowManager.LayoutParams btParams;
        long downTime = 0;
        long upTime = 0;
        private int startX;
        private int startY;
        private float touchDownRawX;
        private float touchDownRawY;

        BubbleTouchListener(WindowManager.LayoutParams btParams) {
            this.btParams = btParams;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Drags follow raw screen coordinates relative to the touch-down point; for example, a
            // down at (200,300) with the bubble at (0,100), then a move to (250,320), puts the
            // bubble at (50,120).
            int action = event.getAction();

            /// Handle touch event
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downTime = System.currentTimeMillis();
                    startX = btParams.x;
                    startY = btParams.y;
                    touchDownRawX = event.getRawX();
                    touchDownRawY = event.getRawY();
                    return true;
                case MotionEvent.ACTION_UP:
                    int distanceX = (int) (event.getRawX() - touchDownRawX);
                    int distanceY = (int) (event.getRawY() - touchDownRawY);

                    // A tap is a release within 10 px on both axes. Only a tap shorter than 300
                    // ms, while any call exists, opens the in-call screen; performClick runs for
                    // every short-distance release.
                    if (Math.abs(distanceX) < 10 && Math.abs(distanceY) < 10) {
                        upTime = System.currentTimeMillis();
                        if ((upTime - downTime < 300) && callManager.hasAnyCall()) {
                            SipCallsStateMachine.INSTANCE.openInCall(SipService.this);
                        }
                        v.performClick();
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    /// Move incall bubble
                    if (bubbleView != null) {
                        btParams.x = startX + (int) (event.getRawX() - touchDownRawX);
                        btParams.y = startY + (int) (event.getRawY() - touchDownRawY);
                        windowManager.updateViewLayout(bubbleView, btParams);
                    }
                    return true;
            }
            // Other actions such as CANCEL are left unconsumed.
            return false;
        }
    }

    private CallSession findCall(int callId) {
        // Returns null when no account exists; toggleCallHold treats that the same as an unknown
        // call.
        AccountSession account = callController.getAccount();
        return account == null ? null : account.getCall(callId);
    }

    private SipCallSession[] getCalls() {
        // Never returns null: a missing controller, a missing account or a null list all give an
        // empty array, so callers can loop without checks.
        SipCallSession[] freshCalls = null;

        if (callController != null) {
            AccountSession account = callController.getAccount();
            if (account != null) {
                freshCalls = account.getCallSessions();
            }
        }

        if (freshCalls == null) {
            freshCalls = new SipCallSession[0];
        }

        return freshCalls;
    }

    /**
     * Handles a call update and broadcasts the new call state
     */
    private void handleCallUpdate(int callId) {
        // Unless callId is a pending outbound call, a lone confirmed session gets a hold-toggle
        // command through SipCommands.
        if (!callManager.isPendingOutbound(callId)) {
            SipCallSession firstConfirmed = null;
            SipCall firstConfirmedEntry = callManager.findConfirmedEntry();
            if (firstConfirmedEntry != null) {
                firstConfirmed = firstConfirmedEntry.getSipCallInfo();
            }

            if (firstConfirmed != null && callManager.countSessions() == 1) {
                SipCommands.toggleCallHold(SipService.this, firstConfirmed.getCallId());
            }
        }


        // Stops the service once no call is left; refreshCallState below still broadcasts the
        // final state.
        if (!callManager.hasAnyCall()) {
            stopSelf();
        } else if (callManager.countSessions() > 2) {
            SipCallSession lastSession = callManager.getLastSession();

            if (lastSession != null) {
                SipCommands.sendUserDeclineCall(SipService.this, lastSession.getHttpListenerId());
            }
        } else {
            SipCall call = callManager.findByCallId(callId);

            if (call != null) {
                SipCallSession sipCallSession = call.getSipCallInfo();

                if (sipCallSession != null) {
                    /// If the call has been accepted by the client send ACCEPT_CALL request to the Server
                    if (sipCallSession.isConnected()) {
                        // Pending user choices are sent to the server only after the call is
                        // connected; an empty listener id skips the request.
                        SipCall.PendingAction pendingAction = call.getPendingAction();
                        if (SipCall.PendingAction.ACCEPT_CALL_PENDING == pendingAction) {
                            AppLog.debug("SipService", "We have a CONFIRMED Call that the user has accepted, so go ahead and send ACCEPT_CALL to the Server.");
                            String httpListenerId = call.getHttpListenerId();
                            if (!TextUtils.isEmpty(httpListenerId)) {
                                SipCommands.sendAcceptConnectCall(this, httpListenerId);
                            }
                        } else if (SipCall.PendingAction.SEND_TO_VM_PENDING == pendingAction) {
                            AppLog.debug("SipService", "We have a CONFIRMED Call that the user has asked to eavesdrop to, so go ahead and send SEND_TO_VM to the Server.");
                            String httpListenerId = call.getHttpListenerId();
                            if (!TextUtils.isEmpty(httpListenerId)) {
                                SipCommands.sendToVmConnectCall(this, httpListenerId);
                            }
                        }
                    }
                }
            }
        }

        // Runs on every path, so each callback ends with an audio-route update and a broadcast for
        // this callId.
        refreshCallState(callId);
    }

    private void onAudioFocusChange(int focusChange) {
        // Every gain variant counts as gain; a duck-able transient loss is ignored, so the call
        // keeps going.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                handleFocusChange(SipCall.AudioStatus.GAIN);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                handleFocusChange(SipCall.AudioStatus.LOST);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
        }
    }

    /**
     * Stops every pending ring timeout and the ringer without changing any registry entry.
     */
    void silence() {
        cancelRingTimer();
        tonePlayer.stopRinging();
    }

    void onCancelRing(String httpListenerId) {
        // The entry is removed before cleanup, so hasAnyCall in cleanIncomingCallResources already
        // excludes it.
        SipCall call = callManager.dropEntry(httpListenerId);
        cleanIncomingCallResources(call);
        refreshCallState(-1);
    }

    /**
     * Reached from RingTimerTask on the Timer thread. An incoming call still in progress with no
     * pending user action gets its session replaced by a synthetic incoming one in state 6, the
     * value the call-state listener labels DISCONNECTED, and that state is broadcast. A call with
     * a pending accept or voicemail request is left alone, and cleanup runs in every case.
     */
    void handleStopRing(String httpListenerId) {
        AppLog.debug("SipService", "onStopRingEvent : httpListenerId = " + httpListenerId);

        SipCall call = callManager.findByListenerId(httpListenerId);
        if (call != null) {
            SipCallSession sessionInformation = call.getSipCallInfo();
            AppLog.debug("SipService", "onStopRingEvent : callId = " + sessionInformation.getCallId() + ", httpListenerId = " + httpListenerId +
                    ", call state = " + sessionInformation.getCallState() + ", apiRequest = " + call.getPendingAction());

            /// Incoming call still in progress with no pending user action
            if (sessionInformation.isInProgress() && sessionInformation.isIncoming() && (SipCall.PendingAction.NONE == call.getPendingAction())) {
                AppLog.debug("SipService", "onStopRingEvent : generate DISCONNECTED state to hangup the call");

                /// Send manual disconnected state
                SipCallSession sipCallSession = SipCallSession.createIncomingSession(
                        sessionInformation.getCallId(), httpListenerId,
                        sessionInformation.getRemoteContact(), call.getCallerExt(),
                        6);

                callManager.setSipSession(sipCallSession);
                refreshCallState(sessionInformation.getCallId());
            }
        }

        cleanIncomingCallResources(call);
    }

    @Override
    public void onNetworkState(ConnectivityReceiver.NetworkType networkType) {
    }

    @Override
    public void onNetworkStateChanged(ConnectivityReceiver.NetworkType networkType) {
        ///@formatter:off
        /// Send re-invite for a connected call when the network connects
        switch (networkType) {
            // Only these two connected types act, and only for a connected preferred call; any
            // other network type is ignored.
            case CONNECTED_WIFI:
            case CONNECTED_MOBILE:
                SipCall call = callManager.getPreferredEntry();
                if (call != null) {
                    SipCallSession sipCallSession = call.getSipCallInfo();
                    if (sipCallSession != null && sipCallSession.isConnected()) {
                        AppLog.debug("SipService", "onNetworkStateChanged() : callId = " + sipCallSession.getCallId() + ", httpListenerId = " + sipCallSession.getHttpListenerId() +
                                ", " + networkType + " event received. send re-invite");

                        SipCommands.sendReinviteCall(SipService.this, sipCallSession.getCallId());
                    }
                }
                break;
        }
        ///@formatter:on
    }

    /**
     * Request Android AudioManager focus once (before any) incoming / outgoing call
     *
     * @return true if focus gained, false otherwise
     */
    boolean requestAudioFocus() {
        // Asks for transient gain with voice-communication and speech attributes only when focus
        // is not already held, so an already-held focus returns true without a new request. Later
        // focus changes reach onAudioFocusChange through audioFocusListener.
        if (!audioSession.hasFocus()) {
            AudioAttributesCompat.Builder attributesBuilder = new AudioAttributesCompat.Builder();
            attributesBuilder.setUsage(AudioAttributesCompat.USAGE_VOICE_COMMUNICATION);
            attributesBuilder.setContentType(AudioAttributesCompat.CONTENT_TYPE_SPEECH);

            AudioAttributesCompat aac = attributesBuilder.build();
            AudioPlayerSession.AudioFocusConfigBuilder focusConfigBuilder = new AudioPlayerSession.AudioFocusConfigBuilder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            focusConfigBuilder.setAudioAttributes(aac);
            focusConfigBuilder.setListener(audioFocusListener);
            AudioPlayerSession audioPlayerSession = focusConfigBuilder.build();

            audioSession.requestFocus(audioPlayerSession);
        }
        return audioSession.hasFocus();
    }

    void stopRingingByPush(String httpListenerId) {
        // Uses the same rule as stopRingingFor: only an incoming session that is declined,
        // terminated or still in progress stops the ringer.
        stopRingingFor(callManager.findByListenerId(httpListenerId));
    }


    /**
     * Schedules the ring timeout for the given call
     *
     * @param entry call entry object
     */
    void scheduleRingTimeout(SipCall entry) {
        // Each call adds its own task to the one shared timer, so several timeouts can be pending,
        // and cancelRingTimer drops them all.
        if (ringTimer == null) {
            ringTimer = new Timer("Push-call ring timer");
        }

        /// Wait for given amount of time ... then stop the call
        long timeout = adjustRingDuration(entry.getDialogId());
        ringTimer.schedule(new RingTimerTask(entry.getHttpListenerId()), timeout);
    }

    synchronized void updateRingtone() {
        // When another call is already connected, the new call gets the call-waiting tone rather
        // than the ringer-mode tone.
        if (callManager.hasConnected()) {
            tonePlayer.playCallWaiting();
        } else {
            tonePlayer.playRingerModeTone();
        }
    }

    /**
     * Same effect as stopRingingByPush, but synchronized on the service.
     */
    synchronized void onPushCancel(String httpListenerId) {
        stopRingingFor(callManager.findByListenerId(httpListenerId));
    }

    void setBubbleVisible(boolean visible) {
        // Showing requires a connected call here; showBubble also requires overlay permission and
        // any call in the registry.
        if (visible) {
            if (callManager.hasConnected()) {
                showBubble();
            }
        } else {
            hideBubble();
        }
    }

    /**
     * Updates the audio route and broadcasts the call state
     */
    void refreshCallState(int callId) {
        /// Update audio route
        audioRouter.updateAudioRoute();

        /// Broadcast event
        callManager.broadcastState(this, callId);
    }

    /**
     * Adds a non-focusable application overlay at the top-left, offset 100 px down.
     * TYPE_APPLICATION_OVERLAY needs API 26, hence the annotation. The flag is set before the view
     * is added, and updateBubbleStatus fills the views once they are found.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private synchronized void showBubble() {
        if (!bubbleShown) {
            if (SipCallsStateMachine.INSTANCE.canDrawOverlay(this) && callManager.hasAnyCall()) {
                bubbleShown = true;

                bubbleView = View.inflate(this, R.layout.widget_incall_bubble, null);

                /// Creating LayoutParams for the bubble
                WindowManager.LayoutParams btParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

                btParams.gravity = Gravity.START | Gravity.TOP;
                btParams.x = 0;
                btParams.y = 100;

                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                if (windowManager != null) {
                    windowManager.addView(bubbleView, btParams);

                    bubbleView.findViewById(R.id.SipService_incall_bubble_root_container).setOnTouchListener(new BubbleTouchListener(btParams));
                    elapsedTimeView = bubbleView.findViewById(R.id.SipService_incall_bubble_elapsed_time);
                    statusTextView = bubbleView.findViewById(R.id.SipService_incall_bubble_status_text);

                    updateBubbleStatus(callManager.getPreferredEntry());
                }
            }
        }
    }

    /**
     * Goes to the foreground first with a nameless call notification. Focus, notifier and router
     * are built before the account manager and command handler that take them, and the state
     * listener is registered last, so callbacks find tonePlayer and the registry ready.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        startForeground(2, ((new NotificationsGenerator()).buildOngoingCallNotification(this, null)));

        audioSession = new MediaFocusController(this);
        callNotifier = new CallNotifier(this);
        audioRouter = new MediaManager(this);
        callController = new SipAccountManager(this, audioRouter, callNotifier);
        intentDispatcher = new SipServiceCommandHandler(this, callController, audioRouter, callNotifier);

        tonePlayer = new RingerController();

        /// Listen Call States
        callStateListener.register(this);

        ConnectivityReceiver.INSTANCE.addListener(this);
    }

    /**
     * Tears down in this order: the registry, audio focus, the connectivity listener, ring
     * timeouts, the SIP stack, the state listener, the ringer and the router, then the bubble and
     * the worker. stopForeground(true) also removes the notification.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        callManager.reset();
        releaseAudio();
        ConnectivityReceiver.INSTANCE.removeListener(this);
        cancelRingTimer();

        callController.stopStack();
        callStateListener.unregister(this);
        tonePlayer.release();
        audioRouter.cleanup();

        hideBubble();
        interruptWorker();

        stopForeground(true);
    }

    /**
     * A null intent is ignored. Bubble intents are handled on the calling thread and the rest are
     * queued to the worker; START_NOT_STICKY means the system does not recreate the service after
     * killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null && !intentDispatcher.tryHandleIncallBubble(intent)) {
            postToWorker(new Runnable() {
                             @Override
                             public void run() {
                                 intentDispatcher.dispatch(intent);
                             }
                         }
            );
        }
        return START_NOT_STICKY;
    }

    /**
     * Hangs up every stack call unless the removed task was started with the in-call action. Each
     * hang-up has its own try/catch, so one failure does not stop the rest.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        AppLog.warn("SipService", "onTaskRemoved() : rootIntent = " + rootIntent.getAction());

        /// Hangup all active calls when application task removed
        if (!"com.digi.omni.phone.action.INCALL".equals(rootIntent.getAction())) {
            if (callController != null) {
                AccountSession sipRemoteUser = callController.getAccount();

                if (sipRemoteUser != null) {
                    for (int callId : sipRemoteUser.getCallIds()) {
                        try {
                            CallSession pendingCall = sipRemoteUser.getCall(callId);

                            if (pendingCall != null) {
                                AppLog.debug("SipService", "onTaskRemoved() : httpListenerId = " + pendingCall.getHttpListenerId() + ", callId = " + pendingCall.getId() + " hangup!");
                                pendingCall.hangUpCall();
                            }
                        } catch (Exception e) {
                            AppLog.errorWithException("SipService", "onTaskRemoved() : Error while hanging up call", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Synchronized on the service, like the ringtone and bubble methods.
     */
    synchronized AudDevManager getAudDevManager() {
        return callController.getEndpoint().audDevManager();
    }

    CallNotifier getCallNotifier() {
        return callNotifier;
    }

    /**
     * Resolution order: the default unknown name, then a conference name built from registry
     * contacts, then unknown caller id for an empty number, then, only with contacts permission
     * and digits left after stripping, the stored best number or the formatted digits. An empty
     * result falls back to the unknown name. The notification reuses id 2 from onCreate and is
     * reposted only while the call is active.
     */
    void updateForegroundNotification() {
        SipCall entry = callManager.getPreferredEntry();
        String displayName = getString(R.string.contact_unknown_name);
        if (entry != null) {
            if (entry.isConference()) {
                ArrayList<DisplayNameInfo> contacts = new ArrayList<>();
                callManager.collectContacts(contacts);
                displayName = CallCardAvatarCache.buildDisplayName(contacts, this);
            } else {
                String phoneNumber = entry.getPhoneNumber();
                if (TextUtils.isEmpty(phoneNumber)) {
                    displayName = getString(R.string.unknown_caller_id);
                } else if (EasyPermissions.hasPermissions(VoxoxApp.getInstance(), Manifest.permission.READ_CONTACTS)) {
                    String numberOnly = PhoneNumberHelper.stripToPlusAndDigits(phoneNumber);
                    if (!TextUtils.isEmpty(numberOnly)) {
                        PhoneNumber num = CallData.INSTANCE.findPhoneNumber(phoneNumber);
                        if (num != null) {
                            displayName = num.getBestNumber();
                        } else {
                            displayName = PhoneNumberHelper.formatForDisplay(numberOnly);
                        }

                        if (TextUtils.isEmpty(displayName)) {
                            displayName = getString(R.string.contact_unknown_name);
                        }
                    }
                }
            }

            if (entry.getSipCallInfo().isActive()) {
                startForeground(2, (new NotificationsGenerator()).buildOngoingCallNotification(this, displayName));
            }
        }
    }

    boolean startIncomingCall(SipCall call) {
        // Returns false and does nothing else when audio focus is refused. Otherwise it broadcasts
        // under the session's dummy id, picks the tone, arms the timeout and opens the in-call
        // screen, in that order.
        boolean result = false;
        if (requestAudioFocus()) {
            SipCallSession pending = call.getSipCallInfo();
            refreshCallState(pending.getDummyId());
            updateRingtone();
            scheduleRingTimeout(call);
            SipCallsStateMachine.INSTANCE.openInCall(this);
            result = true;
        }
        return result;
    }

    void toggleCallHold(int callId) {
        // An id the stack no longer knows is reported as disconnected.
        CallSession call = findCall(callId);
        if (call == null) {
            notifyDisconnected(callId);
            return;
        }

        try {
            // Refreshes the call from the stack and copies its hold flag into the registry; a call
            // that ends up off hold with lost audio is reset to GAIN. Exceptions are logged and
            // swallowed.
            call.refreshState();
            if (call.isOnHold()) {
                AppLog.debug("SipService", "handleToggleCallHold() : place call on hold");
                callManager.setCallHold(callId, true);
            } else {
                AppLog.debug("SipService", "handleToggleCallHold() : take call off hold");
                callManager.setCallHold(callId, false);
            }

            if (!call.isOnHold()) {
                SipCall sipCall = callManager.findByCallId(callId);
                if (sipCall != null && sipCall.isAudioLost()) {
                    sipCall.setAudioStatus(SipCall.AudioStatus.GAIN);
                }
            }
        } catch (Exception e) {
            AppLog.error("SipService", "handleToggleCallHold() : Error while toggling hold. callId = " + callId);
        }
    }

    void ignoreIncomingPushCall(String httpListenerId) {
        AppLog.debug("SipService", "ignoreIncomingPushCall() : httpListenerId = " + httpListenerId);
        // Unlike onCancelRing, which drops the entry, this goes through
        // markNotAnsweredByListenerId, then cleans up and broadcasts with -1.
        SipCall call = callManager.markNotAnsweredByListenerId(httpListenerId);
        cleanIncomingCallResources(call);
        refreshCallState(-1);
    }
}
