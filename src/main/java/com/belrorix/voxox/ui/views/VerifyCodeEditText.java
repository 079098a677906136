/*
 * A single-digit numeric entry box for a verification code that reports each delete keystroke to a
 * registered listener. The constructor applies fixed styling and a one-character length filter.
 * The input connection handed to the keyboard is wrapped, so both soft-keyboard deletes and DEL
 * key releases reach the listener before the edit is passed on.
 */
package com.belrorix.voxox.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.digi.omni.R;

public class VerifyCodeEditText extends AppCompatEditText {
    /**
     * Receives delete presses; while it is null, deletes still go through but nobody is notified.
     */
    private DeletePressedListener deleteListener;

    public VerifyCodeEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    private void configure() {
        setCursorVisible(false);
        setSingleLine();
        setGravity(Gravity.CENTER);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setBackgroundColor(Color.TRANSPARENT);
        setHintTextColor(ContextCompat.getColor(getContext(), R.color.colorTextStdForm));
        // The length filter rejects any edit that would leave more than one character, so a second
        // digit typed into a filled box is dropped.
        setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(1)
        });
    }

    @Override
    public InputConnection onCreateInputConnection(final EditorInfo outAttrs) {
        final InputConnection origin = super.onCreateInputConnection(outAttrs);
        if (origin == null) {
            // Without a connection there is no keyboard input, so there is nothing to wrap.
            return null;
        }
        return new InputConnectionWrapper(origin, true) {
            @Override
            public boolean deleteSurroundingText(final int beforeLength, final int afterLength) {
                // The listener runs before the delete reaches the underlying connection.
                if (deleteListener != null) {
                    deleteListener.onDeletePressed();
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }

            @Override
            public boolean finishComposingText() {
                try {
                    return super.finishComposingText();
                } catch (final NullPointerException e) {
                    // A null pointer thrown inside the wrapped connection is reported as a failed
                    // finish instead of propagating to the caller.
                    return false;
                }
            }

            @Override
            public boolean sendKeyEvent(final KeyEvent event) {
                // Hardware/IME delete key released
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                        if (deleteListener != null) {
                            deleteListener.onDeletePressed();
                        }
                    }
                }
                return super.sendKeyEvent(event);
            }
        };
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // The superclass result is ignored and true is returned, so this view always consumes the
        // whole touch stream. Calling performClick on release keeps click listeners and
        // accessibility click handling working.
        super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setDeletePressedListener(final DeletePressedListener deleteListener) {
        this.deleteListener = deleteListener;
    }


    public interface DeletePressedListener {
        void onDeletePressed();
    }


}
