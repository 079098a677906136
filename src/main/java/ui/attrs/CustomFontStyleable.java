package ui.attrs;

import com.digi.omni.R;

/**
 * Attributes of the views that take a custom font.
 */
public final class CustomFontStyleable {

    public static final int[] ATTRS = R.styleable.CustomFont;

    private CustomFontStyleable() {
    }
}
