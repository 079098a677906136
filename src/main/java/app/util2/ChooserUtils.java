package app.util2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Lets the user pick the app that handles an intent.
 */
public final class ChooserUtils {

    private ChooserUtils() {
    }

    public static void startChooser(Activity activity, Intent intent, String title) {
        try {
            // The chooser makes the user pick each time, and no default is remembered. If no app
            // matches, the failure is only logged and the caller is not told.
            activity.startActivity(Intent.createChooser(intent, title));
        } catch (ActivityNotFoundException e) {
            AppLog.warn("ChooserUtils", "startChooser() : no activity for " + intent);
        }
    }

    public static void startChooserForResult(Activity activity, Intent intent, String title, int requestCode) {
        try {
            // The result comes back to the activity's onActivityResult with this requestCode.
            activity.startActivityForResult(Intent.createChooser(intent, title), requestCode);
        } catch (ActivityNotFoundException e) {
            AppLog.warn("ChooserUtils", "startChooserForResult() : no activity for " + intent);
        }
    }

    /**
     * Shows only e-mail apps for an e-mail intent (e.g. ACTION_SEND with attachments).
     */
    public static void startEmailChooser(Activity activity, Intent emailIntent, String title) {
        // The selector limits the list to apps that handle mailto:. The chosen app still receives
        // the original intent with its extras and attachments.
        emailIntent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        startChooser(activity, emailIntent, title);
    }
}
