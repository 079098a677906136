package com.belrorix.voxox.ui.calling;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.digi.omni.R;
import com.belrorix.voxox.sip.SipCallSession;
import com.belrorix.voxox.utils.sip.Dialpad;

import app.util2.AppLog;
import app.util2.AppUtils;
import app.util2.PhoneNumberHelper;

/**
 * Full-screen dialog used to send in-call DTMF (Dual-tone multi-frequency) signaling.
 */
public class DtmfDialogFragment extends DialogFragment implements Dialpad.DialKeyListener {
    private TextView contactNameText;
    private TextView digitsText;
    private TextView statusText;
    private Chronometer elapsedTimeView;
    private Button hideButton;
    private Button declineButton;
    /**
     * These three values are static, so every instance shares whatever the last newInstance and
     * setCall calls stored. They are not kept in the arguments Bundle.
     */
    private static String contactName;
    private static long callBaseTime;
    private static SipCallSession currentCall;
    private String pushCallTag = "";
    private CallActionListener actionListener;

    /**
     * Interface used to notify dialpad keys pressed.
     */
    public interface DtmfKeyListener {
        /**
         * @param callId   The id of the ongoing call where the key was pressed.
         * @param keyCode  The code of the key pressed.
         * @param duration The duration reported by the dialpad for the key.
         * @see KeyEvent
         */
        public abstract void onDtmfKey(int callId, int keyCode, int duration);
    }

    /**
     * Creates and returns a new instance of {@link DtmfDialogFragment}.
     *
     * @param callId       The id of the associated call.
     * @param nameView     The {@link TextView} holding the contact name to display.
     * @param callBaseTime The base time of the call chronometer.
     * @return instance of {@link DtmfDialogFragment}.
     */
    public static DtmfDialogFragment newInstance(int callId, TextView nameView, long callBaseTime) {
        DtmfDialogFragment fragment = new DtmfDialogFragment();
        // The name is read once here, so later changes to nameView do not reach an open dialog.
        contactName = PhoneNumberHelper.formatForDisplay(nameView.getText().toString());
        DtmfDialogFragment.callBaseTime = callBaseTime;
        Bundle args = new Bundle();
        args.putInt("call_id", callId);
        fragment.setArguments(args);
        return fragment;
    }

    private void notifyCallAction(int action) {
        if (actionListener != null) {
            // Only the action and the call are passed through. The TextView, base time and hold
            // flag are always null, 0 and false from this dialog.
            actionListener.onCallAction(action, currentCall, null, 0, false);
        }
    }

    private void updateDialogWindowSize() {
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // While the keyguard is locked, the window is sized to the display's pixel size
            // instead of MATCH_PARENT.
            if (AppUtils.isKeyguardLocked()) { // Update size in case the application is in locked state.
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;
                dialog.getWindow().setLayout(width, height);
            } else {
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * Requires setCall with a non-null call before onResume, because currentCall is dereferenced
     * without a check. Disconnected is tested first, so a dropped call never shows the on-hold
     * text. On hold and pending answer share the same text.
     */
    private void updateStatusText() {
        if (currentCall.isDisconnected()) {
            if (currentCall.isRequestTerminated()) {
                statusText.setText(getActivity().getString(R.string.info_call_state_missed));
            } else {
                statusText.setText(getActivity().getString(R.string.info_call_state_disconnected));
            }
        } else if (currentCall.isOnHold() || currentCall.isPendingAnswer()) {
            statusText.setText(getActivity().getString(R.string.info_on_hold));
        } else if (currentCall.isConnected()) {
            statusText.setVisibility(View.GONE);
        } else if (currentCall.isActive()) {
            if (currentCall.isIncoming()) { // Call is incoming
                String voxoxText = getActivity().getString(R.string.application_name);
                statusText.setText(getActivity().getString(R.string.info_call_state_voxox_incoming, voxoxText));
            } else if (currentCall.isInProgress()) {
                statusText.setText(getActivity().getString(R.string.info_call_state_ringing));
            } else if (currentCall.isConnected()) {
                statusText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        updateStatusText();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.in_call_dialpad, null, false);
        ((Dialpad) view.findViewById(R.id.dtmf_dial_pad)).setOnDialKeyListener(this);

        contactNameText = (TextView) view.findViewById(R.id.dtmf_contact_name_display_name);
        digitsText = (TextView) view.findViewById(R.id.dtmf_digitsText);
        elapsedTimeView = (Chronometer) view.findViewById(R.id.dtmf_elapsed_time);
        statusText = (TextView) view.findViewById(R.id.dtmf_status_text);
        declineButton = (Button) view.findViewById(R.id.dtmf_decline_button);
        hideButton = (Button) view.findViewById(R.id.dtmf_hide_button);

        // Create the dialog
        Dialog dialog = new Dialog(getActivity(), R.style.SplashScreen);
        // Window features must be requested before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.show();

        // Set dialog information
        contactNameText.setText(contactName);
        // Reusing the caller's chronometer base continues the call's elapsed time instead of
        // restarting it at zero.
        elapsedTimeView.setBase(callBaseTime);
        elapsedTimeView.start();

        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Action code 1 goes to the listener. The dialog does not dismiss itself here.
                notifyCallAction(1);
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only volume keys are forwarded to the activity so call volume still works.
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    getActivity().dispatchKeyEvent(event);
                }
                // Returning true consumes every key, including Back. Back therefore does not
                // cancel the dialog even though it is cancelable.
                return true;
            }
        });

        return dialog;
    }

    /**
     * Loads the call information to display.
     *
     * @param call the active call we're displaying information about.
     */
    public synchronized void setCall(SipCallSession call) {
        // A null call is still stored, which clears the previous one.
        currentCall = call;
        if (call == null) {
            return;
        }
        String remoteContact = call.getRemoteContact();
        // The tag is refreshed only when the contact differs (ignoring case) from the stored tag.
        // Every "pushcall" substring is removed.
        if (remoteContact != null && !remoteContact.equalsIgnoreCase(pushCallTag)) {
            pushCallTag = remoteContact.replace("pushcall", "");
        }
    }

    /**
     * Setter for the interface used to perform application specific actions in the main activity.
     *
     * @param listener The listener interface for receiving call actions events.
     */
    public void setActionListener(CallActionListener listener) {
        actionListener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDialKey(int keyCode, int duration) {
        contactNameText.setVisibility(View.GONE);
        digitsText.setVisibility(View.VISIBLE);
        // The KeyEvent is built only to map the key code to its digit character through
        // getNumber().
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        String digits = digitsText.getText().toString() + event.getNumber();
        digitsText.setText(digits);
        // If the hosting activity is not a DtmfKeyListener, the digit is displayed but nothing is
        // sent.
        if (getActivity() instanceof DtmfKeyListener) {
            // getInt returns 0 when "call_id" is absent. Only negative ids are rejected, and the
            // digit stays displayed either way.
            int callId = getArguments().getInt("call_id");
            if (callId >= 0) {
                ((DtmfKeyListener) getActivity()).onDtmfKey(callId, keyCode, duration);
            } else {
                AppLog.warn("DtmfDialogFragment", "Impossible to find the call associated to this view");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateDialog, so getDialog() is non-null by now and the window can be
        // sized.
        updateDialogWindowSize();
    }
}
