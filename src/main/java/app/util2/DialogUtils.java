/*
 * Static helpers for user-facing dialogs and toasts. Alert dialogs are built only for an activity
 * that has a window and is not finishing; otherwise they return null and show nothing. Toast
 * helpers post to the main looper so they can be called from any thread, and they use the
 * application context rather than an activity. Several flows act on the host activity from button
 * callbacks: they finish it, clear its first-run flag or launch store and plans pages.
 */
package app.util2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.digi.omni.R;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.network.ApiUrls;
import com.belrorix.voxox.ui.widget.ToastPopup;

@SuppressWarnings("deprecation")
public final class DialogUtils {
    /**
     * The application context is used so that toasts and resource lookups are not tied to any
     * activity's lifecycle.
     */
    private static Context getAppContext() {
        return VoxoxApp.getInstance().getApplicationContext();
    }

    private static String getAppString(int resId) {
        return getAppContext().getString(resId);
    }

    /**
     * Shows a titled, single-button dialog that the back key cannot close, so the positive button
     * is the only way to leave it; returns null without showing anything when the activity cannot
     * host a dialog.
     */
    private static AlertDialog buildAlertDialog(final Activity activity,
                                                int title,
                                                  String msg,
                                                  int ok,
                                                  OnClickListener okpressed) {
        AlertDialog dialog = null;
        // The window and finishing checks prevent showing a dialog on an activity that is gone or
        // closing.
        if ((null != activity.getWindow()) && !activity.isFinishing()) {
            Builder builder = new Builder(activity);
            dialog = builder.setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(ok, okpressed)
                    .setCancelable(false)
                    .create();
            // show must come before getButton, because the dialog's buttons exist only after it
            // has been shown; the positive label then keeps its own letter case.
            dialog.show();
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            button.setAllCaps(false);
        }
        return dialog;
    }

    @SuppressWarnings("unused")
    public static void showNotice(String message) {
    }

    @SuppressWarnings("unused")
    public static AlertDialog showAlertDialog(final Activity activity,
                                              int title,
                                              int msg,
                                              int ok,
                                              int cancel,
                                              OnClickListener okpressed,
                                              OnClickListener cancelpressed) {
        // Resolves the message resource through the activity, then delegates all building and null
        // handling to createAlertDialog.
        String message = activity.getString(msg);
        return createAlertDialog(activity, title, message, ok, cancel, okpressed, cancelpressed);
    }

    // ---------------------------
    // ALERT DIALOG
    // ---------------------------
    public static AlertDialog createAlertDialog(final Activity activity,
                                                int title,
                                                String msg,
                                                int ok,
                                                int cancel,
                                                OnClickListener okpressed,
                                                OnClickListener cancelpressed) {
        AlertDialog dialog = null;
        if ((null != activity.getWindow()) && !activity.isFinishing()) {
            Builder builder = new Builder(activity);
            // With no cancel listener supplied, the negative button just dismisses the dialog.
            if (null == cancelpressed) {
                cancelpressed = new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
            }
            // A title of -1 means no title; any other value is used as a string resource id.
            if (-1 == title) {
                dialog = builder.setMessage(msg)
                        .setNegativeButton(cancel, cancelpressed)
                        .setPositiveButton(ok, okpressed)
                        .setCancelable(false) // keypad back cannot dismiss the dialog
                        .create();
            } else {
                dialog = builder.setTitle(title).setMessage(msg)
                        .setNegativeButton(cancel, cancelpressed)
                        .setPositiveButton(ok, okpressed)
                        .setCancelable(false) // keypad back cannot dismiss the dialog
                        .create();
            }
            // The dialog is shown before it is returned, so callers get a visible dialog, or null
            // if the activity check failed.
            dialog.show();
        }
        return dialog;
    }

    // ---------------------------
    // TOAST / POP-UP
    // ---------------------------

    public static void showLongToast(int resId) {
        // Posting to a main-looper Handler lets this be called from background threads; the string
        // is looked up when the post runs.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(() -> new ToastPopup(getAppContext(),
                getAppString(resId), true));
    }

    public static void showLongText(String text) {
        Handler h = new Handler(Looper.getMainLooper());
        // Same as showLongToast but with text the caller has already prepared.
        h.post(() -> new ToastPopup(getAppContext(), text, true));
    }

    public static void showShortToast(int resId) {
        Handler h = new Handler(Looper.getMainLooper());
        // Passes false where the long variants pass true; otherwise it matches showLongToast.
        h.post(() -> new ToastPopup(getAppContext(), getAppString(resId), false));
    }

    @SuppressWarnings("unused")
    public static void showEmergencyDisclaimer(final Activity activity) {
        // Shown only while the session still reports a first run.
        if (SessionManager.INSTANCE.isFirstRun(activity)) {
            String appName = getAppString(R.string.application_name);
            String msg = activity.getResources().getString(R.string.info_emergency_service_disclaimer, appName);
            // The application name is filled into the disclaimer text, and the dialog cannot be
            // dismissed with back, so the user must press the acknowledge button.
            buildAlertDialog(activity, R.string.title_emergency_service_disclaimer, msg,
                    R.string.action_emergency_service_disclaimer,
                    new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The first-run flag is cleared only on acknowledgement; if the dialog
                            // was never shown because the activity was finishing, the disclaimer
                            // appears again on a later call.
                            SessionManager.INSTANCE.disableFirstRun(activity);
                        }
                    });
        }
    }

    /**
     * Shows HTML text in a custom untitled dialog where links can be tapped and the single button
     * closes it; any failure while building or showing it is printed and swallowed.
     */
    public static void showHtmlDialog(Context context, String html) {
        try {
            final Dialog t = new Dialog(context);
            t.requestWindowFeature(Window.FEATURE_NO_TITLE);
            t.setContentView(R.layout.custom_dialog);
            TextView t1 = (TextView) t.findViewById(R.id.message_text_dialog);
            Spanned text = CompatUtils.fromHtmlCompat(html);
            t1.setText(text);
            t1.setMovementMethod(LinkMovementMethod.getInstance());
            Button b1 = (Button) t.findViewById(R.id.button_dialog);
            b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    t.cancel();
                }
            });
            t.show();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Both buttons finish the activity: Update also opens the store page for this package, and Not
     * now simply closes it.
     */
    public static void showServerVersionMismatchDialog(final Activity activity) {
        String msg = activity.getResources().getString(R.string.error_app_version_not_supported,
                activity.getString(R.string.application_name));

        createAlertDialog(activity,
                R.string.error_connecting_to_server,
                msg,
                R.string.action_update,
                R.string.action_not_now,
                new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppLog.debug("showServerApiVersionMismatchDialog()", "The user chose to update the App, so we open Google Play");
                        final String appPackageName = activity.getPackageName();
                        // The activity is finished before the store is launched; startActivity is
                        // still called on the finishing activity.
                        activity.finish();
                        try {
                            AppLog.debug("showServerApiVersionMismatchDialog()", "The user chose to update the App, so we open Google Play. " + appPackageName);
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            // Runs only when the market intent was started without throwing.
                            SessionManager.INSTANCE.setFeatureWithExpiry(activity, true, 0L);
                        } catch (ActivityNotFoundException anfe) {
                            AppLog.debugWithException("showServerApiVersionMismatchDialog()", "The user chose to update the App, but we got an exception doing so", anfe);
                            // When no app handles the market scheme, the web store page for the
                            // same package is opened instead.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                },
                new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        activity.finish();
                    }
                }
        );
    }

    public static void showUpgradeDialog(final AppCompatActivity activity, int error) {
        // Only the single error code -32046 shows the dialog; every other code, and a null
        // activity, does nothing.
        if (-32046 == error) {
            if (null != activity) {
                // The cancel listener is passed as null, so createAlertDialog supplies its default
                // that just dismisses the dialog.
                showAlertDialog(activity, R.string.action_upgrade,
                        R.string.error_reached_sms_not_available_destination,
                        R.string.action_upgrade, R.string.action_cancel,
                        new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do upgrade now
                                final Uri uri = Uri.parse(ApiUrls.getPlansUrl());
                                // The plans URL is opened through a titled chooser, so the user
                                // picks which app handles it.
                                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                final String title = getAppString(R.string.title_complete_action_with);
                                ChooserUtils.startChooser(activity, intent, title);
                          }
                        }
                        , null);
            } // end if
        }
    }
}
