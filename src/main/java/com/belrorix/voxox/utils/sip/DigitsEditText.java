/*
 * A dial-pad text field that switches between a digits mode, where the soft keyboard is kept
 * hidden, and a text mode for typing addresses, where the keyboard may be shown. setDigitsMode
 * records the mode and sets the input type, and updateSoftInput applies the keyboard state. Focus
 * changes, layout passes and touches all call back into updateSoftInput, so the keyboard stays
 * hidden in digits mode. Accessibility text-change events are rewritten to announce one character
 * at a time.
 */
package com.belrorix.voxox.utils.sip;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;

import com.digi.omni.R;
import com.belrorix.voxox.ui.views.AutoSizeEditText;

public class DigitsEditText extends AutoSizeEditText {
    // Used to keep track of whether or not our editText is in digits mode.
    private Boolean digitsMode = null;

    public DigitsEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // When it is created we always set digits mode
        // (we don't for future requests iff the value we request is the
        // same as the last value)
        setDigitsMode(true, false);
    }

    private void updateSoftInput(final boolean requestIme) {
        // In digits mode the IME is hidden if active; otherwise it is shown
        // only when requested.

        final InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (digitsMode) {
                // The keyboard is hidden only when this view is the one active in the input
                // method.
                if (imm.isActive(this)) {
                    imm.hideSoftInputFromWindow(this.getApplicationWindowToken(), 0);
                }
            } else if (requestIme) {
                imm.showSoftInput(this, 0);
            }
        }
    }

    /**
     * The soft-input update runs on every call, even when the mode is unchanged, so a repeated
     * text-mode call with requestIme true still shows the keyboard.
     */
    synchronized public void setDigitsMode(final boolean digitsMode, final boolean requestIme) {
        if (this.digitsMode == null || this.digitsMode != digitsMode) {
            this.digitsMode = digitsMode;
            if (digitsMode) {
                // setRawInputType changes the keyboard type without replacing the field's key
                // listener. The size is given in pixels, taken from the dial-pad dimension
                // resource.
                setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.dialpad_digits_text_size));

            } else {
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                // Text mode uses a fixed 14sp size instead of the dial-pad dimension.
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
        }

        updateSoftInput(requestIme);
    }

    @Override
    protected void onFocusChanged(final boolean focused, final int direction,
                                  final Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (focused) {
            updateSoftInput(false);
        } else {
            // Always hide the ime when the digits text box lose focus
            final InputMethodManager imm =
                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && imm.isActive(this)) {
                imm.hideSoftInputFromWindow(this.getApplicationWindowToken(), 0);
            }
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top,
                            final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // This hides the keyboard again after each layout pass in digits mode. Text mode is left
        // alone because requestIme is false.
        updateSoftInput(false);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final boolean handled = super.onTouchEvent(event);

        // Touching an editable field can open the keyboard, so digits mode hides it again here.
        updateSoftInput(false);
        return handled;
    }

    @Override
    public void sendAccessibilityEventUnchecked(final AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) {
            final int length = event.getAddedCount();
            final int length2 = event.getRemovedCount();
            final int startPosiiton = event.getBeforeText().length();
            // The counts are collapsed to a single character. Typing "3" after "12" gives a
            // before-text length of 2, so the event reports one character added at index 2.
            if (length > length2) {
                event.setRemovedCount(0);
                event.setAddedCount(1);
                event.setFromIndex(startPosiiton);
            } else if (length2 > length) {
                // A deletion is reported as one character removed just before the old end.
                // Deleting from "123" gives index 2.
                event.setRemovedCount(1);
                event.setAddedCount(0);
                event.setFromIndex(startPosiiton - 1);
            } else {
                // Equal counts, such as a replacement, send no event at all.
                return;
            }

        } else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED) {
            // Focus announcements are suppressed for this field.
            return;
        }
        super.sendAccessibilityEventUnchecked(event);
    }
}
