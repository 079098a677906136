package app.util2;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.digi.omni.R;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.datatypes.NameValuePair;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class AppUtils {

    /** Format of the server's times, which are in US Pacific time. */
    private static final String SERVER_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Server times are read and written in this zone whatever the device's zone is.
     */
    private static final String SERVER_TIME_ZONE = "America/Los_Angeles";

    private AppUtils() {
    }

    // ---------------------------
    // REQUEST BODIES
    // ---------------------------

    public static String toUrlEncodedForm(List<NameValuePair> items) throws UnsupportedEncodingException {
        // Pairs are joined with '&' in list order, and repeated names are kept. A null value is
        // sent as an empty value ("name="). Names must not be null because URLEncoder rejects
        // null. Spaces are encoded as '+', as form encoding expects.
        StringBuilder form = new StringBuilder();
        for (NameValuePair item : items) {
            if (form.length() > 0) {
                form.append('&');
            }
            String value = item.getValue() != null ? item.getValue() : "";
            form.append(URLEncoder.encode(item.getName(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
        return form.toString();
    }

    public static String toJson(List<NameValuePair> items) {
        JSONObject json = new JSONObject();
        for (NameValuePair item : items) {
            try {
                // A null value is stored as JSON null so the key is still sent. A later pair with
                // the same name overwrites an earlier one. A pair with a null name raises
                // JSONException and is skipped.
                json.put(item.getName(), item.getValue() != null ? item.getValue() : JSONObject.NULL);
            } catch (JSONException e) {
                AppLog.warn("AppUtils", "toJson() : skipped " + item.getName() + ": " + e.getMessage());
            }
        }
        return json.toString();
    }

    // ---------------------------
    // DATES AND TIMES
    // ---------------------------

    private static SimpleDateFormat createServerTimeFormat() {
        // A new instance is built per call because SimpleDateFormat is not thread-safe. Locale.US
        // keeps the digits ASCII whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat(SERVER_TIME_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(SERVER_TIME_ZONE));
        return format;
    }

    public static String formatPacificTimestamp(long timeMs) {
        return createServerTimeFormat().format(new Date(timeMs));
    }

    /**
     * @return the time in ms, or 0 if the text is not a server time
     */
    public static long parsePacificToMillis(String text) {
        // Blank and unparsable text both give 0, so a caller cannot tell either from a real time
        // of 0.
        if (text == null || text.trim().isEmpty()) {
            return 0L;
        }
        try {
            // Parsing is lenient by default, so out-of-range fields roll over instead of failing.
            return createServerTimeFormat().parse(text.trim()).getTime();
        } catch (ParseException e) {
            AppLog.warn("AppUtils", "parsePacificToMillis() : cannot parse " + text);
            return 0L;
        }
    }

    /**
     * @return "m:ss", or "h:mm:ss" from one hour on
     */
    public static String formatDuration(long seconds) {
        // For example, 125 gives "2:05" and 3725 gives "1:02:05". Minutes are not zero-padded in
        // the short form, and hours have no upper bound.
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    public static String formatCallDetailDate(long timeMs) {
        // Uses the device locale and zone, unlike the server-time helpers above.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(timeMs));
    }

    public static String formatDateDivider(long timeMs) {
        return DateFormat.getDateInstance(DateFormat.FULL).format(new Date(timeMs));
    }

    public static String formatTime(long timeMs) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(timeMs));
    }

    public static boolean isSameDay(long firstMs, long secondMs) {
        // Both times are taken in the device's default zone. The year must be compared too,
        // because DAY_OF_YEAR repeats every year.
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(firstMs);
        Calendar second = Calendar.getInstance();
        second.setTimeInMillis(secondMs);
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameMinute(long firstMs, long secondMs) {
        // Compares whole minutes since the epoch in UTC; for example, 59,999 ms and 60,000 ms fall
        // in different minutes.
        return (firstMs / 60000L) == (secondMs / 60000L);
    }

    // ---------------------------
    // SYSTEM
    // ---------------------------

    public static void noOp(Context context) {
    }

    public static boolean isKeyguardLocked() {
        KeyguardManager keyguardManager =
                (KeyguardManager) VoxoxApp.getInstance().getSystemService(Context.KEYGUARD_SERVICE);
        // Reports false when the service is not available.
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    public static void copyToClipboard(String text) {
        ClipboardManager clipboard =
                (ClipboardManager) VoxoxApp.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        // When there is no clipboard service, nothing is copied and the caller is not told.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("Number", text));
        }
    }

    /**
     * @return true if there is a network; otherwise tells the user and returns false
     */
    public static boolean checkNetworkAvailable(Activity activity) {
        if (ConnectionDetector.isNetworkConnected(activity)) {
            return true;
        }
        // The toast is shown in addition to returning false, so callers should not show their own
        // message.
        DialogUtils.showLongToast(R.string.prompt_no_network_available);
        return false;
    }

    // ---------------------------
    // VIEWS AND WINDOWS
    // ---------------------------

    /**
     * Marks an input field as wrong (red underline and optional message) or clears the mark.
     */
    public static void setFieldError(EditText field, boolean error, CharSequence message) {
        // A null tint goes back to the theme's tint, and a null error removes the icon and popup.
        ViewCompat.setBackgroundTintList(field, error ? ColorStateList.valueOf(Color.RED) : null);
        field.setError(error ? message : null);
    }

    public static void focusAndShowKeyboard(final View view) {
        view.requestFocus();
        // Posted so the keyboard is requested after the focus change has been applied; a request
        // made right away can be ignored.
        view.post(() -> {
            InputMethodManager imm =
                    (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /** Next screen comes in from the right. */
    public static void applySlideLeftTransition(Activity activity) {
        // Only affects the transition started or finished just before this call, so call it right
        // after startActivity or finish.
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /** Previous screen comes back from the left. */
    public static void applySlideRightTransition(Activity activity) {
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /** The bar and the view that takes its place are swapped at once, without animation. */
    public static void beforeActionBarShown(AppCompatActivity activity) {
        disableActionBarAnimation(activity);
    }

    public static void beforeActionBarHidden(AppCompatActivity activity) {
        disableActionBarAnimation(activity);
    }

    private static void disableActionBarAnimation(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // Without this, the support action bar animates each show and hide.
            actionBar.setShowHideAnimationEnabled(false);
        }
    }

    public static void showActionBarMessage(AppCompatActivity activity, String message, int upIconRes) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(upIconRes);
            actionBar.setTitle(message);
        }
    }

    @SuppressWarnings("deprecation")
    public static void setTransparentStatusBar(Activity activity) {
        Window window = activity.getWindow();
        // The status bar color only takes effect with this flag set. LAYOUT_FULLSCREEN lets
        // content draw under the status bar, and LAYOUT_STABLE keeps the insets fixed when the
        // bars change.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
}
