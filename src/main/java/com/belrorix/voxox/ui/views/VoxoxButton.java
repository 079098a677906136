/*
 * A button that obtains the custom-font attributes from its XML attribute set and recycles the
 * array, skipping this in the layout editor or when no attributes are given.
 */
package com.belrorix.voxox.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import ui.attrs.CustomFontStyleable;

public class VoxoxButton extends Button {
    public VoxoxButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    private void applyAttributes(final AttributeSet attrs) {
        if (isInEditMode() || attrs == null) {
            return;
        }
        final Context context = getContext();
        final TypedArray a = context.obtainStyledAttributes(attrs, CustomFontStyleable.ATTRS);
        a.recycle();
    }
}
