package com.belrorix.voxox.ui.calling;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.digi.omni.R;
import com.belrorix.voxox.internal.AvatarManager;
import com.belrorix.voxox.internal.FeatureFlags;
import com.belrorix.voxox.internal.CallData;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.datatypes.DisplayNameInfo;
import com.belrorix.voxox.internal.datatypes.PhoneNumber;
import com.belrorix.voxox.internal.mediamanager.AudioRoutingState;
import com.belrorix.voxox.sip.SipCallSession;
import com.belrorix.voxox.sip.SipUriParser;
import com.belrorix.voxox.ui.calls.CallCardAvatarCache;
import com.belrorix.voxox.ui.contacts.ContactsListActivity;
import com.belrorix.voxox.ui.contacts.ContactsListParentFragment;

import app.util2.AppLog;
import app.util2.DialogUtils;
import app.util2.PhoneNumberHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Card that shows the caller, call state, elapsed time and call controls for one call. It reports
 * user actions to a CallActionListener as integer codes and must live inside an InCallActivity.
 */
public class InCallCard extends FrameLayout implements View.OnClickListener {
    private static final AvatarManager.AvatarStyle avatarStyle = AvatarManager.AvatarStyle.Transparent;
    private final Context context;
    private boolean timerRunning;
    /**
     * Both flags are read once, when the card is built. Add call and merge are gated by the video
     * flag, not by a flag of their own.
     */
    private final boolean recordingAllowed = FeatureFlags.INSTANCE.isEnhancedCallingEnabled();
    private final boolean addCallAllowed = FeatureFlags.INSTANCE.isVideoEnabled();
    private boolean conferenceMode;
    private List<DisplayNameInfo> conferenceMembers;
    private long lastClickTime;
    private SipCallSession call;
    private AudioRoutingState audioState;
    private final ImageView avatar;
    private final ImageView avatarLeft;
    private final ImageView avatarRight;
    private final TextView nameText;
    private final Chronometer elapsedTimer;
    private final TextView statusText;
    private final ViewGroup endCallBar;
    private final ViewGroup joinCallBar;
    private final View joinCallSpacer;
    private final FrameLayout mediaGrid;
    private final LinearLayout inCallControls;
    private final LinearLayout incomingControls;
    private final LinearLayout voicemailControls;
    private final LinearLayout mergeCallsButton;
    private final ImageButton muteButton;
    private final TextView muteLabel;
    private final ImageButton speakerButton;
    private final ImageButton recordButton;
    private final TextView recordLabel;
    private final ImageButton addCallImageButton;
    private final TextView addCallLabel;
    private final ImageButton mergeImageButton;
    private final TextView mergeLabel;
    private final ImageButton flipButton;
    private final TextView transferLabel;
    private final TextView speakerLabel;
    private final ImageButton keypadButton;
    private final ImageView voicemailSpeaker;
    private final ImageView eavesdropIcon;
    private final ImageView ignoreIcon;
    private final ImageView messageResponseIcon;
    private final LinearLayout addCallButton;
    private final LinearLayout declineWithMessageButton;
    private final LinearLayout eavesdropLayout;
    private final LinearLayout ignoreLayout;
    private final LinearLayout voicemailSpeakerLayout;
    private boolean isIncoming;
    private final CallerInfo callerInfo = new CallerInfo();
    private boolean joinPending;
    private String lastDisplayedNumber = "";
    private CallActionListener triggerListener;

    public InCallCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.in_call_card, this, true);
        this.context = context;

        this.avatar = findViewById(R.id.InCall_avatar);
        this.avatarLeft = findViewById(R.id.InCall_avatar_left);
        this.avatarRight = findViewById(R.id.InCall_avatar_right);
        this.nameText = findViewById(R.id.InCall_contact_name_display_name);
        this.elapsedTimer = findViewById(R.id.elapsedTime);
        this.statusText = findViewById(R.id.InCall_status_text);
        this.endCallBar = findViewById(R.id.end_call_bar);
        this.joinCallBar = findViewById(R.id.voicemail_screen_join_call_bar);
        this.joinCallSpacer = findViewById(R.id.join_call_bar_spacer);
        this.mediaGrid = findViewById(R.id.InCall_media_grid);
        this.inCallControls = findViewById(R.id.incall_media_controls);
        this.incomingControls = findViewById(R.id.incomingcall_media_controls);
        this.voicemailControls = findViewById(R.id.voicemailscreen_media_controls);
        LinearLayout speakerLayout = findViewById(R.id.InCall_calling_speaker_button);
        LinearLayout flipLayout = findViewById(R.id.InCall_calling_flip_button);
        LinearLayout recordLayout = findViewById(R.id.InCall_calling_record_button);
        LinearLayout muteLayout = findViewById(R.id.InCall_calling_mute_button);
        this.addCallButton = findViewById(R.id.InCall_calling_add_call_button);
        this.mergeCallsButton = findViewById(R.id.InCall_calling_merge_calls_button);
        this.muteButton = muteLayout.findViewById(R.id.InCall_item_image_button);
        this.muteLabel = muteLayout.findViewById(R.id.InCall_item_text);
        this.speakerButton = speakerLayout.findViewById(R.id.InCall_item_image_button);
        this.recordButton = recordLayout.findViewById(R.id.InCall_item_image_button);
        this.recordLabel = recordLayout.findViewById(R.id.InCall_item_text);
        this.addCallImageButton = addCallButton.findViewById(R.id.InCall_item_image_button);
        this.addCallLabel = addCallButton.findViewById(R.id.InCall_item_text);
        this.mergeImageButton = mergeCallsButton.findViewById(R.id.InCall_item_image_button);
        this.mergeLabel = mergeCallsButton.findViewById(R.id.InCall_item_text);
        this.flipButton = flipLayout.findViewById(R.id.InCall_item_image_button);
        this.transferLabel = flipLayout.findViewById(R.id.InCall_item_text);
        this.speakerLabel = speakerLayout.findViewById(R.id.InCall_item_text);
        this.keypadButton = findViewById(R.id.InCall_calling_keypad_button).findViewById(R.id.InCall_item_image_button);
        this.voicemailSpeaker = findViewById(R.id.Voicemail_screen_speaker);
        this.eavesdropIcon = findViewById(R.id.InCall_calling_eavesdrop);
        this.ignoreIcon = findViewById(R.id.InCall_calling_ignore);
        this.messageResponseIcon = findViewById(R.id.InCall_message_response);
        this.declineWithMessageButton = findViewById(R.id.InCall_Decline_with_message_button);
        this.eavesdropLayout = findViewById(R.id.InCall_calling_eavesdrop_layout);
        this.ignoreLayout = findViewById(R.id.InCall_calling_ignore_layout);
        this.voicemailSpeakerLayout = findViewById(R.id.Voicemail_screen_speaker_layout);

        this.muteButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.calling_mute));
        this.keypadButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.calling_keypad));
        this.speakerButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.calling_speaker));
        this.recordButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.calling_record));
        this.flipButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.flip));
        this.addCallImageButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.calling_plus));
        this.mergeImageButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.calling_merge));
        ((TextView) findViewById(R.id.InCall_calling_keypad_button).findViewById(R.id.InCall_item_text)).setText(R.string.inCall_media_label_keypad);
        ((TextView) findViewById(R.id.InCall_calling_speaker_button).findViewById(R.id.InCall_item_text)).setText(R.string.inCall_media_label_speaker);
        ((TextView) findViewById(R.id.InCall_calling_record_button).findViewById(R.id.InCall_item_text)).setText(R.string.inCall_media_label_record);
        this.muteLabel.setText(R.string.inCall_media_label_mute);
        this.transferLabel.setText(R.string.inCall_media_label_transfer_call);
        this.addCallLabel.setText(R.string.inCall_media_label_add_call);
        this.mergeLabel.setText(R.string.inCall_media_label_merge_call);
        this.avatar.setVisibility(GONE);
        // Clears any avatar a previous card left in the shared cache.
        CallCardAvatarCache.setBitmap(null);
        // Only the end and join buttons go through onClick. Every other control gets its own
        // listener when its layout is shown.
        findViewById(R.id.InCall_endButton).setOnClickListener(this);
        findViewById(R.id.InCall_joinButton).setOnClickListener(this);
    }

    private void dispatchAction(int action) {
        if (this.triggerListener != null) {
            // Each action carries the current call, the name view and the chronometer base. The
            // flag is always false here. With no listener set, the action is dropped.
            this.triggerListener.onCallAction(action, this.call, this.nameText, this.elapsedTimer.getBase(), false);
        }
    }

    private void dispatchToggle(int action, boolean isChecked) {
        if (this.triggerListener != null) {
            AppLog.debug("InCallCard", "onTrigger - whichHandle=" + action);
            AppLog.debug("InCallCard", "onTrigger - isChecked=" + isChecked);
            this.triggerListener.onCallAction(action, this.call, this.nameText, this.elapsedTimer.getBase(), isChecked);
        }
    }

    private void showAddCallControls() {
        this.addCallButton.setVisibility(VISIBLE);
        this.mergeCallsButton.setVisibility(GONE);
        this.addCallImageButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Without the feature, the plan message is shown if there is one; otherwise the
                // tap does nothing.
                if (addCallAllowed) {
                    dispatchToggle(28, false);
                } else {
                    String addCallMessage = SessionManager.INSTANCE.getReachMePlan(context);
                    if (!TextUtils.isEmpty(addCallMessage)) {
                        DialogUtils.showLongText(addCallMessage);
                    }
                }
            }
        });
    }

    private void showMergeControls() {
        this.addCallButton.setVisibility(GONE);
        this.mergeCallsButton.setVisibility(VISIBLE);
        this.mergeImageButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (addCallAllowed) {
                    if (mergeImageButton != null) {
                        // The selected icon is set before the action is sent and isn't reset here.
                        mergeImageButton.setImageResource(R.drawable.calling_merge_selected);
                    }
                    dispatchToggle(29, false);
                } else {
                    String mergeCallMessage = SessionManager.INSTANCE.getReachMePlan(context);
                    if (!TextUtils.isEmpty(mergeCallMessage)) {
                        DialogUtils.showLongText(mergeCallMessage);
                    }
                }
            }
        });
    }

    private void updateSpeakerControls() {
        if (this.audioState == null) {
            this.speakerButton.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.calling_speaker));
            this.speakerLabel.setText(R.string.inCall_media_label_speaker);
        } else if (this.audioState.isBluetooth()) {
            this.speakerButton.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.calling_blue_tooth_active));
            this.speakerLabel.setText(R.string.inCall_media_label_bluetooth);
        } else if (this.audioState.isSpeaker()) {
            this.speakerButton.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.calling_speaker_active));
            this.speakerLabel.setText(R.string.inCall_media_label_speaker);
        } else {
            this.speakerButton.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.calling_speaker));
            this.speakerLabel.setText(R.string.inCall_media_label_speaker);
        }
        this.speakerButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showAudioRouteDialog();
            }
        });
    }

    private void updateMuteControls() {
        this.muteButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onMuteClicked();
            }
        });
        this.muteButton.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
                onMuteLongClick();
                // Returning true consumes the long press, so the tap handler doesn't also run.
                return true;
            }
        });
        // Mute wins over hold when both are set.
        if (this.call != null && this.call.isMuted()) {
            this.muteButton.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.calling_mute_active));
            ((TextView) findViewById(R.id.InCall_calling_mute_button).findViewById(R.id.InCall_item_text)).setText(R.string.inCall_media_label_mute);
        } else if (this.call != null && this.call.isOnHold()) {
            this.muteButton.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.calling_on_hold_active));
            ((TextView) findViewById(R.id.InCall_calling_mute_button).findViewById(R.id.InCall_item_text)).setText(R.string.inCall_media_label_hold);
        } else {
            this.muteButton.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.calling_mute));
            ((TextView) findViewById(R.id.InCall_calling_mute_button).findViewById(R.id.InCall_item_text)).setText(R.string.inCall_media_label_mute);
        }
    }

    private void showVoicemailScreen() {
        this.mediaGrid.setVisibility(VISIBLE);
        this.inCallControls.setVisibility(GONE);
        this.incomingControls.setVisibility(GONE);
        this.voicemailControls.setVisibility(VISIBLE);
        this.endCallBar.setClickable(true);
        this.joinCallBar.setVisibility(VISIBLE);
        this.joinCallSpacer.setVisibility(VISIBLE);
        this.joinCallBar.setClickable(true);
        this.joinCallBar.setEnabled(true);
        this.voicemailSpeaker.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showAudioRouteDialog();
            }
        });
        this.voicemailSpeakerLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showAudioRouteDialog();
            }
        });
    }

    /**
     * joinPending lets action 4 fire once. Only the end and join buttons clear it. While it is
     * set, updateLayoutForCall shows the voicemail screen instead of the in-call controls.
     */
    private void onJoinAction() {
        if (!this.joinPending) {
            this.joinPending = true;
            dispatchAction(4);
        }
    }

    /**
     * Returns null for a connected, answered call and for any state none of the branches match.
     * Callers treat null as "show elapsed time". For example, a disconnected call whose request
     * was terminated gives the missed label, and a connected call still pending answer gives the
     * connecting label.
     */
    private String getStatusText(SipCallSession call,Context context) {
        String statusText = null;
        if (call.isDisconnected()) {
            if (call.isRequestTerminated()) {
                statusText = context.getString(R.string.info_call_state_missed);
            } else {
                statusText = context.getString(R.string.info_call_state_disconnected);
            }
        } else if (!call.isConnected() || call.isPendingAnswer()) {
            if (call.isConnected()) {
                statusText = context.getString(R.string.info_call_state_connecting);
            } else if (call.isActive()) {
                if (call.isIncoming()) {
                    statusText = context.getString(R.string.info_call_state_incoming);
                } else if (call.isInProgress()) {
                    statusText = context.getString(R.string.info_call_state_ringing);
                }
            }
        }
        return statusText;
    }

    private void onDeclineAction() {
        dispatchAction(30);
    }

    private void setupRecordButton() {
        this.recordButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (recordingAllowed) {
                    if (call != null && isClickAllowed()) {
                        boolean isRecording = call.isRecording();
                        if (isRecording) {
                            dispatchAction(22);
                        } else {
                            dispatchAction(21);
                        }
                        // The icon flips before the call confirms the change. The next
                        // updateLayoutForCall resets it from call.isRecording().
                        updateRecordIcon(!isRecording);
                    }
                } else {
                    String callRecordMessage = SessionManager.INSTANCE.getReachMeMessage(context);
                    if (!TextUtils.isEmpty(callRecordMessage)) {
                        DialogUtils.showLongText(callRecordMessage);
                    }
                }
            }
        });
    }

    private void onKeypadAction() {
        dispatchAction(23);
    }

    private void showMessageResponse() {
        DeclineCallWithMessageDialog dialog = DeclineCallWithMessageDialog.newInstance();
        dialog.setOnMessageSelectedListener(this);
        // The context must be an InCallActivity, or the cast throws. The same holds for
        // startTransfer, updateButtons and updateCall.
        dialog.show(((InCallActivity) this.context).getSupportFragmentManager(), null);
    }

    private void onMuteClicked() {
        if (this.call != null && isClickAllowed()) {
            // On hold, a tap sends 16, the same action the long press uses, and the icon goes back
            // to plain mute. The label is always reset to mute on this path.
            if (this.call.isOnHold()) {
                dispatchAction(16);
                this.muteButton.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.calling_mute));
            } else if (this.call.isMuted()) {
                dispatchAction(10);
                this.muteButton.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.calling_mute));
            } else {
                dispatchAction(9);
                this.muteButton.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.calling_mute_active));
            }
            ((TextView) findViewById(R.id.InCall_calling_mute_button).findViewById(R.id.InCall_item_text)).setText(R.string.inCall_media_label_mute);
        }
    }

    private void onMuteLongClick() {
        if (this.call != null && isClickAllowed()) {
            // A long press does nothing on a call that is already on hold. Leaving hold goes
            // through a normal tap.
            if (!this.call.isOnHold()) {
                dispatchAction(16);
                this.muteButton.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.calling_on_hold_active));
                ((TextView) findViewById(R.id.InCall_calling_mute_button).findViewById(R.id.InCall_item_text)).setText(R.string.inCall_media_label_hold);
            }
        }
    }

    private void startTransfer() {
        Intent intent = new Intent(getContext(), ContactsListActivity.class);
        // The list mode is passed as an enum ordinal, so reordering ContactsListMode changes what
        // the receiving screen reads. The result returns to InCallActivity under request code 126.
        intent.putExtra("ContactsActivity.ListMode", ContactsListParentFragment.ContactsListMode.TRANSFER.ordinal());
        ((InCallActivity) this.context).startActivityForResult(intent, 126);
    }

    private void showInCallControls() {
        this.mediaGrid.setVisibility(VISIBLE);
        this.incomingControls.setVisibility(GONE);
        this.inCallControls.setVisibility(VISIBLE);
        this.voicemailControls.setVisibility(GONE);
        this.joinCallBar.setVisibility(GONE);
        this.joinCallSpacer.setVisibility(GONE);
        updateMuteControls();
        this.keypadButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onKeypadAction();
            }
        });
        updateSpeakerControls();
        setupRecordButton();
        // Incoming calls get the merge button and outgoing calls get the add-call button. The two
        // are never shown together.
        if (this.isIncoming) {
            showMergeControls();
        } else {
            showAddCallControls();
        }
        this.flipButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                startTransfer();
            }
        });
    }

    private void showIncomingLayout() {
        this.mediaGrid.setVisibility(VISIBLE);
        this.inCallControls.setVisibility(GONE);
        this.incomingControls.setVisibility(VISIBLE);
        this.voicemailControls.setVisibility(GONE);
        // Incoming calls offer ignore. Other calls offer eavesdrop, which goes through the join
        // action.
        if (this.isIncoming) {
            this.ignoreLayout.setVisibility(VISIBLE);
            this.eavesdropLayout.setVisibility(GONE);
        } else {
            this.ignoreLayout.setVisibility(GONE);
            this.eavesdropLayout.setVisibility(VISIBLE);
        }
        this.joinCallBar.setVisibility(GONE);
        this.joinCallSpacer.setVisibility(GONE);
        this.eavesdropIcon.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onJoinAction();
            }
        });
        this.eavesdropLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onJoinAction();
            }
        });
        this.ignoreIcon.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onDeclineAction();
            }
        });
        this.messageResponseIcon.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showMessageResponse();
            }
        });
        // Needs a non-null call. The decline-with-message button is only ever hidden here, never
        // shown again.
        if (!this.call.hasRemoteContact()) {
            this.declineWithMessageButton.setVisibility(GONE);
        }
    }

    // Lets through at most one action per 2.5 seconds.
    private boolean isClickAllowed() {
        // The timestamp is shared by every throttled control (mute, record, both speaker toggles,
        // end and join), so a tap on a different button within 2500 ms of an accepted one is
        // dropped. Only an accepted click moves the window, so rejected taps don't extend it.
        if (SystemClock.elapsedRealtime() - this.lastClickTime < 2500) {
            return false;
        }
        this.lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    private void setTimerBase(long callStartTime) {
        this.elapsedTimer.setBase(callStartTime);
    }

    /**
     * Used for every control, whatever the parameter names say. A disabled control is faded to 25%
     * opacity and stops taking clicks.
     */
    private void setButtonEnabled(ImageButton muteButton, TextView muteText, boolean enabled) {
        muteButton.setClickable(enabled);
        muteButton.setEnabled(enabled);
        if (enabled) {
            muteButton.setAlpha(1.0f);
            muteText.setAlpha(1.0f);
            return;
        }
        muteButton.setAlpha(0.25f);
        muteText.setAlpha(0.25f);
    }

    private void setViewVisible(View view, boolean visible) {
        int i = 0;
        if (view != null) {
            // 0 is View.VISIBLE and 8 is View.GONE. The view is changed only when it isn't already
            // in the requested state. An INVISIBLE view always ends up VISIBLE or GONE.
            if ((view.getVisibility() != 0 || !visible) && (view.getVisibility() != 8 || visible)) {
                if (!visible) {
                    i = 8;
                }
                view.setVisibility(i);
            }
        }
    }

    /**
     * Needs a non-null call. True only once the call is connected and no longer pending answer.
     */
    private boolean canInteract() {
        return this.call.isConnected() && !this.call.isPendingAnswer();
    }

    /**
     * Hides the chronometer and shows the status text.
     */
    private void showTimer() {
        setViewVisible(this.elapsedTimer, false);
        setViewVisible(this.statusText, true);
    }

    /**
     * Hides the status text and shows the chronometer.
     */
    private void showStatus() {
        setViewVisible(this.statusText, false);
        setViewVisible(this.elapsedTimer, true);
    }

    private void startTimer() {
        // The flag stops repeated updateCall passes from calling start() again on a clock that is
        // already running.
        if (!this.timerRunning) {
            this.elapsedTimer.start();
            this.timerRunning = true;
        }
    }

    private void stopTimer() {
        if (this.timerRunning) {
            this.elapsedTimer.stop();
            this.timerRunning = false;
        }
    }

    /**
     * Nothing happens without an audio state. Unless the adapter exists, is enabled and a headset
     * is connected, the button toggles the speaker directly. Otherwise a chooser dialog opens.
     * getDefaultAdapter returns null on devices without Bluetooth.
     */
    private void showAudioRouteDialog() {
        if (this.audioState != null) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            boolean isBluetoothConnected = this.audioState.isBluetoothHeadsetConnected();
            String dialogTitle;
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled() || !isBluetoothConnected) {
                if (this.audioState.isSpeaker()) {
                    turnOffSpeaker();
                } else {
                    turnOnSpeaker();
                }
            } else {
                dialogTitle = getResources().getString(R.string.audio_source);
                final SpannableString spannableTitle = new SpannableString(dialogTitle);
                spannableTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#33B5E5")), 0, dialogTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                final Dialog dialog = new Dialog(getContext());
                dialog.setContentView(R.layout.media_speaker_dialog);
                dialog.setTitle(spannableTitle);
                dialog.show();
                TextView tvphoneButton = dialog.findViewById(R.id.InCallControls_audio_route_phone);
                TextView tvbluetoothButton = dialog.findViewById(R.id.InCallControls_bluetooth_speaker_button);
                TextView tvspeakerButton = dialog.findViewById(R.id.InCallControls_speaker_button);
                final BluetoothAdapter bluetoothAdapter2 = bluetoothAdapter;
                tvphoneButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // Action 12 is sent before routing away from Bluetooth. The speaker change
                        // that follows still goes through the click throttle, so it is skipped if
                        // another throttled control was accepted in the last 2.5 seconds.
                        if (audioState != null && audioState.isBluetooth()) {
                            dispatchAction(12);
                        }
                        turnOffSpeaker();
                        dialog.dismiss();
                    }
                });
                tvspeakerButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (audioState != null && audioState.isBluetooth()) {
                            dispatchAction(12);
                        }
                        turnOnSpeaker();
                        dialog.dismiss();
                    }
                });
                tvbluetoothButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (audioState != null) {
                            // Adapter and headset are checked again because either can change
                            // while the dialog is open.
                            boolean isBluetoothConnected = audioState.isBluetoothHeadsetConnected();
                            if (bluetoothAdapter2 == null || !bluetoothAdapter2.isEnabled()) {
                                DialogUtils.showLongToast(R.string.incall_controls_bluetooth_disabled);
                            } else if (isBluetoothConnected) {
                                dispatchAction(11);
                                Drawable bluetoothDrawable = ContextCompat.getDrawable(context, R.drawable.calling_blue_tooth_active);
                                String label = getResources().getString(R.string.inCall_media_label_bluetooth);
                                AppLog.debug("InCallCard", "onClick() : trying to redirect call via bluetooth ");
                                speakerButton.setImageDrawable(bluetoothDrawable);
                                speakerLabel.setText(label);
                                voicemailSpeaker.setImageDrawable(bluetoothDrawable);
                            } else {
                                AppLog.debug("InCallCard", "Bluetooth headset not connected");
                                DialogUtils.showLongToast(R.string.incall_controls_bluetooth_disconnected);
                            }
                        }
                        dialog.dismiss();
                    }
                });
                return;
            }
        }
    }

    /**
     * Updates both the main speaker button and the voicemail-screen speaker icon, so the two
     * layouts agree. Nothing changes when the throttle rejects the click.
     */
    private void turnOffSpeaker() {
        if (isClickAllowed()) {
            AppLog.debug("InCallCard", "turn off speaker ");
            dispatchAction(14);
            Drawable dialog_icon = ContextCompat.getDrawable(this.context, R.drawable.calling_speaker);
            String label = getResources().getString(R.string.inCall_media_label_speaker);
            this.speakerButton.setImageDrawable(dialog_icon);
            this.speakerLabel.setText(label);
            this.voicemailSpeaker.setImageDrawable(dialog_icon);
        }
    }

    private void turnOnSpeaker() {
        if (isClickAllowed()) {
            AppLog.debug("InCallCard", "turn on speaker ");
            dispatchAction(13);
            Drawable dialog_icon = ContextCompat.getDrawable(this.context, R.drawable.calling_speaker_active);
            String label = getResources().getString(R.string.inCall_media_label_speaker);
            this.speakerButton.setImageDrawable(dialog_icon);
            this.speakerLabel.setText(label);
            this.voicemailSpeaker.setImageDrawable(dialog_icon);
        }
    }

    /**
     * An in-progress incoming call hides the end bar. A disconnected call greys it and makes it
     * unclickable. Every other case gets a red, clickable bar, and only those branches make a
     * hidden bar visible again.
     */
    private void updateStatus() {
        Context context = getContext();
        if (this.call.isInProgress()) {
            if (this.call.isIncoming()) {
                this.endCallBar.setVisibility(GONE);
            } else if (this.call.isDisconnected()) {
                this.endCallBar.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorTextStdForm));
                this.endCallBar.setClickable(false);
            } else {
                this.endCallBar.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorBgLightRed));
                this.endCallBar.setClickable(true);
                this.endCallBar.setVisibility(VISIBLE);
            }
        } else if (this.call.isDisconnected()) {
            this.endCallBar.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorTextStdForm));
            this.endCallBar.setClickable(false);
        } else {
            this.endCallBar.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorBgLightRed));
            this.endCallBar.setClickable(true);
            this.endCallBar.setVisibility(VISIBLE);
        }
        String statusText = getStatusText(this.call,context);
        // A null or empty status means the chronometer is shown instead of any text.
        if (TextUtils.isEmpty(statusText)) {
            showStatus();
        } else {
            this.statusText.setText(statusText);
            showTimer();
        }
    }

    /**
     * Merge is forced off only when adding calls isn't allowed; otherwise its state is left as it
     * was. Transfer also needs no other active call in InCallActivity and no conference.
     */
    private void updateButtons() {
            if (this.recordingAllowed) {
                setButtonEnabled(this.recordButton, this.recordLabel, canInteract());
            } else {
                setButtonEnabled(this.recordButton, this.recordLabel, false);
            }
            if (this.addCallAllowed) {
                setButtonEnabled(this.addCallImageButton, this.addCallLabel, canInteract());
            } else {
                setButtonEnabled(this.addCallImageButton, this.addCallLabel, false);
                setButtonEnabled(this.mergeImageButton, this.mergeLabel, false);
            }
            setButtonEnabled(this.flipButton, this.transferLabel, !((InCallActivity) this.context).hasActiveCall() && !this.conferenceMode && canInteract());
            setButtonEnabled(this.muteButton, this.muteLabel, canInteract());
    }


    private void updateTimerVisibility(boolean hasHeldCall) {
        // With no call, the chronometer is stopped but stays visible with its last value.
        if (this.call == null) {
            stopTimer();
            showStatus();
            return;
        }
        int callState = this.call.getCallState();
        // States 0 and 6 leave the base alone, so the stopped chronometer keeps its last text,
        // which openEndCallCard reads. The base must be in SystemClock.elapsedRealtime() time,
        // because that is the clock Chronometer counts from.
        if (!(callState == 0 || callState == 6)) {
            setTimerBase(this.call.getStartTime());
        }
        // State 3 shows the status text without starting the clock. State 5 starts the clock
        // unless the call is on hold. Other states change nothing.
        switch (callState) {
            case 0:
            case 6:
                stopTimer();
                if (this.call.isDeclined() || this.call.isRequestTerminated()) {
                    showTimer();
                    return;
                } else {
                    showStatus();
                    return;
                }
            case 1:
                startTimer();
                return;
            case 3:
                showTimer();
                return;
            case 5:
                if (!this.call.isOnHold()) {
                    startTimer();
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void updateLayoutForCall() {
        // A disconnected call keeps whichever controls were shown last. Only the record icon below
        // is refreshed.
        if (this.call.isDisconnected()) {
            this.call.isRequestTerminated();
        } else if (this.call.isOnHold() || this.call.isPendingAnswer() || this.call.isConnected()) {
            if (this.joinPending) {
                showVoicemailScreen();
            } else {
                showInCallControls();
            }
        } else if (this.call.isActive()) {
            if (this.call.isIncoming()) {
                showIncomingLayout();
            } else if (this.call.isInProgress()) {
                if (this.joinPending) {
                    showVoicemailScreen();
                } else {
                    showInCallControls();
                }
            } else if (this.call.isConnected()) {
                if (this.joinPending) {
                    showVoicemailScreen();
                } else {
                    showInCallControls();
                }
            }
        }
        // Resyncs the record icon with the call, overriding the icon chosen when the record button
        // was tapped.
        updateRecordIcon(this.call.isRecording());
    }

    private void updateAvatarsAndName() {
        if (this.conferenceMode) {
            // With one member or none, nothing on the card changes, not even the name.
            if (this.conferenceMembers != null && this.conferenceMembers.size() > 1) {
                int i = 0;
                // Members fill the left, centre and right slots in list order. Anyone past the
                // third is ignored.
                for (DisplayNameInfo name : this.conferenceMembers) {
                    if (i <= 2) {
                        ImageView target = null;
                        switch (i) {
                            case 0:
                                target = this.avatarLeft;
                                break;
                            case 1:
                                target = this.avatar;
                                break;
                            case 2:
                                target = this.avatarRight;
                                break;
                        }
                        if (target == null) {
                            break;
                        }
                        Bitmap photo = name.getPhoto();
                        if (photo != null) {
                            target.setImageBitmap(photo);
                            target.setVisibility(VISIBLE);
                        } else {
                            target.setVisibility(GONE);
                        }
                        i++;
                    } else {
                        break;
                    }
                }
                // After the loop, the centre slot gets the shared conference avatar and the side
                // slots are hidden, so the per-member photos set above don't remain visible. The
                // conference bitmap is also stored in CallCardAvatarCache.
                this.nameText.setText(CallCardAvatarCache.buildDisplayName(this.conferenceMembers, getContext()));
                Bitmap bitmap = AvatarManager.INSTANCE.getConferenceAvatar(avatarStyle);
                this.avatar.setImageBitmap(bitmap);
                this.avatar.setVisibility(VISIBLE);
                this.avatarLeft.setVisibility(GONE);
                this.avatarRight.setVisibility(GONE);
                CallCardAvatarCache.setBitmap(bitmap);
                return;
            }
            return;
        }
        this.avatarLeft.setVisibility(GONE);
        this.avatarRight.setVisibility(GONE);
        if (this.call != null) {
            String remoteContact = this.call.getRemoteContact();
            // Redrawing is skipped when the remote contact matches the last one shown, ignoring
            // case. The stored value has "pushcall" removed before it is parsed.
            if (remoteContact != null && !remoteContact.equalsIgnoreCase(this.lastDisplayedNumber)) {
                this.lastDisplayedNumber = remoteContact.replace("pushcall", "");
                SipUriParser.ParsedUri parsed = SipUriParser.parse(this.lastDisplayedNumber);
                SpannableString displayText = new SpannableString(SipUriParser.getDisplayName(remoteContact));
                displayText.setSpan(TextUtils.TruncateAt.MARQUEE, 0, displayText.length() - 1, 18);
                this.nameText.setText(displayText);
                // -1 repeats the marquee without limit. The marquee only scrolls while the view is
                // focused or selected, hence the focus request.
                this.nameText.setMarqueeRepeatLimit(-1);
                this.nameText.requestFocus();
                if (!TextUtils.isEmpty(parsed.number)) {
                    SpannableString displayNumber = new SpannableString(PhoneNumberHelper.formatForDisplay(parsed.number));
                    displayNumber.setSpan(TextUtils.TruncateAt.MARQUEE, 0, displayNumber.length() - 1, 18);
                    // The call's own display name, when present, is used instead of the parsed
                    // number as the key for the contact lookup.
                    String displayName = this.call.getDisplayName();
                    if (TextUtils.isEmpty(displayName)) {
                        this.callerInfo.setNumber(parsed.number);
                    } else {
                        this.callerInfo.setNumber(displayName);
                    }
                    if (this.callerInfo.hasNumber()) {
                        this.nameText.setText(this.callerInfo.getDisplayName(displayNumber.toString()));
                        Bitmap associatedImage = this.callerInfo.getAvatar();
                        // If no contact or no avatar is found, the avatar keeps its earlier
                        // visibility. The constructor starts it hidden.
                        if (associatedImage != null) {
                            this.avatar.setVisibility(VISIBLE);
                            this.avatar.setImageBitmap(associatedImage);
                            return;
                        }
                    }
                }
            }
        }
    }

    private void updateRecordIcon(boolean isRecording) {
        if (isRecording) {
            this.recordButton.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.calling_record_active));
        } else {
            this.recordButton.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.calling_record));
        }
    }

    public void openEndCallCard(String phoneNumber) {
        Bitmap associatedImage = null;
        String name = this.callerInfo.getDisplayName(phoneNumber);
        // In conference mode, the joined member names replace the caller name and the number is
        // sent empty.
        if (this.conferenceMode) {
            name = CallCardAvatarCache.buildDisplayName(this.conferenceMembers, getContext());
            phoneNumber = "";
        } else if (!TextUtils.isEmpty(phoneNumber)) {
            // For a single caller, the matched contact's best number replaces the callerInfo name.
            // Its avatar is cached before the end card opens.
            PhoneNumber matchNumber = CallData.INSTANCE.findPhoneNumber(phoneNumber);
            associatedImage = AvatarManager.INSTANCE.getContactAvatarForNumber(matchNumber, avatarStyle);
            name = matchNumber.getBestNumber();
            CallCardAvatarCache.setBitmap(associatedImage);
        }
        // The end card opens only when there is a name or a number to show. totalTime is the
        // chronometer text exactly as displayed, such as "02:15".
        if (!TextUtils.isEmpty(name) || !TextUtils.isEmpty(phoneNumber)) {
            Intent i = new Intent();
            i.setClass(getContext(), EndCallCardActivity.class);
            i.putExtra("totalTime", this.elapsedTimer.getText().toString());
            i.putExtra("name", name);
            i.putExtra("number", phoneNumber);
            getContext().startActivity(i);
        }
    }

    public void setConference(boolean isConference, ArrayList<DisplayNameInfo> conferenceMembers) {
        this.conferenceMode = isConference;
        this.conferenceMembers = conferenceMembers;
    }

    /**
     * Synchronized, so two updates can't interleave their field writes and view refreshes. The
     * helpers inside dereference call, so they run only for a non-null call. The timer step runs
     * either way. Button enablement comes last and reads the state the earlier steps used.
     */
    public synchronized void updateCall(SipCallSession call, AudioRoutingState audioState, boolean isIncoming) {
        this.call = call;
        this.audioState = audioState;
        this.isIncoming = isIncoming;
        if (call != null) {
            updateAvatarsAndName();
            updateStatus();
            updateLayoutForCall();
            updateButtons();
        }
        updateTimerVisibility(((InCallActivity) this.context).hasHeldCall());
    }

    @Override
    public void onClick(View v) {
        if (isClickAllowed()) {
            int id = v.getId();
            // joinPending is cleared first, whatever branch follows. The branches are checked in
            // this order: no call (31), in-progress incoming call (8), any call not yet
            // disconnected (1), disconnected call (32). The bar is greyed at once, before any
            // state update arrives.
            if (R.id.InCall_endButton == id) {
                this.joinPending = false;
                if (this.call == null) {
                    dispatchAction(31);
                } else if (this.call.isInProgress() && this.call.isIncoming()) {
                    this.endCallBar.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorTextStdForm));
                    dispatchAction(8);
                } else if (!this.call.isDisconnected()) {
                    dispatchAction(1);
                    this.endCallBar.setBackgroundColor(ContextCompat.getColor(this.context,R.color.colorTextStdForm));
                } else if (this.call.isDisconnected()) {
                    dispatchAction(32);
                }
            } else if (R.id.InCall_joinButton == id) {
                // Switches straight to the in-call controls without waiting for the next
                // updateCall.
                dispatchAction(3);
                this.joinPending = false;
                showInCallControls();
            }
        }
    }

    public void setOnTriggerListener(CallActionListener listener) {
        this.triggerListener = listener;
    }

    /**
     * Positions 0, 1 and 2 map to actions 5, 6 and 7. Any other position is ignored.
     */
    public void dispatchChoice(int pos) {
        switch (pos) {
            case 0:
                dispatchAction(5);
                return;
            case 1:
                dispatchAction(6);
                return;
            case 2:
                dispatchAction(7);
                return;
            default:
                return;
        }
    }


    private class CallerInfo {
        private PhoneNumber number;

        private Bitmap getAvatar() {
            return AvatarManager.INSTANCE.getContactAvatarForNumber(this.number, InCallCard.avatarStyle);
        }

        /**
         * With a contact, its best number is formatted for display, or defaultName is when the
         * best number is empty. Without a contact, defaultName is returned unformatted.
         */
        private String getDisplayName(String defaultName) {
            String name = null;
            if (hasNumber()) {
                name = this.number.getBestNumber();
                if (TextUtils.isEmpty(name)) {
                    name = defaultName;
                }
            }
            if (name != null) {
                name = PhoneNumberHelper.formatForDisplay(name);
            } else {
                name = defaultName;
            }
            return name;
        }

        /**
         * Each call does a fresh lookup, and its result replaces the previous contact, whatever it
         * is.
         */
        private void setNumber(String phoneNumber) {
            this.number = CallData.INSTANCE.findPhoneNumber(phoneNumber);
        }

        private boolean hasNumber() {
            return this.number != null;
        }
    }
}
