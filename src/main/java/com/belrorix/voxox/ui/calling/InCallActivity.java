/*
 * Runs the in-call screen: it shows one call card for the registry's preferred call, a waiting
 * strip for a second confirmed call, answer controls and a recording timer, and turns every user
 * action into a SipCommands or SipCallsStateMachine request. Call-state and audio-route updates
 * arrive as local broadcasts while the activity is started; each one refreshes the contact lists,
 * redraws the single-item adapter and re-evaluates the proximity wake lock. Screen-on and
 * screen-off broadcasts are watched from onCreate to onDestroy, and a screen-off silences the
 * ringing of the last session. When the registry has no calls left, the screen either shows a
 * failure dialog or finishes after a fixed delay through a one-shot quit timer.
 */
package com.belrorix.voxox.ui.calling;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util2.AppLog;
import app.util2.AppUtils;
import app.util2.BuildInfo;
import app.util2.DialogUtils;
import app.util2.MixpanelTracker;
import app.util2.PhoneNumberHelper;
import app.util2.ProximitySensorController;

import com.digi.omni.R;
import com.belrorix.voxox.internal.MessagesManager;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.datatypes.DisplayNameInfo;
import com.belrorix.voxox.internal.datatypes.Message2;
import com.belrorix.voxox.internal.datatypes.PhoneNumber;
import com.belrorix.voxox.internal.datatypes.SmsMessage;
import com.belrorix.voxox.internal.mediamanager.AudioRoutingState;
import com.belrorix.voxox.sip.CallRegistry;
import com.belrorix.voxox.sip.SipCall;
import com.belrorix.voxox.sip.SipCallSession;
import com.belrorix.voxox.sip.SipCommands;
import com.belrorix.voxox.sip.SipService;
import com.belrorix.voxox.sip.SipCallsStateMachine;
import com.belrorix.voxox.ui.calls.CallCardAvatarCache;
import com.belrorix.voxox.ui.contacts.ContactsListActivity;
import com.belrorix.voxox.ui.contacts.ContactsListParentFragment;
import com.belrorix.voxox.utils.sip.DialpadFeedback;
import com.belrorix.voxox.utils.sip.DtmfListener;
import com.belrorix.voxox.utils.sip.PhoneUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The phone app's in-call screen.
 */
public class InCallActivity extends AppCompatActivity implements CallActionListener,
		DtmfListener, DtmfDialogFragment.DtmfKeyListener, ProximitySensorController.ProximityListener{
	private static final String TAG = "InCallActivity";

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult; any
	 * other code is handed to the superclass.
	 */
	private static final int REQUEST_CONTACT_PICKER = 100;
	private static final int REQUEST_FLIP_All = 126;


	/**
	 * Delay before the activity closes itself once the calls are gone; 3000 msec == 3 seconds.
	 */
	private static final long TIMEOUT_DISCONNECT_DELAY_MSEC = 3000;

	/**
	 * Shared singleton registry of calls and sessions; every query about which call is preferred,
	 * confirmed, ringing or connected goes through it.
	 */
	private final CallRegistry callManager = CallRegistry.INSTANCE;

	/**
	 * Starts as an empty built state and is replaced only when an audio-route broadcast carries a
	 * state that differs from it; shouldActivateProximity and the call card both read it.
	 */
	private AudioRoutingState audioRoutingState = new AudioRoutingState.AudioRoutingStateBuilder().build();

	private CallsAdapter adapter;
	/**
	 * Drives the blackout overlay and the proximity wake lock; it is created in onCreate before
	 * the first updateScreenState call, which depends on it.
	 */
	private ProximitySensorController blackOutHelper;
	private DialpadFeedback dialpadFeedback;

	// Timer waiting for auto-dismiss the activity if calls were disconnected
	private Timer quitTimer;
	private Timer timeoutTimer;
	/**
	 * Set once by delayedQuit and never reset, so at most one quit task is ever scheduled for this
	 * activity instance.
	 */
	private boolean quitScheduled;

	/**
	 * The card view most recently bound by CallsAdapter.getView; it stays null until the grid has
	 * drawn once, and updateCallerName does nothing until then.
	 */
	private InCallCard callCard;
	private InCallAnswerControls answerControls;
	private View waitingControls;
	private InCallInfoGrid callsGrid;

	private Chronometer waitingTimer;
	private View recordingIndicator;
	private Chronometer recordingTimer;
	/**
	 * Contacts of the preferred entry when it is a conference, filled by refreshCallLists and
	 * passed to the call card.
	 */
	private final ArrayList<DisplayNameInfo> primaryCalls = new ArrayList<>();

	/**
	 * Contacts of the preferred entry when it is not a conference, filled by refreshCallLists and
	 * read by updateWaitingCard for its avatars and names.
	 */
	private final ArrayList<DisplayNameInfo> secondaryCalls = new ArrayList<>();

	/**
	 * The DTMF dialog, once it has been shown.
	 */
	private DtmfDialogFragment dialog;

	/**
	 * Listens for call state and audio route updates.
	 */
	private final BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both handled actions can set needUpdate; the adapter and the wake lock are refreshed
			// at most once per broadcast, after all state changes for that broadcast are applied.
			boolean needUpdate = false;

			final String action = intent.getAction();
			AppLog.debug(TAG, "callStateReceiver.onReceive() : " + action);

			// A call-state broadcast carries the affected call id, or -1 when it has none;
			// isCallDisconnected returns false for negative ids, so no disconnect handling runs
			// for them.
			if ("sipCallsState.action.STATE".equals(action)) {
				final int callId = intent.getIntExtra("callId", -1);
				AppLog.debug(TAG, "callStateReceiver.onReceive() : ACTION_SIP_CALLS_STATE " + callManager.toString());

				if (isCallDisconnected(callId)) {
					handleCallDisconnected(callId);
				}

				// The lists are rebuilt only while a confirmed entry exists, so after the last
				// confirmed call ends they keep their previous contents until the next refresh.
				if (callManager.hasConfirmedEntry()) {
					refreshCallLists();
				}

				// If we have the single call in our hands but that's canceled, let's kill the activity
				if (callManager.isNoCalls()) {
					// Once the registry is empty, the screen is not redrawn; showConnectFailure
					// either opens a dialog or schedules the delayed finish.
					showConnectFailure(callId);
				} else {
					needUpdate = true;
				}

			} else if ("com.belrorix.voxox.internal.mediamanager.AudioRouter.AUDIO_ROUTE_UPDATE".equals(action)) {
				// If the extra is missing, the payload is null; it then differs from the current
				// state and replaces it, and shouldActivateProximity treats a null state as
				// neither speaker nor Bluetooth.
				final AudioRoutingState observationUpdatePayload = (AudioRoutingState) intent
						.getParcelableExtra("AUDIO_ROUTE_STATE");

				if (!audioRoutingState.equals(observationUpdatePayload)) {
					audioRoutingState = observationUpdatePayload;
					needUpdate = true;
				}
			}

			// notifyDataSetChanged makes the grid call getView again, which redraws the card, the
			// answer controls and the waiting strip from the registry.
			if (needUpdate) {
				adapter.notifyDataSetChanged();
				updateScreenState();
			}
		}
	};


	/**
	 * Listens for the screen going on or off; silences the ringing of the last call when it goes off.
	 */
	private final android.content.BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Only the last session is silenced, and only when the registry has one; a screen-on
			// broadcast is received but changes nothing.
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				final SipCallSession lastCall = callManager.getLastSession();
				if (lastCall != null) {
					AppLog.debug("InCallActivity", "mScreenStateChangesReceiver.onReceive() : HttpListenerId = " + lastCall.getHttpListenerId() + " ACTION_SCREEN_OFF ");

					SipCommands.silenceRing(InCallActivity.this, lastCall.getHttpListenerId());
				}
			} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			}
		}
	};

	@Override
	public void onDtmfKey(final int callId, final int direction, final int buttonType) {
		// A negative call id means there is no call to send tones to, so the key is dropped
		// without sound.
		if (callId < 0) {
			return;
		}

		String dtmfChar = null;

		// Button types 0 to 9 become their digit, 10 becomes "*" and 11 becomes "#"; for example,
		// type 7 sends "7". Any other type leaves dtmfChar null, and neither a tone nor a command
		// follows.
		if (buttonType >= 0 && 9 >= buttonType) {
			dtmfChar = String.valueOf(buttonType);
		} else if (10 == buttonType) {
			dtmfChar = "*";
		} else if (11 == buttonType) {
			dtmfChar = "#";
		}

		AppLog.debug(TAG, "OnDtmf() : dialTone = " + buttonType);

		if (!TextUtils.isEmpty(dtmfChar)) {
			SipCommands.sendDtmf(VoxoxApp.getInstance(), callId, dtmfChar);

			// The local tone is played only after the DTMF command has been sent, and only for a
			// valid key.
			dialpadFeedback.playTone(buttonType);
		}
	}

	@Override
	public void onNearStateChanged(final boolean isActive) {
		// The overlay is shown only when the sensor reports near and the current call state allows
		// it; a near reading while on speaker leaves the screen visible.
		setBlackOutVisible(shouldActivateProximity() && isActive);
	}

	/**
	 * Returns false whenever audio goes to Bluetooth or the speaker. Otherwise it is true when the
	 * preferred session is active and not ringing, or ringing and outgoing. An incoming ringing
	 * call gives false, so the screen stays usable for answering.
	 */
	public boolean shouldActivateProximity() {
		if (audioRoutingState != null) {
			if (audioRoutingState.isBluetooth()) {
				AppLog.debug(TAG, "shouldActivateProximity() : Bluetooth is on");
				return false;
			} else if (audioRoutingState.isSpeaker()) {
				AppLog.debug(TAG, "shouldActivateProximity() : Speakerphone is on");
				return false;
			}
		}

		final SipCallSession activeCall = callManager.getPreferredSession();
		boolean retval = false;
		if (activeCall != null) {
			if ((activeCall.isActive() && !activeCall.isRinging()) || (activeCall.isRinging() && !activeCall.isIncoming())) {
				retval = true;
			}
		}

		return retval;
    }

	@Override
	public void onLeftRight(final int requestCode) {
		// Only request code 1 is handled; it takes the same path as call action 1, which hangs up
		// the preferred session.
		if (requestCode == 1) {
			onCallAction(1, getActiveCall(), null, 0, false);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case REQUEST_CONTACT_PICKER:
				// The picked contact must come back with a "phoneNumberDisplay" extra; a cancelled
				// pick or a result without it starts no call.
				if (RESULT_OK == resultCode && data != null && data.hasExtra("phoneNumberDisplay")) {
					recordingIndicator.setVisibility(View.GONE);

					// a contact was picked see what the phone number was and start the outgoing call
					final String phoneNumber = data.getStringExtra("phoneNumberDisplay");

					// The new call is started through the state machine with this activity as
					// listener and a fixed call source for analytics.
					SipCallsStateMachine.INSTANCE.callWithListener(this, phoneNumber, MixpanelTracker.CallSource.CONTACT_DETAILS_NUMBER_LIST_CALL_BUTTON);
				}
				break;

			case REQUEST_FLIP_All:
				if (RESULT_OK == resultCode && data != null) {
					// The picked number goes to transferCall, which drops it if it normalizes to
					// an empty string.
					transferCall(data.getStringExtra("phoneNumberDisplay"));
				}
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		// Window flags are applied before the layout is inflated, so the screen is already
		// not-fullscreen, kept on and shown over the lock screen when the content appears.
		setLockScreenFlags(false);

		setContentView(R.layout.in_call_main);
		AppUtils.setTransparentStatusBar(this);

		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);

		blackOutHelper = new ProximitySensorController(this, this);
		// Runs before any call-state broadcast arrives, so the wake lock matches the registry's
		// current state from the start.
		updateScreenState();

		this.takeKeyEvents(true);

		// Initializes the objects
		answerControls = (InCallAnswerControls) this.findViewById(R.id.inCallAnswerControls);
		answerControls.setOnTriggerListener(this);

		waitingControls = this.findViewById(R.id.inCallWaitingControls);
		waitingControls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swapActiveCalls();
            }
        });

		// The adapter is reused if it already exists, and the grid is bound to it right after.
		if (null == adapter) {
			adapter = new CallsAdapter();
		}

		callsGrid = (InCallInfoGrid) this.findViewById(R.id.activeCallsGrid);
		callsGrid.setAdapter(adapter);

		recordingIndicator = this.findViewById(R.id.inCallRecording);
		recordingTimer = (Chronometer) this.findViewById(R.id.InCallRecording_Timer);

		// Before Lollipop, the margins of the waiting strip and the call grid are set to zero and
		// a relayout is requested for each.
		if (!BuildInfo.isLollipopOrLater()) {
			// Drop the margins of the waiting controls and the calls grid
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) waitingControls.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
			waitingControls.requestLayout();

			params = (ViewGroup.MarginLayoutParams) callsGrid.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
			callsGrid.requestLayout();
		}

		dialpadFeedback = new DialpadFeedback(this, true);

		// Portrait is forced for the whole in-call screen, whatever the device rotation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if (quitTimer == null) {
			quitTimer = new Timer("Quit-timer");
		}

		// Register screen activity
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

		// This receiver uses the global context registration, unlike the local call-state
		// receiver, so it must be unregistered in onDestroy.
		registerReceiver(screenStateReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		if (null != quitTimer) {
			// The quit timer is cancelled and nulled here; if delayedQuit runs afterwards, it sees
			// null and finishes at once instead of scheduling.
			quitTimer.cancel();
			quitTimer.purge();
			quitTimer = null;
		}

		cancelTimeoutTimer();

		// Unregister screen activity
		unregisterReceiver(screenStateReceiver);

		if(callsGrid != null) {
			callsGrid.release();
		}
		// Releases the proximity controller after the grid; blackOutHelper is always set in
		// onCreate, so no null check is made.
		blackOutHelper.destroy();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// Volume down maps to ADJUST_LOWER and volume up to ADJUST_RAISE; the direction is
				// sent to the SIP layer, not to the system audio stream.
				final int direction = KeyEvent.KEYCODE_VOLUME_DOWN == keyCode ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE;

				final SipCallSession lastCall = callManager.getLastSession();

				// While an incoming call rings, either volume key silences the ringer instead of
				// changing the volume.
				if (null != lastCall && lastCall.isIncoming() && lastCall.isRinging()) {
					SipCommands.silenceRing(this, lastCall.getHttpListenerId());
				} else {
					final SipCallSession activeCall = callManager.getPreferredSession();

					if (null != activeCall) {
						SipCommands.sendAdjustVolume(VoxoxApp.getInstance(),activeCall.getCallId(), direction);
					}
				}
				// Volume keys are always consumed, so the system volume panel never opens on this
				// screen, even when no call exists.
				return true;

			case KeyEvent.KEYCODE_CALL:
			case KeyEvent.KEYCODE_ENDCALL:
				// Call and end-call keys go to the answer controls, which decide whether to answer
				// or hang up.
				return answerControls.onKeyDown(keyCode, event);

			case KeyEvent.KEYCODE_SEARCH:
				// Search is not our concern here
				return true;

			default:
				break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		// These key-up events are consumed to match the key-down handling above, so the superclass
		// never sees them.
		switch (keyCode) {
			case KeyEvent.KEYCODE_CALL:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_SEARCH:
				return true;

			case KeyEvent.KEYCODE_ENDCALL:
				return answerControls.onKeyDown(keyCode, event);

			default:
				return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		dialpadFeedback.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each time the activity returns to the foreground, the state machine's stopSipCalls is
		// called with this activity.
		SipCallsStateMachine.INSTANCE.stopSipCalls(this);

		dialpadFeedback.start();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		AppLog.debug(TAG, "onSaveInstanceState() called");

		// Puts a fixed key and value pair into the bundle before the superclass saves its own
		// state.
		bundle.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

		super.onSaveInstanceState(bundle);
	}

	@Override
	protected void onStart() {
		super.onStart();

		final IntentFilter filter = new IntentFilter();
		filter.addAction("sipCallsState.action.STATE");
		filter.addAction("com.belrorix.voxox.internal.mediamanager.AudioRouter.AUDIO_ROUTE_UPDATE");

		// Call-state updates are received only between onStart and onStop; while the activity is
		// stopped, broadcasts are missed and the next one redraws from the registry.
		LocalBroadcastManager.getInstance(this).registerReceiver(callStateReceiver, filter);

		// The overlay call UI is turned off while this screen is visible and turned back on in
		// onStop.
		setSipActive(false);
	}

	@Override
	protected void onStop() {
		super.onStop();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(callStateReceiver);

		setSipActive(true);
	}

	/**
	 * A one-item adapter: position is ignored and the single item is always the registry's
	 * preferred entry at the moment of the call.
	 */
	private class CallsAdapter extends BaseAdapter {
		@Override
		public Object getItem(int position) {
			return callManager.getPreferredEntry();
		}

		@Override
		public long getItemId(int position) {
			// Uses the preferred session's call id as the stable id, or 0 when there is no entry
			// or session.
			final SipCall call = (SipCall) getItem(position);

			if (null != call) {
				final SipCallSession mainCall = call.getSipCallInfo();
				if (null != mainCall) {
					return mainCall.getCallId();
				}
			}

			return 0;
		}

		@Override
		public int getCount() {
			// The grid always has one slot, even when the registry is empty; getView then returns
			// the card without updating it.
			return 1;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View view = v;

			// A new card is created only when the grid passes no view to recycle; otherwise the
			// passed view is rebound.
			if (null == view) {
				view = new InCallCard(InCallActivity.this, null);
			}

			if (view instanceof InCallCard) {
				// Keeps a reference to the bound card so other methods, such as updateCallerName,
				// can update it outside getView.
				callCard = (InCallCard) view;
				callCard.setOnTriggerListener(InCallActivity.this);

				final SipCall call = (SipCall) getItem(position);

				// The labelled block lets a missing session skip all updates while still returning
				// the view.
				updateCard:
				if (null != call) {
					final SipCallSession mainCall = call.getSipCallInfo();
					if (null == mainCall) {
						break updateCard;
					}

					AppLog.debug(TAG, "InCallCard.getView() : httpListenerId = " + mainCall.getHttpListenerId() + " phoneNumber = "
								+ mainCall.getRemoteContact() + " uid = " + mainCall.getCallId() + " comment = " + mainCall.getStatusText());

					final boolean isConference = isConferenceCall(mainCall);

					// A single confirmed call shows the on-hold state; otherwise an active inbound
					// call shows the confirmed entry in the waiting strip; with neither, the strip
					// is hidden and its timer stopped.
					if (callManager.hasSingleConfirmed()) {
						updateOnHoldCard(call);
					} else if (hasActiveCall()) {
						final SipCall entry = callManager.findConfirmedEntry();

						if (entry != null && entry.getSipCallInfo() != null) {
							updateWaitingCard(entry);
						}
					} else {
						hideWaitingCard();
					}

					boolean hasMergeItemSlot = false;
					// The merge option is offered only with a connected call and more than one
					// session; for example, two sessions give true. A ringing incoming call gets
					// the controls without the merge option.
					if (callManager.hasConnected()) {
						hasMergeItemSlot = callManager.countSessions() > 1;
						answerControls.setCall(mainCall, hasMergeItemSlot);
					} else if (callManager.hasIncomingRinging()){
						answerControls.setCall(mainCall, false);
					}

					callCard.setConference(isConference, primaryCalls);

					// Recording state also switches the lock-screen flags, so this runs on every
					// redraw of the card.
					updateRecordingTimer(call);

					callCard.updateCall(mainCall, audioRoutingState, hasMergeItemSlot);
				}
			}

			return view;
		}
	}

	@Override
	public void onCallAction(final int actionId, final SipCallSession call, final TextView durationView,
			final long startTime, final boolean toVoiceMail) {
		final int action = actionId;

		// Ids that match no case are ignored. Paired ids share one handler and differ only in the
		// flag passed on: for 2 and 4, only 4 sends to voice mail; for 11 and 12, only 11 turns
		// Bluetooth on; for 13 and 14, only 13 turns the speaker on.
		switch (action) {
			case 1:
				clearCall(call);
				break;

			case 3:
				SipCommands.sendBargeCall(InCallActivity.this, call.getHttpListenerId());
				break;

			case 2:
			case 4:
				takeCall(call, 4 == action);
				break;

			case 8:
				// With another active session, the ringing call is accepted and the active one has
				// its hold toggled; with none, the last call is declined instead.
				final SipCallSession srcCall = callManager.getFirstActiveSession();

				if (null != srcCall) {
					answerIncoming(call, srcCall);
				} else {
					declineCall();
				}
				break;

			case 11:
			case 12:
				SipCommands.setBluetoothState(VoxoxApp.getInstance(), 11 == action);
				break;

			case 13:
			case 14:
				SipCommands.setSpeaker(VoxoxApp.getInstance(), 13 == action);
				break;

			case 21:
			case 22:
				toggleRecording(call);
				break;

			case 23:
				// Only this action uses durationView and startTime, which are passed on to the
				// DTMF dialog.
				showDtmfKeypad(call.getCallId(), durationView, startTime);
				break;

			case 9:
			case 10:
				// Both 9 and 10 toggle mute; the mute command targets the first active session,
				// not the call passed in.
				toggleMute();
				break;

			case 16:
				toggleHold(call);
				break;

			case 32:
				finish();
				break;

			case 31:
				// Stops the SIP service and finishes; endCallAndServices already calls finish, so
				// the second call changes nothing.
				endCallAndServices();
				finish();
				break;

			case 29:
				SipCommands.sendMergeCalls(InCallActivity.this);
				break;

			case 28:
				startContactsPicker();
				break;

			case 5:
				// Ids 5, 6 and 7 differ only in the canned text sent to the caller before the call
				// is declined.
				sendMessageAndDecline(call, getString(R.string.menu_incall_answer_with_message_busy));
				break;

			case 6:
				sendMessageAndDecline(call, getString(R.string.menu_incall_answer_with_message_meeting));
				break;

			case 7:
				sendMessageAndDecline(call, getString(R.string.menu_incall_answer_with_message_cant_talk));
				break;

			case 30:
				dismissAdditionalIncomingCall();
				break;
		}
	}

	private void toggleHold(final SipCallSession call) {
		if (null != call) {
			SipCommands.toggleCallHold(VoxoxApp.getInstance(), call.getCallId());
		}
	}

	private SipCallSession getActiveCall() {
		return callManager.getPreferredSession();
	}

	private void clearCall(final SipCallSession call) {
		if (null != call) {
			AppLog.debug(TAG, "clearCall() : callId = " + call.getCallId() + ", httpListenerId = " + call.getHttpListenerId());
			// A null session is ignored; otherwise the hang-up goes through the state machine
			// rather than a direct SIP command.
			SipCallsStateMachine.INSTANCE.hangUp(this, call);
		}
	}

	private void startContactsPicker() {
		final Intent intent = new Intent(this, ContactsListActivity.class);
		intent.putExtra("ContactsActivity.ListMode", ContactsListParentFragment.ContactsListMode.IN_CALL.ordinal());

		startActivityForResult(intent, REQUEST_CONTACT_PICKER);
	}

	private void connectIncomingCall(final String httpListenerId, final SipCall.PendingAction action) {
		AppLog.debug(TAG, "connectIncomingCall() : httpListenerId = " + httpListenerId + ", api request = " + action);

		SipCommands.sendConnectCall(InCallActivity.this, httpListenerId, action);
	}

    private void declineCall() {
        // The activity finishes only when no connected calls remain; finish does not return early,
        // so the last call is declined in either case.
        if (callManager.countConnected() == 0) {
            AppLog.debug(TAG, "declineCall() : finish activity.");
            finish();
        }

		SipCallsStateMachine.INSTANCE.declineLastCall();
	}

	private void dismissKeyguard() {
		KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		// Dismissal is requested only when the keyguard is locked and the device runs Oreo or
		// later; older versions use the window flag set in setLockScreenFlags.
		if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
			if (BuildInfo.isOreoOrLater()) {
				keyguardManager.requestDismissKeyguard(this, null);
			}
		}
	}

    private void endCallAndServices() {
        AppLog.debug(TAG, "endCallActivityAndServices() : called");
		// Stopping the service is requested before finishing, so call handling ends together with
		// the screen.
		final Intent intent = new Intent(this, SipService.class);
		stopService(intent);
		finish();
	}

	boolean hasActiveCall() {
		// "Active call" here means an active inbound call in the registry, and "held call" means
		// exactly one confirmed entry.
		return callManager.hasActiveInbound();
	}

	boolean hasHeldCall() {
		return callManager.hasSingleConfirmed();
	}

	private void setSipActive(final boolean active) {
		SipCallsStateMachine.INSTANCE.showOverlayCallUi(active);
	}

	private boolean isConferenceCall(final SipCallSession mainCall) {
		// A null session is never a conference; otherwise the registry decides by call id.
		return null != mainCall && callManager.isConnectedCall(mainCall.getCallId());
	}

	private String formatPhoneNumber(final String number) {
		final PhoneNumber phoneNumber = PhoneUtils.lookupPhoneNumber(number);

		// Returns the normalized number when the lookup finds one, and the input unchanged
		// otherwise; updateWaitingCard relies on this equality to pick a fallback format.
		return (phoneNumber != null) ? phoneNumber.getNormalizedNumber() : number;
	}

	private void updateCallerName(final SipCall call) {
		if (null == call || null == callCard) {
			return;
		}

		final SipCallSession mainCall = call.getSipCallInfo();
		// A conference opens the end-call card with no number; a single call shows its phone
		// number.
		if (isConferenceCall(mainCall)) {
			callCard.openEndCallCard(null);
		} else {
			final String src = call.getPhoneNumber();
			callCard.openEndCallCard(src);
		}
	}

	/**
	 * handle a disconnected session;
	 */
	private void handleCallDisconnected(final int callId) {
		AppLog.debug(TAG, "handleCallDisconnected() : callId " + callId + " got disconnected");

		final SipCall call = callManager.findByCallId(callId);
		if (null != call) {
			final SipCallSession mainCall = call.getSipCallInfo();

			// A call still waiting for its accept is left alone here; showConnectFailure reports
			// that case with a dialog instead.
			if (null != mainCall && mainCall.isDisconnected()
					&& !call.isAcceptCallPending()) {
				updateCallerName(call);
			}
		}
	}

	/**
	 * Refresh the 2 lists: primary and secondary calls we have.
	 */
	private void refreshCallLists() {
		// Both lists are emptied first, so a non-conference refresh leaves primaryCalls empty, and
		// the reverse.
		primaryCalls.clear();
		secondaryCalls.clear();

		if (callManager.hasConfirmedEntry()) {
			final SipCall entry = callManager.getPreferredEntry();
			if (entry != null) {
				// Exactly one list is filled, chosen by whether the preferred entry is a
				// conference.
				final ArrayList<DisplayNameInfo> entries = entry.isConference() ? primaryCalls : secondaryCalls;
				callManager.collectContacts(entries);
			}
		}
	}

	/**
	 * Shows a failure dialog if accepting the call failed, otherwise schedules the activity to quit.
	 */
	private void showConnectFailure(final int callId) {
		boolean dialogShown = false;

		final SipCall call = callManager.findByCallId(callId);
		// Only a call whose accept is still pending gets the dialog; any other empty-registry
		// case, including an unknown call id, falls through to delayedQuit.
		if (call != null && call.isAcceptCallPending()) {
			//  We have failed to connect the call so we have to notify the user somehow
			// and exit the activity

			final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
			builder.setMessage(R.string.info_could_not_connect_call);
			builder.setTitle(R.string.title_could_not_connect_call);
			builder.setCancelable(false);
			// The dialog cannot be cancelled, so the OK button, which finishes the activity, is
			// the only way out of it.
			builder.setPositiveButton(R.string.action_ok, (dialog, which) -> onDialogOk(dialog, which));

			final AlertDialog alert = builder.create();
			alert.show();
			dialogShown = true;
		}

		if (!dialogShown) {
			delayedQuit();
		}
	}

	/**
	 * Update recorder timer for given call
	 *
	 * @param call
	 * 		- SipCall
	 */
	private void updateRecordingTimer(final SipCall call) {
		final SipCallSession mainCall = call.getSipCallInfo();
		// A missing session counts as not recording, which hides the indicator.
		final boolean isRecording = null != mainCall ? mainCall.isRecording() : false;

		if (isRecording) {
			// While recording, the window goes fullscreen and the chronometer counts from the
			// call's recording start time; when not recording, the timer is hidden but not stopped
			// here.
			setLockScreenFlags(true);
			final long timeMillis = call.getRecordingStartTime();
			recordingIndicator.setVisibility(View.VISIBLE);
			recordingTimer.setBase(timeMillis);
			recordingTimer.start();
		} else {
			setLockScreenFlags(false);
			recordingIndicator.setVisibility(View.GONE);
		}
	}

	private void hideWaitingCard() {
		// Hides the strip and stops its chronometer, which also serves the on-hold state.
		waitingControls.setVisibility(View.GONE);
		stopWaitingTimer();
	}

	/**
	 * Accepts an incoming call and toggles the hold state of the other call
	 *
	 * @param mainCall
	 * 		- the ringing Call
	 * @param otherCall
	 * 		- a CONFIRMED active call
	 */
	private void answerIncoming(final SipCallSession mainCall, final SipCallSession otherCall) {
		if (null != mainCall) {
			// A null ringing call only shows an error toast, but the other call still has its hold
			// toggled below.
			connectIncomingCall(mainCall.getHttpListenerId(), SipCall.PendingAction.ACCEPT_CALL_PENDING);
		} else {
			DialogUtils.showLongToast(R.string.error_answer_call_failed);
		}

		if (null != otherCall) {
			// Put the "old" call on HOLD
			SipCommands.toggleCallHold(VoxoxApp.getInstance(), otherCall.getCallId());
		}

		MixpanelTracker.getInstance().trackCallWaiting();
	}

	/**
	 * Check whether a call with {@code callId} has been disconnected, but NOT merged.
	 *
	 * @param callId
	 * 		- unique call id
	 *
	 * @return true if this a disconnected call
	 */
	private boolean isCallDisconnected(final int callId) {
		boolean isDisconnected = false;

		if (callId >= 0) {
			// A merged call is never reported as disconnected, even if its session says so,
			// because it now lives on in a conference.
			final boolean isMerged = callManager.isEntryFlagged(callId);

			if (!isMerged) {
				final SipCall call = callManager.findByCallId(callId);

				if (call != null) {
					final SipCallSession mainCall = call.getSipCallInfo();
					if (null != mainCall && mainCall.isDisconnected()) {
						isDisconnected = true;
					}
				}
			}

			if (isMerged) {
				AppLog.debug(TAG, "isCallDisconnected() : callId " + callId + " got merged (and now is in a conference call!)");
			} else if (isDisconnected) {
				AppLog.debug(TAG, "isCallDisconnected() : callId " + callId + " got disconnected");
			}
		}

		return isDisconnected;
	}

	private void onDialogOk(DialogInterface dialog, int which) {
		finish();
	}

	/**
	 * Black-out the screen by enabling the alternative overlay.
	 *
	 * @param toVisible
	 * 		true when the blackout should be visible, false
	 */
	private void setBlackOutVisible(boolean toVisible) {
			// Shows or hides the blackout view through the controller's alternative overlay,
			// looked up on every call.
			ProximitySensorController.setAlternativeOverlay(this, findViewById(R.id.InCallBlackOut), toVisible);
	}

	private void cancelTimeoutTimer() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer.purge();
			timeoutTimer = null;
		}
	}

	/**
	 * User tapped on one of the following dialogs: busy, sorry I'm in a meeting, Can't talk now.
	 */
	private void sendMessageAndDecline(final SipCallSession mainCall, final String body) {
		// With no session or an empty remote contact, the method returns early and the call is not
		// declined.
		if (null == mainCall) {
			return;
		}

		final String remoteContact = mainCall.getRemoteContact();
		if (TextUtils.isEmpty(remoteContact)) {
			return;
		}

		String phoneNumber = null;

		// The SIP user part is preferred; if it is empty, the whole remote contact is stripped to
		// plus sign and digits instead.
		final String number = PhoneUtils.getSipUser(remoteContact);
		if (TextUtils.isEmpty(number)) {
			phoneNumber = PhoneNumberHelper.stripToPlusAndDigits(remoteContact);
		} else {
			phoneNumber = PhoneNumberHelper.stripToPlusAndDigits(number);
		}


		// If no digits remain, the caller gets no message and a toast is shown, but the call is
		// still declined below.
		if (TextUtils.isEmpty(phoneNumber)) {
			AppLog.debug(TAG, "sendMessageAndDeclineCall(): " + "Unable to determine phone number for contact: " + remoteContact);
			DialogUtils.showLongToast(R.string.error_incall_can_not_send_message);
		} else {
			final String fromDeviceId = SessionManager.INSTANCE.getDeviceId(this);

			final String toNumber = PhoneNumberHelper.stripToPlusAndDigits(phoneNumber);

			// The cast is needed because the builder's setters return a base builder type; the
			// message goes from this device id to the stripped number.
			SmsMessage message = ((SmsMessage.Builder) new SmsMessage.Builder()
					.setDirection(Message2.MessageDirection.OUTBOUND)
					.setFromAddress(fromDeviceId)
					.setToAddress(toNumber)
					.setBody(body))
					.build();
			MessagesManager.INSTANCE.sendMessage(message);
			MixpanelTracker.getInstance().trackAnsweringMessageCall();
		}

		// Runs after the message is handed to MessagesManager, whether or not a message was built.
		declineCall();
	}

	/**
	 * Sets the fullscreen state and keeps the screen on, also over the lock screen.
	 */
	private void setLockScreenFlags(final boolean locked) {

		int flags;
		// The two fullscreen flags are kept mutually exclusive: one is set and the other cleared,
		// so repeated calls can switch back and forth.
		if (locked) {
			flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			flags = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// The screen is kept on in both modes.
		flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

		// Oreo MR1 and later use the activity methods for show-when-locked and turn-screen-on;
		// Oreo uses the window flags plus a keyguard dismiss request; older versions also add the
		// dismiss-keyguard window flag.
		if (BuildInfo.isOreoMr1OrLater()) {
			dismissKeyguard();

			setShowWhenLocked(true);
			setTurnScreenOn(true);

		} else if (BuildInfo.isOreoOrLater()) {
			dismissKeyguard();
			flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

		} else {
			flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
		}

		// Using the flags as their own mask sets these bits without clearing other window flags.
		getWindow().setFlags(flags, flags);
	}

	private void updateWaitingCard(final SipCall call) {
		final SipCallSession mainCall = call.getSipCallInfo();
		if (null == mainCall) {
			return;
		}

		// The strip is made visible and its timer restarted from the confirmed session's start
		// time before the contact views are filled.
		waitingControls.setVisibility(View.VISIBLE);

		startWaitingTimer(mainCall);

		final TextView contactName = (TextView) waitingControls.findViewById(R.id.InCallWaiting_contact_display_name);
		final ImageView contact1 = (ImageView) waitingControls.findViewById(R.id.InCallWaiting_avatar1);
		final ImageView contact2 = (ImageView) waitingControls.findViewById(R.id.InCallWaiting_avatar2);
		// The second avatar is hidden first and shown again only for a two-person conference.
		contact2.setVisibility(View.GONE);

		final ArrayList<DisplayNameInfo> entries = secondaryCalls;
		// A conference with exactly two contacts shows both photos and a combined name; three or
		// more show the conference icon and text; anything else shows the single number and its
		// photo.
		if (isConferenceCall(mainCall) && entries.size() > 1) {
			if (entries.size() == 2) {
				contact1.setImageBitmap(entries.get(0).getPhoto());
				contact2.setImageBitmap(entries.get(1).getPhoto());

				contact1.setVisibility(View.VISIBLE);
				contact2.setVisibility(View.VISIBLE);

				contactName.setText(CallCardAvatarCache.buildDisplayName(entries, this));
			} else {
				contact1.setImageResource(R.drawable.conference);
				contactName.setText(R.string.info_conference_call);
			}
		} else {
			final String phoneNumber = call.getPhoneNumber();

			final String formattedNumber = formatPhoneNumber(phoneNumber);
			// When the lookup gave back the number unchanged, display formatting is used instead;
			// otherwise the normalized number is shown.
			if (formattedNumber.equals(phoneNumber)) {
				final String formattedNumber2 = PhoneNumberHelper.formatForDisplay(phoneNumber);
				contactName.setText(formattedNumber2);
			} else {
				contactName.setText(formattedNumber);
			}

			contact1.setImageBitmap(PhoneUtils.loadCallerBitmap(phoneNumber));
		}
	}

	private void showDtmfKeypad(final int callId, final TextView durationView, final long startTime) {
		// A new dialog fragment is created on every request, and the field keeps the latest one.
		dialog = DtmfDialogFragment.newInstance(callId, durationView, startTime);
		dialog.setActionListener(this);
		dialog.setCall(getActiveCall());

		// Do not show DTMF dialog when activity is finishing.
		if (!this.isFinishing()) {
			// Showing a fragment while the activity is finishing is skipped, so the dialog is
			// built but never shown.
			dialog.show(getSupportFragmentManager(), "dialog");
		}
	}

	private void updateOnHoldCard(final SipCall call) {
		final SipCallSession mainCall = call.getSipCallInfo();

		if (null != mainCall) {
			// The on-hold case hides the waiting strip and stops its timer, then sets its name
			// text to the on-hold label.
			waitingControls.setVisibility(View.GONE);
			// Stop timer
			stopWaitingTimer();
			final TextView contactName = (TextView) waitingControls.findViewById(R.id.InCallWaiting_contact_display_name);
			contactName.setText(R.string.info_on_hold);
		}
	}

	private void startWaitingTimer(final SipCallSession session) {
		if (session == null) {
			return;
		}

		// Ensure that the timer is really stopped since it's used for both waiting and on hold states
		stopWaitingTimer();

		// The chronometer is looked up once and cached; the waiting strip is always set in
		// onCreate before any timer starts.
		if (null != waitingControls && null == waitingTimer) {
			waitingTimer = (Chronometer) waitingControls.findViewById(R.id.InCallWaiting_Time);
		}

		final long timeMsec = session.getStartTime();

		// Counting starts from the session's start time, so the strip shows elapsed time since
		// that session began, not since it was shown.
		waitingTimer.setBase(timeMsec);
		waitingTimer.start();
	}

	private void stopWaitingTimer() {
		if (null != waitingTimer) {
			waitingTimer.stop();
		}
	}

	/**
	 * Connects an incoming call, or sends it to voice mail, and clears the first active call.
	 */
	private void takeCall(final SipCallSession call, final boolean toVoiceMail) {
		// The first active session is read before the incoming call is connected, and after the
		// connect request it is hung up if it exists, even when the incoming call was null.
		final SipCallSession srcCall = callManager.getFirstActiveSession();

		if (null != call) {
			AppLog.debug(TAG, "takeCall() : id = " + call.getCallId() + ", contact = " + call.getRemoteContact() + ", is it an eavesdrop request? " + toVoiceMail);

			final String remoteName = call.getRemoteName();
			MixpanelTracker.getInstance().trackVoiceCallStart(true, remoteName, MixpanelTracker.CallSource.INCOMING);

			final String httpListenerId = call.getHttpListenerId();
			AppLog.debug(TAG, "takeCall() : httpListenerId = " + httpListenerId);

			// The same connect request either accepts the call or sends it to voice mail,
			// depending on the flag.
			connectIncomingCall(httpListenerId, toVoiceMail ? SipCall.PendingAction.SEND_TO_VM_PENDING : SipCall.PendingAction.ACCEPT_CALL_PENDING);

		} else {
			DialogUtils.showLongToast(R.string.error_answer_call_failed);
		}

		if (null != srcCall) {
			clearCall(srcCall);
		}
	}

	private void toggleMute() {
		// With no active session, the mute action does nothing.
		final SipCallSession srcCall = callManager.getFirstActiveSession();
		if (null != srcCall) {
			SipCommands.toggleCallMute(VoxoxApp.getInstance(), srcCall.getCallId());
		}
	}

	private void swapActiveCalls() {
		// Only runs while an active inbound call exists; hold is toggled on the confirmed entry
		// and on the preferred session, then the state machine's stopSipCalls is called.
		if (hasActiveCall()) {
			final SipCallSession srcCall = callManager.getPreferredSession();
			final SipCall entry = callManager.findConfirmedEntry();

			if (null != entry) {
				SipCommands.toggleCallHold(VoxoxApp.getInstance(), entry.getSipCallInfo().getCallId());
			}

			if (null != srcCall) {
				SipCommands.toggleCallHold(VoxoxApp.getInstance(), srcCall.getCallId());
			}

			SipCallsStateMachine.INSTANCE.stopSipCalls(this);
		}
	}

	private void toggleRecording(final SipCallSession mainCall) {

		// The recording toggle is sent first; the chronometer is stopped only if the session still
		// reports that it was recording.
		SipCommands.toggleCallRecording(this, mainCall.getCallId());

		if (mainCall.isRecording()) {
			recordingTimer.stop();
		}
	}

	/**
	 * Transfer call to a given number (flip current call to it)
	 *
	 * @param numberToFlipCallTo
	 * 		- the number to transfer call to
	 */
	private void transferCall(final String numberToFlipCallTo) {
		final SipCallSession call = callManager.getPreferredSession();

		// The number is stripped to plus sign and digits; an empty result or no preferred session
		// means no transfer is sent.
		final String normalizedNumberToFlipCallTo = PhoneNumberHelper.stripToPlusAndDigits(numberToFlipCallTo);

        if (null != call && !TextUtils.isEmpty(normalizedNumberToFlipCallTo)) {
			AppLog.debug(TAG, "transferCall() : callId = " + call.getCallId() + ", httpListenerId = " + call.getHttpListenerId()
								+ " numberToFlipCallTo = " + numberToFlipCallTo + ", normalized number = " + normalizedNumberToFlipCallTo);

            SipCommands.transferCall(this, call.getCallId(), normalizedNumberToFlipCallTo);
		}
	}

	private void updateScreenState() {
		// The wake lock follows the same rule as the blackout overlay, so it is held only when
		// proximity blackout may apply.
		boolean enabled = shouldActivateProximity();

		blackOutHelper.updateWakeLock(enabled);
	}

	private synchronized void delayedQuit() {
		// Synchronized so that the broadcast path and any other caller schedule at most one quit;
		// later calls return at once.
		if (quitScheduled) {
			return;
		}

		quitScheduled = true;

		// The wake lock is released as soon as the quit is scheduled, not when the activity
		// actually finishes.
		blackOutHelper.releaseWakeLock();

		AppLog.debug(TAG, "delayedQuit() : Start quit timer");
		if (quitTimer != null) {
			// After 3000 ms the task finishes the activity; with a null timer, after onDestroy, it
			// finishes immediately.
			quitTimer.schedule(new QuitTimerTask(), TIMEOUT_DISCONNECT_DELAY_MSEC);
		} else {
			AppLog.debug(TAG, "delayedQuit() : finish with no delay!");
			finish();
		}
	}

	/**
	 * Runs on the timer's own thread and only calls finish.
	 */
	private class QuitTimerTask extends TimerTask {
		@Override
		public void run() {
			AppLog.debug(TAG, "QuitTimerTask().run() : finish now");
			finish();
		}
	}

	private void dismissAdditionalIncomingCall() {
		// The extra incoming call is taken to be the registry's last session; with none, nothing
		// is sent.
		final SipCallSession incomingCall = callManager.getLastSession();
		if (null != incomingCall) {
			AppLog.debug(TAG, "dismissAdditionalIncomingCall() : " + incomingCall.toString());
			SipCommands.sendUserIgnoreCall(this, incomingCall.getHttpListenerId());
		}
	}
}
