package app.util2;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;

import java.util.Locale;

/**
 * Convenience class for retrieving quick access to common system settings.
 */
public final class SystemSettings {

    /**
     * Get the user's country using SIM's country iso code or from most recent phone cell
     * Returns locale as a backup in the case that it cannot be obtained from the network
     *
     * @return String representing country locale, f.e. "gb", "us"
     */
    public static String getDefaultUserCountryIsoCode() {

        // Fallback order is SIM, then network (non-CDMA only), then display locale, then signup
        // country.
        String countryCode = null;

        // Get the country ISO code based on the SIM details or network
        try {
            TelephonyManager manager = (TelephonyManager) VoxoxApp.getInstance().getApplicationContext().
                    getSystemService(Context.TELEPHONY_SERVICE);
            // get the country ISO code based on the SIM details
            String simCountryIso = manager.getSimCountryIso();
            // The length check rejects the empty string reported without a SIM. Lowercasing with
            // Locale.US keeps "US" as "us" even under locales with special casing rules, such as
            // Turkish.
            if (simCountryIso != null && simCountryIso.length() == 2) {
                countryCode = simCountryIso.toLowerCase(Locale.US);
            } else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                // get the country ISO code based on the user's network
                String networkCountryIso = manager.getNetworkCountryIso();
                // The network country is not consulted on CDMA phones, where it may be unreliable.
                if (networkCountryIso != null && networkCountryIso.length() == 2) {
                    countryCode = networkCountryIso.toLowerCase(Locale.US);
                }
            }

        } catch (Exception ex) {
            // Any failure here leaves countryCode null, so the locale fallback still runs.
            AppLog.debug("SystemSettingsUtil", "getDefaultUserCountryIsoCode: Unable to find location based on network");
        }

        // get the country ISO code based on the device locale
        if (countryCode == null) {
            AppLog.info("SystemSettingsUtil", "getDefaultUserCountryIsoCode: Using current locale");
            countryCode = LocaleUtils.getDisplayLocale().getCountry().toLowerCase();
            if (TextUtils.isEmpty(countryCode) || countryCode.length() != 2) {
                // Used when the locale carries no two-letter country, for example a language-only
                // "en".
                countryCode = SessionManager.INSTANCE.getSignupCountry().toLowerCase();
            }
        }

        return countryCode;
    }

    public static boolean canDrawOverlays(Context context) {
        // Below Oreo this returns true without asking the system.
        boolean result = true;
        if (BuildInfo.isOreoOrLater()) {
            result = Settings.canDrawOverlays(context);
        }
        return result;
    }
}
