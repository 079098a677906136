/*
 * Holds the changeable state of one call: its identifiers, conference role, pending action, audio
 * status and recording start time. Recording, decline and no-answer changes are passed on to the
 * attached SipCallSession. Merging links two instances: the host moves to CONFERENCE, the other
 * call moves to MERGED, and the other call's HTTP listener id is appended to the host's listener
 * list. Apart from identity, equality depends only on the HTTP listener id, so that id must be set
 * before instances are compared. Most setters are package-private, so most state changes come from
 * classes in this package.
 */
package com.belrorix.voxox.sip;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the business-state of a SIP call.
 */
public final class SipCall {
    /**
     * System internal unique call ID.
     */
    private String callUid;

    /**
     * Caller extension
     */
    private final String callerExt;

    /**
     * Conference state
     */
    private ConferenceState conferenceState = ConferenceState.NONE;

    /**
     * Call status id for conferences
     */
    private String conferenceCallAssignedId;

    /**
     * dialog identifier of this call.
     */
    private String dialogId;

    /**
     * current pending action of this call, if any
     */
    private PendingAction pendingAction = PendingAction.NONE;

    private final String phoneNumber;

    /**
     * HTTP listener ids of the calls merged into this one through addToConference, kept in merge
     * order; toString prints them separated by commas.
     */
    private final List<String> listeners = new ArrayList<String>(3);

    private String httpListenerId;

    private AudioStatus audioStatus = AudioStatus.GAIN;

    private String sipCallId;

    private SipCallSession sipCallInfo;

    /**
     * A value of 0 means no recording is running; stopRecording resets the field to 0.
     */
    private long recordingStartTime;

    /**
     * callUid, dialogId, sipCallId and httpListenerId start as null and are set later through
     * setters. sipCallInfo must not be null before startRecording, stopRecording, decline,
     * markNotAnswered or toString is called, because each of them dereferences it.
     */
    public SipCall(final String phoneNumber, final SipCallSession sipCallInfo, final String callerExt) {
        this.phoneNumber = phoneNumber;
        this.sipCallInfo = sipCallInfo;
        this.callerExt = callerExt;
    }

    /**
     * start recording time. Called when the call recording actually started
     * @param recordingStartTime the time recording started
     */
    void startRecording(final long recordingStartTime) {
        // The session is told about the recording first, and only then is the start time stored
        // here.
        sipCallInfo.startRecording();
        this.recordingStartTime = recordingStartTime;
    }

    /**
     * stop recording time. Called when the call recording has actually stopped
     */
    void stopRecording() {
        sipCallInfo.stopRecording();
        recordingStartTime = 0L;
    }

    PendingAction getPendingAction() {
        return pendingAction;
    }

    public long getRecordingStartTime() {
        return recordingStartTime;
    }

    public String getCallUid() {
        return callUid;
    }

    public String getCallerExt() {
        return callerExt;
    }

    List<String> getListeners() {
        return listeners;
    }

    @Override
    public boolean equals(final Object o) {
        boolean result;

        if (this == o) {
            result = true;
        } else if (!(o instanceof SipCall)) {
            result = false;
        } else {
            // A null listener id makes the call unequal to every other instance, so two new calls
            // compare false until both ids are set.
            final String httpListenerId = getHttpListenerId();
            result = httpListenerId != null && httpListenerId.equals(((SipCall)o).getHttpListenerId());
        }

        return result;
    }

    public String getHttpListenerId() {
        return httpListenerId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    String getSipCallId() {
        return sipCallId;
    }

    String getDialogId() {
        return dialogId;
    }

    public SipCallSession getSipCallInfo() {
        return sipCallInfo;
    }

    public boolean isAcceptCallPending() {
        return PendingAction.ACCEPT_CALL_PENDING == pendingAction;
    }

    boolean isAudioLost() {
        return AudioStatus.LOST == audioStatus;
    }

    public boolean isConference() {
        return ConferenceState.CONFERENCE == conferenceState;
    }

    boolean isMerged() {
        return ConferenceState.MERGED == conferenceState;
    }

    boolean isConferenceNone() {
        return ConferenceState.NONE == conferenceState;
    }

    void decline() {
        // decline and markNotAnswered both set call state 6 and differ only in the SIP response:
        // 603 "Declined" here, 487 "Not Answered" there.
        sipCallInfo.setCallState(6);
        sipCallInfo.setStatusCode(603);
        sipCallInfo.setStatusText("Declined");
    }

    void markNotAnswered() {
        sipCallInfo.setCallState(6);
        sipCallInfo.setStatusCode(487);
        sipCallInfo.setStatusText("Not Answered");
    }

    void setAudioStatus(final AudioStatus audioStatus) {
        this.audioStatus = audioStatus;
    }

    void setPendingAction(final PendingAction pendingAction) {
        this.pendingAction = pendingAction;
    }

    void setCallUid(final String callUid) {
        this.callUid = callUid;
    }

    /**
     * @return a human readable description of this call.
     */
    @Override
    public String toString() {
        final StringBuilder listenersStringBuilder = new StringBuilder("[");
        if (listeners != null) {
            final int listenerCount = listeners.size();
            int i = 0;
            // The pre-incremented counter is compared with the size so that no separator follows
            // the last id. For example, with ids a and b, i becomes 1 after a and ", " is added; i
            // becomes 2 after b and nothing is added, giving "[a, b]".
            for (final String id : listeners) {
                listenersStringBuilder.append(id);
                if (listenerCount != ++i) {
                    listenersStringBuilder.append(", ");
                }
            }
        }
        listenersStringBuilder.append("]");
        return "SipCall : httpListenerId = " + httpListenerId + " phoneNumber = " + phoneNumber + " callerExt = " + callerExt + " callUid = " + callUid + " conferenceState = " + conferenceState + " conferenceCallAssignedId = " + conferenceCallAssignedId + " listeners = " + listenersStringBuilder + " sipCallInfo = " + sipCallInfo.toString();
    }

    /**
     * The host becomes CONFERENCE and the other call becomes MERGED, then the other call's
     * listener id is appended. Duplicates are not checked, so merging the same call twice records
     * its id twice, and a null id is stored as null.
     */
    void addToConference(final String conferenceCallAssignedId, final SipCall call) {
        conferenceState = ConferenceState.CONFERENCE;
        call.markMerged();
        this.conferenceCallAssignedId = conferenceCallAssignedId;
        listeners.add(call.getHttpListenerId());
    }

    public void setHttpListenerId(final String httpListenerId) {
        this.httpListenerId = httpListenerId;
    }

    /**
     * MERGED marks a call that has been folded into another call's conference; isMerged and
     * isConferenceNone read this state.
     */
    void markMerged() {
        conferenceState = ConferenceState.MERGED;
    }

    void setSipCallId(final String sipCallId) {
        this.sipCallId = sipCallId;
    }

    void setDialogId(final String dialogId) {
        this.dialogId = dialogId;
    }

    void setSipCallInfo(final SipCallSession sipCallInfo) {
        this.sipCallInfo = sipCallInfo;
    }

    public enum ConferenceState {
        NONE, CONFERENCE, MERGED
    }

    public enum AudioStatus {
        GAIN, LOST
    }

    public enum PendingAction {
        NONE, ACCEPT_CALL_PENDING, SEND_TO_VM_PENDING
    }
}
