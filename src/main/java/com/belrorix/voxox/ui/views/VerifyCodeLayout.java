/*
 * A linear layout that catches the back key before the input method sees it and hands it to a
 * listener instead.
 */
package com.belrorix.voxox.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public class VerifyCodeLayout extends LinearLayout {

    private KeyboardBackListener keyboardBackListener;

    public VerifyCodeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchKeyEventPreIme(final KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            final int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // The release is consumed and not passed on, so the keyboard does not close by
                // itself. A listener must already be set, because it is called without a null
                // check.
                keyboardBackListener.onBackPressed();
                return true;
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    public void setKeyboardBackPressedListener(final KeyboardBackListener keyboardBackListener) {
        this.keyboardBackListener = keyboardBackListener;
    }


    public interface KeyboardBackListener {

        void onBackPressed();

    }


}
