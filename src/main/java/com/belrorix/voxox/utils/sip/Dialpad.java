/*
 * Builds the keypad in code as four horizontal rows of three ImageButtons, each drawing its
 * character with a KeyLabel drawable. A key's index is stored as its tag. On a click, that index
 * is read back and used to look up the key code and DTMF tone in parallel arrays, and both are
 * passed to the registered listener.
 */
package com.belrorix.voxox.utils.sip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.digi.omni.R;

/**
 * The twelve-key phone keypad. Each key reports its key code and its DTMF tone.
 */
public class Dialpad extends LinearLayout implements View.OnClickListener {

    /**
     * Told about every key pressed on the dialpad.
     */
    public interface DialKeyListener {
        /**
         * @param keyCode  the {@link KeyEvent} key code of the key
         * @param dialTone the {@link ToneGenerator} DTMF tone of the key: 0-9, 10 for '*', 11 for '#'
         */
        void onDialKey(int keyCode, int dialTone);
    }

    /**
     * The four arrays are parallel and row-major: indexes 0-8 are keys 1-9, 9 is '*', 10 is '0'
     * and 11 is '#'. Reordering one without the others mislabels or misroutes keys.
     */
    private static final String[] LABELS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};
    private static final int[] KEY_CODES = {
            KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3,
            KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6,
            KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9,
            KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_POUND};
    private static final int[] TONES = {
            ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3,
            ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6,
            ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9,
            ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_P};
    private static final int[] IDS = {
            R.id.button1, R.id.button2, R.id.button3,
            R.id.button4, R.id.button5, R.id.button6,
            R.id.button7, R.id.button8, R.id.button9,
            R.id.buttonstar, R.id.button0, R.id.buttonpound};

    private DialKeyListener dialKeyListener;

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 28sp is converted to pixels once and shared by all twelve labels.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 28, getResources().getDisplayMetrics());
        for (int row = 0; row < 4; row++) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(HORIZONTAL);
            for (int column = 0; column < 3; column++) {
                // Row-major index: for example, row 3, column 2 gives 11, the '#' key.
                int index = row * 3 + column;
                ImageButton key = new ImageButton(context);
                key.setId(IDS[index]);
                // The tag is the only link from a clicked view back to its array index.
                key.setTag(index);
                key.setContentDescription(LABELS[index]);
                key.setImageDrawable(new KeyLabel(LABELS[index], textSize));
                key.setOnClickListener(this);
                // A width of 0 with weight 1 splits each row into three equal columns. The rows
                // share the height the same way.
                rowLayout.addView(key, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            }
            addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }

    public void setOnDialKeyListener(DialKeyListener listener) {
        dialKeyListener = listener;
    }

    @Override
    public void onClick(View view) {
        int index = (Integer) view.getTag();
        // With no listener set, a key press is ignored.
        if (dialKeyListener != null) {
            dialKeyListener.onDialKey(KEY_CODES[index], TONES[index]);
        }
    }

    /**
     * Draws the key's character.
     */
    private static class KeyLabel extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String label;

        KeyLabel(String label, float textSize) {
            this.label = label;
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            // Centers the glyph vertically. Ascent is negative, so with ascent -30 and descent 8
            // in a box centered at 50, the baseline is 50 - (-22)/2 = 61.
            float y = getBounds().exactCenterY() - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(label, getBounds().exactCenterX(), y, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            // The intrinsic size is the text size in pixels, giving a square about one glyph tall.
            return (int) paint.getTextSize();
        }

        @Override
        public int getIntrinsicHeight() {
            return (int) paint.getTextSize();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Only the glyph's pixels are painted, so the rest of the bounds stays transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
