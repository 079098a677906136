/*
 * Holds the client-side state of one SIP call: its direction, the stack's call id or a temporary
 * dummy id, an integer call state, a SIP status code and text, media status, mute, recording and
 * an ended flag. Two package-private factories build incoming and outgoing sessions with a
 * starting status. After that, code in the sip package updates the session through setters and
 * readers query it through predicates. Those predicates sort the integer callState into
 * overlapping groups such as active, in progress, connected and idle.
 */
package com.belrorix.voxox.sip;

import android.os.SystemClock;
import android.text.TextUtils;

public final class SipCallSession {

    /**
     * Incoming call
     */
    private boolean incoming;

    /**
     * call id as provided by sip stack.
     */
    private int callId = -1;

    /**
     * A temporary id which may be used to identify the call until a real
     * callId is obtained from sip stack.
     */
    private int dummyId = -1;

    /**
     * current call state
     */
    private int callState = -1;

    /**
     * Starts as an empty string rather than null, so getRemoteName and hasRemoteContact see ""
     * until a name is set.
     */
    private String displayName = "";

    /**
     * stores the timestamp at which a call has been initiated
     */
    private long startTime;

    /**
     * Only two values are named: 0 makes isPendingAnswer possible and 2 makes isOnHold true; any
     * other value makes both false.
     */
    private int mediaStatus = 0;

    private boolean muted;

    private String httpListenerId;

    private boolean ended;

    /**
     * Defaults to 0, which matches neither 487 (isRequestTerminated) nor 603 (isDeclined).
     */
    private int statusCode;

    private String statusText;

    private String remoteContact;

    private boolean recording;

    private static final int MEDIA_STATUS_NONE = 0;

    private static final int MEDIA_STATUS_LOCAL_HOLD = 2;

    /**
     * Builds an incoming session. Initial state 3, the state isRinging tests, gives SIP status 180
     * Ringing and starts the clock. Any other state gives 487 Not Answered and leaves startTime at
     * 0, so isRequestTerminated reports true.
     */
    static SipCallSession createIncomingSession(final int callId, final String httpListenerId, final String remoteUri, final String displayName, final int initialCallState) {
        final SipCallSession result = new SipCallSession();
        result.setIncoming(true);
        result.reset(0);

        if (3 == initialCallState) {

            result.setStatusText("Ringing");
            result.setStatusCode(180);
            result.setStartTime(SystemClock.elapsedRealtime());

        } else {

            result.setStatusText("Not Answered");
            result.setStatusCode(487);

        }

        result.setCallState(initialCallState);

        result.setCallId(callId);
        // An incoming call already has the stack's id, so the dummy id is given the same value.
        result.setDummyId(callId);
        result.setHttpListenerId(httpListenerId);
        // Replaces every occurrence of "pushcall" with "sip:", e.g. "pushcall1234@host" becomes
        // "sip:1234@host"; a null remoteUri throws NullPointerException.
        result.setRemoteContact(remoteUri.replace("pushcall", "sip:"));
        result.setDisplayName(displayName);

        return result;
    }

    /**
     * Builds an outgoing session in state 3 with status 100 Trying. callId stays -1 until
     * setCallId stores the stack's id, so until then only dummyId tells sessions apart.
     */
    static SipCallSession createOutgoingSession(final int dummyId, final String remoteUri, final String displayName) {
        final SipCallSession result = new SipCallSession();
        result.setIncoming(false);
        result.reset(0);
        result.setStatusText("Trying");
        result.setStatusCode(100);
        // elapsedRealtime is milliseconds since boot and is unaffected by wall-clock changes.
        result.setStartTime(SystemClock.elapsedRealtime());
        result.setCallState(3);
        result.setDummyId(dummyId);
        result.setRemoteContact(remoteUri);
        result.setDisplayName(displayName);
        return result;
    }

    void reset(final int callStatus) {

    }

    public boolean isPendingAnswer() {
        // Active covers states 1 to 5 and in-progress covers 1 to 4, so this is true only in state
        // 5 with media status 0, e.g. state 5 and mediaStatus 2 gives false.
        return MEDIA_STATUS_NONE == mediaStatus && isActive() && !isInProgress();
    }

    public boolean isRequestTerminated() {
        return 487 == statusCode;
    }

    public void setCallId(final int callId) {
        this.callId = callId;
    }

    void setCallState(final int callState) {
        this.callState = callState;
    }

    void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    void setStartTime(final long startTime) {
        this.startTime = startTime;
    }

    void setDummyId(final int dummyId){
        this.dummyId = dummyId;
    }

    public void setHttpListenerId(final String httpListenerId) {
        this.httpListenerId = httpListenerId;
    }

    void setIncoming(final boolean incoming) {
        this.incoming = incoming;
    }

    void markEnded() {
        ended = true;
    }

    void setRecording(final boolean recording) {
        this.recording = recording;
    }

    void setStatusCode(final int statusCode) {
        this.statusCode = statusCode;
    }

    void setStatusText(final String statusText) {
        this.statusText = statusText;
    }

    void setMediaStatus(final int mediaStatus) {
        this.mediaStatus = mediaStatus;
    }

    void setMuted(final boolean muted) {
        this.muted = muted;
    }

    void setRemoteContact(final String remoteContact) {
        this.remoteContact = remoteContact;
    }

    void startRecording() {
        recording = true;
    }

    void stopRecording() {
        recording = false;
    }

    public int getCallId() {
        return callId;
    }

    public int getCallState() {
        return callState;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean equals(final Object o) {
        boolean result;

        if (o == this) {
            result = true;
        } else if (!(o instanceof SipCallSession)) {
            result = false;
        } else {
            // Only callId is compared, so two outgoing sessions that both still hold callId -1
            // count as equal.
            result = ((SipCallSession)o).getCallId() == callId;
        }

        return result;
    }

    public long getStartTime() {
        return startTime;
    }

    int getDummyId() {
        return dummyId;
    }

    /**
     * For incoming calls this returns the display name if the call info has one,
     * otherwise the caller extension from the URI. Outgoing calls get an empty string.
     *
     * @return remote name string
     */
    public String getRemoteName() {
        String result;
        // Display name first, then the extension parsed from the remote contact when the name is
        // null or empty.
        if (isIncoming()) {
            result = getDisplayName();

            if (TextUtils.isEmpty(result)) {
                result = SipUriParser.extractExtension(getRemoteContact());
            }
        } else {
            result = "";
        }
        return result;
    }

    public String getHttpListenerId() {
        return httpListenerId;
    }

    public String getStatusText() {
        return statusText;
    }

    int getMediaStatus() {
        return mediaStatus;
    }

    public String getRemoteContact() {
        return remoteContact;
    }

    public boolean isActive() {
        // isActive (1 to 5) and isDisconnected (-1, 0, 6) split the values -1 to 6 between them; a
        // value outside that range satisfies neither.
        return 2 == callState || 3 == callState || 1 == callState || 5 == callState || 4 == callState;
    }

    public boolean isDisconnected() {
        return 6 == callState || -1 == callState || 0 == callState;
    }

    public boolean isInProgress() {
        return 1 == callState || 2 == callState || 3 == callState || 4 == callState;
    }

    public boolean isConnected() {
        return 5 == callState;
    }

    public boolean isDeclined() {
        return 603 == statusCode;
    }

    public boolean isRinging() {
        return 3 == callState ;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public boolean hasRemoteContact() {
        // Looks only at the display name, not at remoteContact: true just for incoming calls with
        // a non-empty name, always false for outgoing ones.
        return isIncoming() ? !TextUtils.isEmpty(getDisplayName()) : false ;
    }

    /**
     * @return a human readable description of this call session.
     */
    @Override
    public String toString() {
        return "SipCallSession: callId = " + callId + " dummyId = " + dummyId + " callState = " + callState + " remoteContact = " + remoteContact + " isIncoming = " + incoming + " isRecording = " + recording;
    }

    public boolean isEnded() {
        return ended;
    }

    public boolean isIdle() {
        // callState starts at -1, so a session whose state was never set is both idle and
        // disconnected.
        return -1 == callState || 0 == callState;
    }

    public boolean isOnHold() {
        return MEDIA_STATUS_LOCAL_HOLD == mediaStatus;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isOutgoing() {
        return !incoming;
    }

    public boolean isRecording() {
        return recording;
    }
}
