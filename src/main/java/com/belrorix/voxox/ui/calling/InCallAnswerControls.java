package com.belrorix.voxox.ui.calling;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.belrorix.voxox.sip.SipCallSession;
import com.belrorix.voxox.utils.sip.DtmfListener;
import com.belrorix.voxox.utils.sip.RotaryLocker;
import com.belrorix.voxox.utils.sip.SlideLocker;

import app.util2.AppUtils;

public class InCallAnswerControls extends RelativeLayout implements DtmfListener {
    private int lockState;

    public InCallAnswerControls(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void notifyTrigger(int type) {
        if (triggerListener != null) {
            triggerListener.onCallAction(type, call, null, 0L, false);
        }
    }

    private void setCallLockerVisibility(int visibility) {

        lockState = visibility == View.VISIBLE ? 0 : 1;
        setVisibility(visibility);
        setTop(6);

        if (visibility == View.VISIBLE) {
            if (1 == lockerMode && !compactLockerFlag) {
                if (alternateLocker == null) {
                    alternateLocker = new RotaryLocker(getContext());
                    alternateLocker.setOnLeftRightListener(this);
                    alternateLocker.setTypeOfLock(LockType.CALL);
                    final RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(alternateLocker.getLayoutingWidth(), alternateLocker.getLayoutingHeight());
                    if (alternateLocker.getLayoutingHeight() == LayoutParams.WRAP_CONTENT ||
                            alternateLocker.getLayoutingWidth() == LayoutParams.WRAP_CONTENT) {
                        layout.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                    }
                    addView((View) alternateLocker, layout);
                }
                if (alternateLocker != null) {
                    alternateLocker.setVisibility(visibility);
                    alternateLocker.show();
                }
            } else {

                if (compactLocker == null) {
                    compactLocker = new SlideLocker(getContext(), compactLockerFlag);
                    compactLocker.setOnLeftRightListener(this);
                    compactLocker.setTypeOfLock(LockType.CALL);
                    final RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(compactLocker.getLayoutingWidth(), compactLocker.getLayoutingHeight());
                    if (compactLocker.getLayoutingHeight() == LayoutParams.WRAP_CONTENT ||
                            compactLocker.getLayoutingWidth() == LayoutParams.WRAP_CONTENT) {
                        layout.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

                    }
                    addView((View) compactLocker, layout);
                }
                if (compactLocker != null) {
                    compactLocker.setVisibility(visibility);
                    compactLocker.show();
                    if (compactLockerFlag) {
                        ((SlideLocker) compactLocker).reset();
                    }
                }
            }
        } else {
            if (alternateLocker != null) {
                alternateLocker.setVisibility(visibility);
            }
            if (compactLocker != null) {
                compactLocker.setVisibility(visibility);
            }
        }

    }

    private SipCallSession call;
    private CallActionListener triggerListener;
    private int lockerMode;
    private Locker alternateLocker;
    private Locker compactLocker;
    private boolean compactLockerFlag;

    public void setCall(SipCallSession call, boolean compactLocker) {
        this.call = call;
        this.compactLockerFlag = compactLocker;
        if (call == null) {
            setCallLockerVisibility(View.GONE);
        } else {
            switch (call.getCallState()) {
                case 0:
                case 1:
                case 4:
                case 5:
                case 6:
                    setCallLockerVisibility(View.GONE);
                    break;
                case 2:
                    setCallLockerVisibility(View.VISIBLE);
                    break;
                default:
                    if (this.call.isIncoming()) {
                        setCallLockerVisibility(View.VISIBLE);
                    } else {
                        setCallLockerVisibility(View.GONE);
                    }
            }
        }
    }

    @Override
    public void onLeftRight(int lr) {

        if (lockState != 0) {
            return;
        }
        switch (lr) {
            case 0:
                notifyTrigger(2);
                break;
            case 1:
                notifyTrigger(8);
                break;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        lockState = 1;
    }

    @Override
    public boolean onKeyDown(final int i, final KeyEvent event) {

        if (lockState == 0) {
            if (KeyEvent.KEYCODE_CALL == i) {
                notifyTrigger(2);
                return true;
            } else if (KeyEvent.KEYCODE_ENDCALL == i) {
                notifyTrigger(8);
                return true;
            }
        }
        return super.onKeyDown(i, event);
    }

    public void setOnTriggerListener(CallActionListener l) {
        triggerListener = l;
    }

    public InCallAnswerControls(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.BOTTOM);
        lockerMode = 2;
        if (AppUtils.isKeyguardLocked()) {
            lockerMode = 1;
        }
    }
}
