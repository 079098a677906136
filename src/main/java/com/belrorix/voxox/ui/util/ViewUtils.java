/*
 * Static view helpers: the device's display density, and booleans mapped to visibility. GONE drops
 * a view from layout, while INVISIBLE keeps its space.
 */
package com.belrorix.voxox.ui.util;

import android.content.res.Resources;
import android.view.View;

public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * @return the logical density of the display (1 on mdpi, 2 on xhdpi, ...).
     */
    public static float getDensity() {
        // The system Resources need no Context.
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public static int toVisibleOrGone(boolean visible) {
        return visible ? View.VISIBLE : View.GONE;
    }

    public static int toVisibleOrInvisible(boolean visible) {
        return visible ? View.VISIBLE : View.INVISIBLE;
    }
}
