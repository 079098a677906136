package com.belrorix.voxox.ui.calling;

import android.widget.TextView;

import com.belrorix.voxox.sip.SipCallSession;

/**
 * Used to notify call actions requested from a call view.
 */
public interface CallActionListener {

    /**
     * Callback triggered to notify call actions.
     *
     * @param action       Specifies the action requested.
     * @param call         The call we are trying to interact with.
     * @param callingText  {@link TextView} value replication.
     * @param callBaseTime Timer for the ongoing call.
     * @param onHold       Hold flag passed along with the action.
     */
    void onCallAction(int action, SipCallSession call, TextView callingText, long callBaseTime, boolean onHold);
}
