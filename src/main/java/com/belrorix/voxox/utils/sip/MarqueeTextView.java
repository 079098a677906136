/*
 * A text view whose focus state is pinned on, with an optional typeface loaded from an asset path
 * given in its XML attributes.
 */
package com.belrorix.voxox.utils.sip;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import ui.attrs.CustomFontStyleable;

/**
 * Text view that always reports itself as focused and ignores
 * focus-loss callbacks.
 */
public class MarqueeTextView extends TextView {

    public MarqueeTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    private void applyAttributes(final AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        final Context context = getContext();
        final TypedArray a = context.obtainStyledAttributes(attrs, CustomFontStyleable.ATTRS);
        // Index 0 of the custom-font attributes holds the asset path. When it is absent, the
        // default typeface stays.
        final String value = a.getString(0);
        if (value != null) {
            final Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(), value);
            setTypeface(typeFace);
        }
        a.recycle();
    }

    @Override
    protected void onFocusChanged(final boolean gainFocus, final int direction,
                                  final Rect previouslyFocusedRect) {
        // Only focus gains are passed on, so the superclass never reacts to losing focus. Window
        // focus below works the same way.
        if (gainFocus) {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }


    @Override
    public boolean isFocused() {
        // Reporting focus unconditionally makes any TextView behaviour that checks isFocused treat
        // the view as focused.
        return true;
    }
}
