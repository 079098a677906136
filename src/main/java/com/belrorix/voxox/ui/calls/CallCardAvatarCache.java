package com.belrorix.voxox.ui.calls;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.digi.omni.R;
import com.belrorix.voxox.internal.datatypes.DisplayNameInfo;

import app.util2.PhoneNumberHelper;

import java.util.List;

/**
 * What the call screens show of the people on a call: the name of a group of callers, and the avatar
 * the in-call card leaves for the end-call card.
 */
public final class CallCardAvatarCache {
    private static Bitmap bitmap;

    private CallCardAvatarCache() {
    }

    public static synchronized void setBitmap(Bitmap avatar) {
        bitmap = avatar;
    }

    public static synchronized Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * @return the names of the callers, separated by commas; phone numbers are formatted for display.
     */
    public static String buildDisplayName(List<DisplayNameInfo> entries, Context context) {
        final StringBuilder names = new StringBuilder();
        if (entries != null) {
            for (DisplayNameInfo entry : entries) {
                String name = entry.getDisplayName();
                if (TextUtils.isEmpty(name)) {
                    continue;
                }
                if (entry.isDefaultToPhone()) {
                    name = PhoneNumberHelper.formatForDisplay(name);
                }
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(name);
            }
        }
        return names.length() > 0 ? names.toString() : context.getString(R.string.info_conference_call);
    }
}
