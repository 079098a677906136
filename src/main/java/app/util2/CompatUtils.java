/*
 * Wraps three platform calls so that callers need no version checks: HTML parsing, a one-shot
 * vibration and a notification builder.
 */
package app.util2;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Spanned;

import androidx.core.app.NotificationCompat;
import androidx.core.text.HtmlCompat;

/**
 * Calls whose form depends on the Android version.
 */
public final class CompatUtils {

    private CompatUtils() {
    }

    public static Spanned fromHtmlCompat(String html) {
        // Legacy mode separates block elements such as paragraphs with blank lines, matching the
        // spacing of the older Html.fromHtml.
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    @SuppressWarnings("deprecation")
    public static void vibrate(Vibrator vibrator, long durationMs) {
        // VibrationEffect exists from API 26; older devices fall back to the deprecated
        // duration-only call, which the annotation silences.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(durationMs);
        }
    }

    /**
     * @param channelId notification channel, used from Android O on
     */
    public static NotificationCompat.Builder createNotificationBuilder(Context context, String channelId) {
        return new NotificationCompat.Builder(context, channelId);
    }
}
