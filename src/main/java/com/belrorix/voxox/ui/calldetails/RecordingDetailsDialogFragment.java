/*
 * Shows one voicemail or recorded call in a full-screen dialog and lets the user play, delete or
 * call back. onCreate reads the record from the arguments, works out the display strings and marks
 * the matching message as read. onCreateView fills the layout and builds a VoicemailPlayer over
 * the root view. It can start playback by clicking the status view. The speakerphone listener
 * saves the activity's volume stream and switches it to the voice-call stream. onDestroyView turns
 * the speakerphone off, stops the player and restores the saved stream.
 */
package com.belrorix.voxox.ui.calldetails;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.digi.omni.R;
import com.belrorix.voxox.internal.CallHistoryManager;
import com.belrorix.voxox.internal.MessagesManager;
import com.belrorix.voxox.internal.NotificationsGenerator;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.datatypes.CallRecord;
import com.belrorix.voxox.internal.datatypes.Message2;
import com.belrorix.voxox.internal.datatypes.VoicemailOrRecordedCall;
import com.belrorix.voxox.sip.SipCallsStateMachine;
import com.belrorix.voxox.ui.contacts.CallerIdDialogFragment;

import app.util2.AppLog;
import app.util2.AppUtils;
import app.util2.BuildInfo;
import app.util2.MixpanelTracker;
import app.util2.PhoneNumberHelper;
import app.util2.TimeFormatter;

public class RecordingDetailsDialogFragment extends DialogFragment implements
        CallerIdDialogFragment.OnUserSelectCallerIdListener {

    /**
     * Set from the "call" argument in onCreate. onCreateView reads it without a null check, so the
     * arguments must carry a record.
     */
    private VoicemailOrRecordedCall callRecord;
    private String phoneNumber;
    private String contactName;
    private String dateTime;
    private String totalDuration;
    private String transcript;
    /**
     * True when the stripped phone number is empty, including when the record has no phone number
     * at all. It disables the call button and skips binding its click listeners.
     */
    private boolean numberMissing;
    /**
     * Built in onCreateView, so onPause checks it for null.
     */
    private VoicemailPlayer player;
    /**
     * Written by SpeakerphoneToggleListener and restored in onDestroyView. Both steps run only on
     * Lollipop or later.
     */
    private int savedVolumeStream;

    /**
     * Places the call only while the fragment has a live, non-finishing activity; otherwise the
     * request is dropped without notice. The call button and the caller-id picker both use it.
     */
    private void dialNumber(String phone) {
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            SipCallsStateMachine.INSTANCE.callWithListener(activity, phone, MixpanelTracker.CallSource.RECENT_CALLS_CALL_BUTTON);
        }
    }

    /**
     * The cast throws ClassCastException for any record that is not a VoicemailOrRecordedCall.
     * onCreate and onCreateView read the two argument keys back.
     */
    public static RecordingDetailsDialogFragment newInstance(CallRecord record, boolean startPlayingOnLaunch) {
        RecordingDetailsDialogFragment fragment = new RecordingDetailsDialogFragment();
        final VoicemailOrRecordedCall r = (VoicemailOrRecordedCall) record;

        Bundle args = new Bundle();
        args.putBoolean("startPlayingOnLaunch", startPlayingOnLaunch);
        args.putParcelable("call", r);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Close only dismisses. Delete removes the message, refreshes the calls list, then dismisses.
     * The call button gets listeners only when a number exists. A tap dials the formatted number.
     * A long press opens the caller-id picker with this fragment as its listener, so the choice
     * comes back through onCallerIdSelected.
     */
    private void bindListeners(View v) {
        v.findViewById(R.id.CallDetail_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        v.findViewById(R.id.CallDetails_delete_msg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The local timestamp is the message key, the same one onCreate uses to find the
                // message to mark as read.
                MessagesManager.INSTANCE.deleteMessage(callRecord.getLocalTimestamp());
                CallHistoryManager.INSTANCE.refreshCallsView();
                dismiss();
            }
        });

        if (!numberMissing) {
            final View callButton = v.findViewById(R.id.CallDetails_call_contact);
            if (callButton != null) {
                callButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialNumber(phoneNumber);
                    }
                });

                callButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        final DialogFragment dialog = CallerIdDialogFragment.newInstance(phoneNumber,
                                1, RecordingDetailsDialogFragment.this);
                        // Showing needs an attached fragment manager, so a long press after
                        // detachment does nothing but still reports the event as handled.
                        if (isAdded()) {
                            dialog.show(getParentFragmentManager(), CallerIdDialogFragment.class.getSimpleName());
                        }
                        return true;
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing the player also gives up audio focus.
        if (player != null) {
            player.pausePlayback();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            callRecord = args.getParcelable("call");
            if (callRecord != null) {
                // A record without a phone number yields an empty string, which sets numberMissing
                // below. Display formatting is applied to the stripped value, not the raw one.
                String extractedPhone = (callRecord.getPhoneNumber() != null) ? PhoneNumberHelper.stripToPlusAndDigits(callRecord.getPhoneNumber().getNumber()) : "";
                this.phoneNumber = PhoneNumberHelper.formatForDisplay(extractedPhone);

                this.contactName = callRecord.getDisplayName();
                this.transcript = callRecord.getBody();
                this.numberMissing = TextUtils.isEmpty(extractedPhone);
                this.dateTime = AppUtils.formatCallDetailDate(callRecord.getServerTimestamp());
                this.totalDuration = TimeFormatter.formatElapsedMs(callRecord.getDuration());

                // mark the record as consumed if is new
                final MessagesManager manager = MessagesManager.INSTANCE;
                // A missing message is reported as invalid device data and nothing is marked. A
                // new message marks its whole thread, keyed by subject and category, as
                // READ_LOCALLY, and its status-bar notification is updated.
                Message2 message = manager.getMessage(callRecord.getLocalTimestamp());
                if (message == null) {
                    MixpanelTracker.getInstance().trackInvalidDeviceData("RecordingDetailsDialogFragment",
                            "markAsRead() ", callRecord.toString());
                } else if (message.isNew()) {
                    // change to read
                    manager.markThreadRead(message.getSubject(), message.getCategory(),
                            Message2.MessageStatus.READ_LOCALLY);
                    // clear in the notification statusbar if needed
                    new NotificationsGenerator().updateVoiceMessageNotification(message);
                }

                // Set only when a record was parsed; without one the dialog keeps the default
                // style.
                setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialog);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug("RecordingDetailsDialogFragment", "onCreateView()");

        // Window features must be requested before the dialog's content is set, which is why this
        // comes before inflation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View rootView = inflater.inflate(R.layout.dialog_vmorrc_details, container);
        final TextView contactNameView = (TextView) rootView.findViewById(R.id.contact_name);
        contactNameView.setText(contactName);

        final TextView dateTimeView = (TextView) rootView.findViewById(R.id.datetime);
        dateTimeView.setText(dateTime);

        final TextView totalDurationView = (TextView) rootView.findViewById(R.id.MediaPlayer_song_total_duration_label);
        totalDurationView.setText(totalDuration);

        final TextView transcriptView = (TextView) rootView
                .findViewById(R.id.CallDetails_transcript);
        // An empty transcript leaves the layout's own text and styling in place.
        if (!TextUtils.isEmpty(transcript)) {
            transcriptView.setText(transcript);
            transcriptView.setTypeface(null, Typeface.NORMAL);
        }

        final Message2.MessageCategory messageType = CallRecord.toCallLogType(callRecord.getCallType());
        // The player looks up its views in rootView, so it must be built after inflation. It
        // receives the message id and category rather than the message, so it looks the message up
        // only at click time.
        player = new VoicemailPlayer(getActivity(), rootView, callRecord.getMessageId(), messageType);

        final View statusView = rootView.findViewById(R.id.MediaPlayer_view_status);
        // The player is the click listener: the first tap loads or downloads the audio, and later
        // taps toggle play and pause.
        statusView.setOnClickListener(player);

        final ImageButton speakerphoneToggleButton = (ImageButton) rootView.findViewById(R.id.MediaPlayer_speakerphone);
        // Building this listener switches the activity's volume stream and saves the old one,
        // which onDestroyView later restores.
        speakerphoneToggleButton.setOnClickListener(new SpeakerphoneToggleListener(VoxoxApp.getInstance(),
                speakerphoneToggleButton, player));

        final SeekBar seekbarView = (SeekBar) rootView.findViewById(R.id.MediaPlayer_seekbar);
        // A range of 0–100 matches the progress value the player computes on each tick.
        seekbarView.setProgress(0);
        seekbarView.setMax(100);

        // Button call contact enabled
        final View callButton = rootView.findViewById(R.id.CallDetails_call_contact);
        // Disabled when there is no number; bindListeners then also skips its listeners.
        callButton.setEnabled(!numberMissing);

        bindListeners(rootView);
        // Autoplay simulates a tap after all listeners are bound, so it follows the same path as a
        // user tap.
        if (getArguments().getBoolean("startPlayingOnLaunch")) {
            statusView.callOnClick();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Teardown order: the speakerphone is forced off, the player is released and its proximity
        // controller destroyed, then the volume stream is restored.
        AudioManager audioManager = (AudioManager) VoxoxApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(false);
        }

        player.stopAudioRouting();
        // restore the volume stream for the activity
        if (BuildInfo.isLollipopOrLater()) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.setVolumeControlStream(savedVolumeStream);
            }
        }
    }

    @Override
    public void onCallerIdSelected(String displayName, String callerId) {
        // Dials the caller id chosen in the picker, not the record's own number.
        dialNumber(callerId);
    }

    /**
     * An inner class because it writes the fragment's savedVolumeStream.
     */
    private class SpeakerphoneToggleListener implements View.OnClickListener {

        private final ImageButton button;
        private final VoicemailPlayer player;
        private final AudioManager audioManager;

        SpeakerphoneToggleListener(Context ctx, ImageButton speakerphoneToggleButton, VoicemailPlayer player) {
            this.button = speakerphoneToggleButton;
            this.player = player;
            this.audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            // take the control of the volume, the speaker should not answer to the volume
            // down and up (phone physical keys)
            final Activity activity = getActivity();
            // With the voice-call stream selected, the hardware volume keys adjust call volume
            // while this dialog is open. The speaker starts off, matching the inactive icon.
            if (this.audioManager != null && activity != null) {
                this.audioManager.setSpeakerphoneOn(false);
                if (BuildInfo.isLollipopOrLater()) {
                    savedVolumeStream = activity.getVolumeControlStream();
                    activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (this.audioManager != null) {
                // Switches between earpiece and speaker. Before Lollipop the mode is also set:
                // MODE_IN_CALL for the earpiece, MODE_NORMAL for the speaker. After each switch
                // the player re-checks whether it is playing on the earpiece, which decides the
                // proximity wake lock.
                if (audioManager.isSpeakerphoneOn()) {
                    if (!BuildInfo.isLollipopOrLater()) {
                        this.audioManager.setMode(AudioManager.MODE_IN_CALL);
                    }
                    this.audioManager.setSpeakerphoneOn(false);
                    this.button.setImageResource(R.drawable.calling_speaker);
                    player.refreshAudioRoute();
                } else {
                    if (!BuildInfo.isLollipopOrLater()) {
                        this.audioManager.setMode(AudioManager.MODE_NORMAL);
                    }
                    this.audioManager.setSpeakerphoneOn(true);
                    this.button.setImageResource(R.drawable.calling_speaker_active);
                    player.refreshAudioRoute();
                }
            }
        }
    }
}
