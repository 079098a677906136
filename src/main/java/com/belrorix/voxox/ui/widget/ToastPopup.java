package com.belrorix.voxox.ui.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * A toast that shows itself as soon as it is created.
 */
public class ToastPopup {

    public ToastPopup(Context context, String text, boolean longDuration) {
        Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
