package com.belrorix.voxox.sip;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util2.AppLog;
import app.util2.MixpanelTracker;

import com.belrorix.voxox.internal.CallData;
import com.belrorix.voxox.internal.datatypes.DisplayNameInfo;
import com.belrorix.voxox.internal.pushnotification.PushMessage;
import com.belrorix.voxox.utils.sip.PhoneUtils;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public enum CallRegistry {

	INSTANCE;

	public enum ProcessState {FINISHED, RUNNING}

	private final CopyOnWriteArrayList<SipCall> sessions = new CopyOnWriteArrayList<>();
	private final SipRestApi actions = new SipRestApi();

	public int nextId = 100;

	private SipCall pickPreferred(SipCall first, SipCall second) {
		if (1 == comparePriority(first, second)) {
			return first;
		} else {
			return second;
		}
	}

	private void setFinished() {
		ProcessState state = ProcessState.FINISHED;
	}

	private void setRunning() {
		ProcessState state = ProcessState.RUNNING;
	}

	private boolean hasCallForListener(String listenerId) {
		for (SipCall entry : sessions) {
			if (listenerId.equals(entry.getPhoneNumber()) && entry.getSipCallInfo().isActive()) {
				return true;
			}
		}
		return false;
	}

	int allocateId() {
		return nextId++;
	}

	public SipCallSession getPreferredSession() {
		SipCall _tmp = getPreferredEntry();
		if (_tmp != null) {
			return _tmp.getSipCallInfo();
		}
		return null;
	}

	public SipCall getLastConfirmedEntry() {
		SipCall confirmedSession = null;
		for (SipCall entry : sessions) {
			SipCallSession session = entry.getSipCallInfo();
			if (session != null) {
				if (session.isActive() && entry.isMerged()) {
					confirmedSession = entry;
				}
			}
		}
		return confirmedSession;
	}

	public SipCall findByCallId(int callId) {
		if (callId >= 0) {
			for (SipCall entry : sessions) {
				if (entry != null) {
					SipCallSession session = entry.getSipCallInfo();
					if (session != null && session.getCallId() == callId) {
						return entry;
					}
				}
			}
		}
		return null;
	}

	public SipCall findByRemoteId(int remoteId) {
		if (remoteId >= 0) {
			for (SipCall entry : sessions) {
				if (entry != null) {
					SipCallSession session = entry.getSipCallInfo();
					if (session != null && session.getDummyId() == remoteId) {
						return entry;
					}
				}
			}
		}
		return null;
	}

	public SipCall findByListenerId(String listenerId) {
		if (!TextUtils.isEmpty(listenerId)) {
			for (SipCall entry : sessions) {
				final String tmp = entry.getHttpListenerId();
				if (listenerId.equals(tmp)) {
					return entry;
				}
			}
		}
		return null;
	}

	public SipCall getLastActiveEntry() {
		SipCall activeSession = null;
		for (SipCall entry : sessions) {
			SipCallSession session = entry.getSipCallInfo();
			if (session != null) {
				if (session.isConnected() && entry.isConferenceNone()) {
					activeSession = entry;
				}
			}
		}
		return activeSession;
	}

	public SipCallSession getFirstActiveSession() {
		for (SipCall entry : sessions) {
			SipCallSession session = entry.getSipCallInfo();
			if (session != null) {
				if (session.isConnected()) {
					return session;
				}
			}
		}
		return null;
	}

	int countActive() {
		int count = 0;
		for (SipCall entry : sessions) {
			if (entry != null) {
				SipCallSession session = entry.getSipCallInfo();
				if (session != null && session.isConnected()) {
					count++;
				}
			}
		}
		return count;
	}

	public SipCall findConfirmedEntry() {

		for (SipCall entry : sessions) {
			SipCallSession session = entry.getSipCallInfo();
			if (session != null) {
				if (session.isOnHold() && session.isActive()) {
					return entry;
				}
			}
		}
		return null;
	}

	public SipCallSession getLastSession() {

		SipCallSession confirmedSession = null;

		for (SipCall entry : sessions) {
			SipCallSession session = entry.getSipCallInfo();
			if (session != null) {
				if (session.isInProgress()) {
					confirmedSession = session;
				}
			}
		}
		return confirmedSession;
	}

	public int countSessions() {
		int count = 0;
		for (SipCall entry : sessions) {
			if (entry != null) {
				SipCallSession session = entry.getSipCallInfo();
				if (session != null && session.isActive()) {
					count++;
				}
			}
		}
		return count;
	}

	public int countConnected() {
		int count = 0;
		for (SipCall entry : sessions) {
			if (entry != null) {
				SipCallSession session = entry.getSipCallInfo();
				if (session != null && session.isConnected()) {
					count++;
				}
			}
		}
		return count;
	}

	public SipCall getPreferredEntry() {
		SipCall preferred = null;
		for (SipCall entry : sessions) {
			preferred = pickPreferred(entry, preferred);
		}
		if (preferred != null) {
			final SipCallSession ok = preferred.getSipCallInfo();
		}
		return preferred;
	}

	public boolean hasConfirmedEntry() {
		boolean result = false;
		for (SipCall entry : sessions) {
			SipCallSession session = entry.getSipCallInfo();
			if (session != null && session.isActive()) {
				if (entry.isMerged()) {
					result = true;
				}
			}
		}
		return result;
	}

	public boolean hasAnyCall() {
		return countSessions() > 0;
	}

	SipCall markNotAnsweredByListenerId(String listenerId) {
		SipCall entry = findByListenerId(listenerId);
		if (entry != null) {
			entry.markNotAnswered();
		}
		return entry;
	}

	public boolean isConnectedCall(int callId) {
		for (SipCall entry : sessions) {
			SipCallSession session = entry.getSipCallInfo();
			if (session != null) {
				if (session.getCallId() == callId && entry.isMerged()) {
					return true;
				}
			}
		}
		return false;
	}

	boolean hasNoEntries() {
		return sessions.isEmpty();
	}

	public boolean isPendingOutbound(int curCallId) {
		boolean result = false;
		for (SipCall entry : sessions) {
			SipCallSession session = entry.getSipCallInfo();
			if (session != null && session.getCallId() == curCallId
					&& session.getMediaStatus() == 1) {
				if (!session.isDisconnected()) {
					result = true;
				}
			}
		}
		return result;
	}

	public boolean isEntryFlagged(int curCallId) {
		SipCall entry = findByCallId(curCallId);
		if (entry != null) {
			return entry.isMerged();
		}
		return false;
	}

	public boolean hasSingleConfirmed() {
		boolean hasValid = false;
		boolean hasConfirmed = false;
		int requiredCount = 1;
		int activeCount = 0;
		for (SipCall entry : sessions) {
			SipCallSession session = entry.getSipCallInfo();
			if (session.isActive()) {
				activeCount += 1;
				if (session.isOnHold()) {
					hasConfirmed = true;
				}
			}
		}
		if (hasConfirmed && requiredCount == activeCount) {
			hasValid = true;
		}
		return (hasValid);
	}

	public void refreshActiveCall() {
		setRunning();

		SipCall joinMe = getPreferredEntry();
		SipCall holdMe = findConfirmedEntry();

		if (joinMe != null && holdMe != null) {
			actions.mergeCalls(this, joinMe, holdMe);
		}

		setFinished();
	}

	public boolean isNoCalls() {
		return 0 == countSessions();
	}

	public void setApiRequest(String listenerId, SipCall.PendingAction apiRequest) {

		final SipCall entry = findByListenerId(listenerId);
		if (entry != null && entry.getSipCallInfo().isIncoming()) {
			entry.setPendingAction(apiRequest);
			AppLog.debug("SipCallsState", "setApiRequest() : callId = " + entry.getSipCallInfo().getCallId() + ", httpListenerId = "
					+ listenerId + ", apiRequest = " + apiRequest);
		}
	}

	public void setSipSession(SipCallSession sipCallSession) {
		AppLog.debug("SipCallsState", "setSipSession() : sipCallSession = " + sipCallSession.toString());
		SipCall entry = findByListenerId(sipCallSession.getHttpListenerId());

		if (null == entry) {
			entry = findByCallId(sipCallSession.getCallId());
			if (null == entry) {
				entry = findByRemoteId(sipCallSession.getDummyId());
			}
		}

		if (entry == null) {
			AppLog.debug("SipCallsState",
					"setSipSession() : callId = " + sipCallSession.getCallId() + ", httpListenerId = " + sipCallSession.getHttpListenerId()
							+ " was NOT found in the list");
		} else {
			AppLog.debug("SipCallsState",
					"setSipSession() : callId = " + sipCallSession.getCallId() + ", httpListenerId = " + sipCallSession.getHttpListenerId()
							+ " was found in the list");

			entry.setSipCallInfo(sipCallSession);

			final String httpListenerId = sipCallSession.getHttpListenerId();
			if (!TextUtils.isEmpty(httpListenerId) && TextUtils.isEmpty(entry.getHttpListenerId())) {
				entry.setHttpListenerId(httpListenerId);
			}
		}
		AppLog.debug("SipCallsState", "setSipSession() : sipCallSession = " + sipCallSession.toString());
	}

	public void setCallHold(int callId, boolean hold) {
		setRunning();

		if (callId >= 0) {
			SipCall entry = findByCallId(callId);
			if (entry != null) {
				actions.toggleCallHold(entry, hold);
			}
		}

		setFinished();
	}

	public void toggleRecording(int callId) {
		setRunning();

		SipCall entry = findByCallId(callId);
		if (entry != null) {
			actions.toggleRecording(entry);
		}

		setFinished();
	}

	public void acceptCall(String listenerId) {
		setRunning();

		final SipCall entry = findByListenerId(listenerId);
		if (entry != null) {
			if (SipCall.PendingAction.ACCEPT_CALL_PENDING == entry.getPendingAction()) {
				setApiRequest(listenerId, SipCall.PendingAction.NONE);
				actions.acceptCall(listenerId);
			}
		}

		setFinished();
	}

	public void transferCall(int callId, String phoneNumber) {
		setRunning();

		if (callId >= 0 && !TextUtils.isEmpty(phoneNumber)) {
			SipCall entry = findByCallId(callId);
			if (entry != null) {
				actions.transferCall(entry, phoneNumber);
			}
		}

		setFinished();
	}

	public synchronized SipCall addInboundPush(PushMessage message) {
		SipCall entry = null;
		if (!hasListener(message.getHttpListenerId())) {

			SipCallSession session = SipCallSession.createIncomingSession(allocateId(), message.getHttpListenerId(),
					message.getSipAddress(), message.getCallerExtension(), 3);

			String displayName = message.getCallerExtension();
			if (TextUtils.isEmpty(displayName)) {
				displayName = PhoneUtils.getPushCallId(message.getSipAddress());
			}

			entry = new SipCall(displayName, session, message.getCallerExtension());
			entry.setSipCallId(message.getSipAddress());
			entry.setHttpListenerId(message.getHttpListenerId());
			entry.setDialogId(message.getRingDuration());
			entry.setCallUid(message.getUserId());
			sessions.add(entry);
		}
		return entry;
	}

	public synchronized SipCall addOutgoingCall(String phone) {
		SipCall entry = null;
		if (!hasCallForListener(phone)) {

			String contactName = null;
			if (CallData.INSTANCE.hasContactNamed(phone)) {
				contactName = phone;
			}

			SipCallSession session = SipCallSession.createOutgoingSession(allocateId(), phone, contactName);

			entry = new SipCall(phone, session, contactName);
			sessions.add(entry);
		}
		return entry;
	}

	public void bargeIn(String listenerId) {
		setRunning();

		if (!TextUtils.isEmpty(listenerId)) {
			actions.bargeIn(listenerId);
		}

		setFinished();
	}

	void sendStateBroadcast(Context context) {
		broadcastState(context, -1);
	}

	void broadcastState(Context context, int dummyId) {
		final Intent stateHolder = new Intent("sipCallsState.action.STATE");
		stateHolder.putExtra("callId", dummyId);
		LocalBroadcastManager.getInstance(context).sendBroadcast(stateHolder);
	}

	boolean canAcceptInbound(String httpListenerId) {
		if (hasListener(httpListenerId)) {
			AppLog.debug("SipCallsState", "canAcceptNewInboundCall() : already called for http listener id = " + httpListenerId);
			MixpanelTracker.getInstance().trackInvalidDeviceData("SipCallsState",
					"canAcceptNewInboundCall() : httpListenerId listener id " + httpListenerId + "already exist. return.", toString());
			return false;
		}

		if (hasIncomingRinging()) {
			AppLog.debug("SipCallsState", "canAcceptNewInboundCall() : already has one incoming call");
			MixpanelTracker.getInstance().trackInvalidDeviceData("SipCallsState",
					"canAcceptNewInboundCall() : non confirmed call is in progress. return.", toString());
			return false;
		}

		if (hasTwoConfirmed()) {
			AppLog.debug("SipCallsState", "canAcceptNewInboundCall() : already has two confirmed calls");
			MixpanelTracker.getInstance().trackInvalidDeviceData("SipCallsState",
					"canAcceptNewInboundCall() : two confirmed call already in progress. return.", toString());
			return false;
		}
		return true;
	}

	void reset() {
		this.sessions.clear();
		this.nextId = 100;
	}

	public void dropCall(String httpListenerId) {
		setRunning();

		setApiRequest(httpListenerId, SipCall.PendingAction.NONE);
		actions.declineCall(httpListenerId);

		setFinished();
	}

	SipCall dropEntry(String httpListenerId) {
		final SipCall entry = findByListenerId(httpListenerId);
		if (entry != null) {
			entry.decline();
			dropCall(httpListenerId);
		}
		return entry;
	}

	public int comparePriority(SipCall thiz, SipCall that) {
		final SipCallSession first = (thiz == null ? null : thiz.getSipCallInfo());
		final SipCallSession second = (that == null ? null : that.getSipCallInfo());
		if (first == null) {
			return 2;
		} else if (second == null) {
			return 1;
		} else if (first.isDisconnected() || second.isDisconnected()) {
			if (!first.isDisconnected()) {
				return 1;
			} else {
				return 2;
			}
		} else if (first.isInProgress() || second.isInProgress()) {
			if (first.isInProgress()) {
				return 1;
			} else {
				return 2;
			}
		} else if (first.isOnHold() && second.isOnHold()) {
			if (thiz.isAudioLost() || !that.isAudioLost()) {
				return 1;
			} else {
				return 2;
			}
		} else if (first.isOnHold()) {
			return 2;
		} else if (second.isOnHold()) {
			return 1;
		} else {
			return ((first.getStartTime() <= second.getStartTime()) ? 1 : 2);
		}
	}

	boolean hasListener(String httpListenerId) {
		return null != findByListenerId(httpListenerId);
	}

	public boolean hasActiveInbound() {
		boolean result = false;
		for (SipCall entry : sessions) {
			if (entry == null) {
				continue;
			}
			SipCallSession session = entry.getSipCallInfo();
			if (session.isActive()) {
				if (session.isOnHold()) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		if (sessions.isEmpty()) {
			builder.append("list is empty!");
		} else {
			for (SipCall item : sessions) {
				builder.append("\n");
				builder.append(item.toString());
			}
		}
		return builder.toString();
	}

	public boolean hasConnected() {
		for (SipCall entry : sessions) {
			SipCallSession session = entry.getSipCallInfo();
			if (session != null) {
				if (session.isConnected()) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean hasIncomingRinging() {
		if (null != sessions) {
			for (SipCall entry : sessions) {
				if (null != entry) {
					SipCallSession session = entry.getSipCallInfo();
					if (null != session) {
						if (session.isInProgress() && session.isIncoming()) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	boolean hasTwoConfirmed() {
		return countActive() >= 2;
	}

	public void sendToVoicemail(String httpListenerId) {
		setRunning();

		final SipCall entry = findByListenerId(httpListenerId);
		if (entry != null) {
			if (SipCall.PendingAction.SEND_TO_VM_PENDING == entry.getPendingAction()) {
				setApiRequest(httpListenerId, SipCall.PendingAction.NONE);
				actions.sendToVoicemail(httpListenerId);
			}
		}

		setFinished();
	}

	public void collectContacts(ArrayList<DisplayNameInfo> treeSet) {
		SipCall recent = getPreferredEntry();
		SipCall confirmed = getLastConfirmedEntry();
		if (null != recent && null != confirmed) {
			SipCallSession recentSession = recent.getSipCallInfo();
			SipCallSession confirmedSession = confirmed.getSipCallInfo();
			if (null != recentSession && null != confirmedSession) {
				PhoneUtils.addCallEntryIfPresent(treeSet, findByListenerId(confirmed.getHttpListenerId()));
				for (String iter : confirmed.getListeners()) {
					PhoneUtils.addCallEntryIfPresent(treeSet, findByListenerId(iter));
				}
			}
		}
	}

}
