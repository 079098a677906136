package com.belrorix.voxox.ui.preferences.call;

import com.digi.omni.R;
import com.belrorix.voxox.sip.SipCallsStateMachine;

/**
 * Shown before each outgoing call when outbound call setup is on: the call method is chosen,
 * then the pending call is placed.
 */
public class CallSetupPerCallActivity extends CallSetupActivity {

    @Override
    protected void onApply() {
        super.onApply();
        SipCallsStateMachine.INSTANCE.retryLastCall(this);
    }

    @Override
    protected int getApplyLabel() {
        return R.string.action_call;
    }
}
