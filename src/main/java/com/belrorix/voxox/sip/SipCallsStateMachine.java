/*
 * Routes call requests to either a SIP call or a dial-through call, after number formatting, a
 * permission check and setup screens. It also passes inbound push calls, hang-ups and declines to
 * SipCommands and CallRegistry. placeCall is the main path. It normalizes the number, stores it as
 * the last subscriber number, and then requests permissions, opens a setup screen or starts the
 * call. The permission-grant, retry and redial paths read that stored number back. The single enum
 * instance holds lastDialTime, which every dial-through attempt shares.
 */
package com.belrorix.voxox.sip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import app.call.PlaceCallTask;
import app.util.Permissions;
import app.util2.AppLog;
import app.util2.BuildInfo;
import app.util2.DialogUtils;
import app.util2.MixpanelTracker;
import app.util2.PhoneNumberHelper;

import com.digi.omni.R;
import com.belrorix.voxox.internal.CallData;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.pushnotification.PushMessage;
import com.belrorix.voxox.ui.calling.FirstCallActivity;
import com.belrorix.voxox.ui.calling.MobileNumberRetrievalActivity;
import com.belrorix.voxox.ui.preferences.call.CallSetupPerCallActivity;

import pub.devrel.easypermissions.EasyPermissions;

import java.util.List;

public enum SipCallsStateMachine {

	INSTANCE;

	/**
	 * Epoch milliseconds of the last dial-through request that passed the throttle. It starts at
	 * 0, so the first request passes.
	 */
	private long lastDialTime;

	/**
	 * Contact-named numbers always go over SIP, even when empty. Other numbers use SIP unless cell
	 * service calling is on, in which case they use dial-through. An empty non-contact number is
	 * only logged.
	 */
	private void startOutgoingCall(Activity activity, String phoneNumber, boolean hasContact) {
		if (hasContact) {
			placeSipCall(activity, phoneNumber);
		} else {
			if (!TextUtils.isEmpty(phoneNumber)) {
				SessionManager sessionManager = SessionManager.INSTANCE;
				if (!sessionManager.isCellServiceCalling()) {
					placeSipCall(activity, phoneNumber);
				} else {
					placeDialThroughCall(activity, phoneNumber);
				}
			} else {
				AppLog.error("SipCallsStateMachine","Error while making outgoing call");
			}
		}
	}

	/**
	 * Without a stored subscriber mobile number, the number retrieval screen opens and no call is
	 * made.
	 */
	private void placeDialThroughCall(Activity activity, String destinationPhone) {
		SessionManager sessionManager = SessionManager.INSTANCE;
		final String subscriberMobileNumber = sessionManager.getMobileNumber();
		if (!TextUtils.isEmpty(subscriberMobileNumber)) {
			final long currentTimeMillis = System.currentTimeMillis();
			// A request within 5000 ms of the last accepted one is dropped without notice. For
			// example, with the last at 10000 and now at 15000, the difference of 5000 is not
			// greater than 5000, so the request is ignored; at 15001 it passes. The time is
			// recorded before the caller-id check, so a failed caller id still starts the window.
			if ((currentTimeMillis - lastDialTime) > 5000) {
				lastDialTime = currentTimeMillis;
				final String cloudCallerId = sessionManager.getDisplayName(activity);
          final String subscriberRegionCode = sessionManager.getSessionPhone().toUpperCase();
          // The caller id is the display name in E.164 form for the session region; an empty
          // result means it cannot be used.
          final String e164callerId = PhoneNumberHelper.toE164(cloudCallerId, subscriberRegionCode);
				if (TextUtils.isEmpty(e164callerId)) {
					final String infoText = "Can't place call with caller id " + cloudCallerId;
					DialogUtils.showLongText(infoText);
					AppLog.warn("SipCallsStateMachine","userRequestToPlaceCall() : using dial-trough call service. Error cloudPhone-CallerId = " +
							cloudCallerId + ", user mobile number = " + subscriberMobileNumber + ", destDid = " + destinationPhone);
				} else {
					new DialThroughCallTask(e164callerId, subscriberMobileNumber, destinationPhone).execute();
				}
			}
		} else {
			openNumberRetrieval(activity);
		}
	}

	private void placeSipCall(final Activity activity, String phoneNumber) {
		// A null result means no call entry was made, so no command is sent and no in-call screen
		// opens.
		final SipCall tmp = CallRegistry.INSTANCE.addOutgoingCall(phoneNumber);
		if (tmp != null) {
			final SipCallSession session = tmp.getSipCallInfo();
			// The session's dummy id travels with the make-call command; hangUp later sends it
			// alongside the call id.
			SipCommands.sendMakeCall(activity, session.getDummyId(), phoneNumber);
			openInCall(activity);
		}
	}

	private boolean hasActiveSip() {
		return CallRegistry.INSTANCE.hasAnyCall();
	}

	private void placeCall(Activity activity, String phone) {
		if (activity == null) {
			return;
		}

		// Contact-named numbers stay as given. Others are converted to E.164 with the session ISO
		// code and keep the raw input if conversion returns empty.
		final boolean hasContact = CallData.INSTANCE.hasContactNamed(phone);

		if (hasContact) {
			//Can place call as is
		} else {
			//non-contact type
			SessionManager sessionManager = SessionManager.INSTANCE;
			String isoCountryCode = sessionManager.getSessionPhone();
			String phone2 = PhoneNumberHelper.toE164(phone, isoCountryCode);
			if (!TextUtils.isEmpty(phone2)) {
				phone = phone2;
			} else {
				AppLog.debug("SipCallsStateMachine","placeCall() : can't format " + phone + " to an e164 number using " + isoCountryCode + " iso code");
			}
		}

		// The number is stored before the permission check so that onCallPermissionsGranted and
		// the retry paths can read it back later.
		SessionManager.INSTANCE.setLastSubscriberNumber(activity, phone);

		final String[] requiredPermissions = Permissions.REQUIRED_PERMISSIONS;
		if (!EasyPermissions.hasPermissions(activity, requiredPermissions)) {
			String defaultText = VoxoxApp.getInstance().getString(R.string.info_rational_calls_permissions);
			// 5001 is the request code the permission result is reported with.
			EasyPermissions.requestPermissions(activity, defaultText, 5001, requiredPermissions);
		} else {

			SessionManager sessionManager = SessionManager.INSTANCE;

			// The branch order matters: when notifications are enabled, the first-call screen wins
			// even if push is also enabled. The call starts directly only when both are off.
			if (sessionManager.isNotificationsEnabled(activity)) {
				//show first call activity
				openFirstCall(activity);
			} else if (sessionManager.isPushEnabled()) {
				//open per call configuration activity
				openPerCallSetup(activity);
			} else {
				startOutgoingCall(activity, phone, hasContact);
			}

		}

	}

	/**
	 * Analytics records the call start before any check, so it is tracked even when permissions or
	 * a setup screen hold the call back.
	 */
	public void callWithListener(Activity activity, String phone, MixpanelTracker.CallSource source) {
		MixpanelTracker.getInstance().trackVoiceCallStart(false, phone, source);
		placeCall(activity, phone);
	}

	/**
	 * Each granted permission is tracked, then placeCall runs again with the stored number, which
	 * repeats the permission and setup checks.
	 */
	public void onCallPermissionsGranted(Activity activity, List<String> permissions) {
		final MixpanelTracker instance = MixpanelTracker.getInstance();
		for (String permission : permissions) {
			instance.trackPermission(permission, true, false);
		}
		final SessionManager sessionManager = SessionManager.INSTANCE;
		final String phoneNumber = sessionManager.getLastSubscriberNumber(activity);
		placeCall(activity, phoneNumber);
	}

	/**
	 * Audio is routed only when the registry has entries; the state broadcast is sent in every
	 * case.
	 */
	public void stopSipCalls(Context context) {
		final CallRegistry registry = CallRegistry.INSTANCE;
		if (!registry.hasNoEntries()) {
			SipCommands.routeAudio(context);
		}
		registry.sendStateBroadcast(context);
	}

	/**
	 * Skips the permission and setup checks of placeCall and starts the stored number directly.
	 */
	public void retryLastCall(Activity activity) {
		SessionManager sessionManager = SessionManager.INSTANCE;
		String phone = sessionManager.getLastSubscriberNumber(activity);
		if (!TextUtils.isEmpty(phone)) {
			boolean hasContact = CallData.INSTANCE.hasContactNamed(phone);
			startOutgoingCall(activity, phone, hasContact);
		}
	}

	/**
	 * Unlike retryLastCall, this dismisses the first-call prompt and takes the full placeCall
	 * path.
	 */
	public void redialLast(Activity activity) {
		final SessionManager sessionManager = SessionManager.INSTANCE;
		final String phoneNumber = sessionManager.getLastSubscriberNumber(activity);
		if (!TextUtils.isEmpty(phoneNumber)) {
			sessionManager.dismissFirstCallPrompt(activity);
			placeCall(activity, phoneNumber);
		}
	}

	public void showOverlayCallUi(boolean show) {
		// The bubble is changed only when a call exists and overlays are allowed.
		if (hasActiveSip() && canDrawOverlay(VoxoxApp.getInstance())) {
			SipCommands.setIncallBubble(VoxoxApp.getInstance(), show);
		}
	}

	public boolean canDrawOverlay(Context context) {
		// Below Oreo this returns false whatever the overlay setting.
		return BuildInfo.isOreoOrLater() && Settings.canDrawOverlays(context);
	}

	public void openFirstCall(Context context) {
		final Intent activityIntent = new Intent(context, FirstCallActivity.class);
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(activityIntent);
	}

	public void handlePushCall(Context context, PushMessage message) {
		SessionManager sessionManager = SessionManager.INSTANCE;
		// A push call is handled only when voicemail setup reports false and permissions are held;
		// otherwise it is dropped without a log.
		if (!sessionManager.isVoicemailSetup()) {
			if (EasyPermissions.hasPermissions(context, Permissions.REQUIRED_PERMISSIONS)) {
				AppLog.debug("SipCallsStateMachine", "pushCallEventReceived() : " + message.toString());
				final CallRegistry callRegistry = CallRegistry.INSTANCE;
				// The registry decides by listener id; SipCommands is told only when an entry was
				// actually added.
				if (callRegistry.canAcceptInbound(message.getHttpListenerId())) {
					AppLog.debug("SipCallsStateMachine", "pushCallEventReceived() : accept new inbound call");
					SipCall entry = callRegistry.addInboundPush(message);
					if (entry != null) {
						SipCommands.sendPushCallReceived(context, message);
					}
				} else {
					AppLog.debug("SipCallsStateMachine", "pushCallEventReceived() : ignore inbound call");
				}
			}
		}
	}

	public void openInCallScreen(Context context) {
		// The full screen opens only when overlays cannot be drawn, since the bubble is used
		// otherwise.
		if (hasActiveSip() && !canDrawOverlay(context)) {
			final Intent callIntent = new Intent("com.digi.omni.phone.action.INCALL");
			callIntent.setPackage(context.getPackageName());
			callIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(callIntent);
		}
	}

	public void openNumberRetrieval(Context context) {
		Intent intent = new Intent(context, MobileNumberRetrievalActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	void openPerCallSetup(Context context) {
		Intent perCallIntent = new Intent(context, CallSetupPerCallActivity.class);
		perCallIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(perCallIntent);
	}

	void openInCall(Context context) {
		final Intent callIntent = new Intent("com.digi.omni.phone.action.INCALL");
		callIntent.setPackage(context.getPackageName());
		callIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(callIntent);
	}


	public void endSipCalls(Context context, String httpListenerId) {
		// With calls in the registry, only ringing for that listener id stops; with none,
		// SipService is stopped.
		if (!CallRegistry.INSTANCE.hasNoEntries()) {
			SipCommands.stopRing(context, httpListenerId);
		} else {
			final Intent intent = new Intent(context, SipService.class);
			context.stopService(intent);
		}
	}

	public void declineLastCall() {
		final VoxoxApp app = VoxoxApp.getInstance();
		final CallRegistry registry = CallRegistry.INSTANCE;
		final SipCallSession lastEntry = registry.getLastSession();
		// The most recent session, if any, is declined; stopSipCalls then runs only while some
		// call is still connected.
		if (lastEntry != null) {
			SipCommands.sendUserDeclineCall(app, lastEntry.getHttpListenerId());
		}
		final int connectedCount = registry.countConnected();
		if (connectedCount > 0) {
			stopSipCalls(app);
		}
	}

	public void hangUp(Context context, SipCallSession current) {

		// When no call id is assigned (-1), the local call state is set to -1 before the hang-up
		// command, which still carries the dummy id.
		if (current.getCallId() == -1) {
			current.setCallState(-1);
		}

		SipCommands.sendHangUpCall(context, current.getCallId(), current.getDummyId());
	}

	/**
	 * Task that places a dial-through call and then dials the caller id with the phone app.
	 */
	private static final class DialThroughCallTask extends PlaceCallTask {

		/**
		 * E.164 caller id that the phone app dials once the request succeeds.
		 */
		private final String callerId;

		DialThroughCallTask(String callerId, String subscriberMobileNumber,
		                    String destinationMobileNumber) {
			super(subscriberMobileNumber, destinationMobileNumber);
			this.callerId = callerId;
		}

		@Override
		public void onStarted() {
			super.onStarted();
			DialogUtils.showLongToast(R.string.info_connecting);
		}

		@Override
		public void onFinished(Integer response) {
			super.onFinished(response);
			// Only a response of 0 dials the caller id; any other value ends after the superclass
			// handling.
			if (response.intValue() == 0) {
				//start android native mobile phone app to make call
				final VoxoxApp app = VoxoxApp.getInstance();
				Intent callIntent = new Intent(android.content.Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + callerId));
				// NEW_TASK is required because the dial intent is started from the application
				// context rather than an activity.
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				app.startActivity(callIntent);
			}
		}
	}
}
