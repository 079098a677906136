package com.belrorix.voxox.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.digi.omni.R;
import com.belrorix.voxox.internal.database.DatabaseManager;
import com.belrorix.voxox.internal.datatypes.CallerIdEntry;
import com.belrorix.voxox.internal.datatypes.SenderIdList;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import app.model.AccountInfo;
import app.model.ConfigResponse;
import app.util2.AppLog;
import app.util2.SystemSettings;

/**
 * Stored session of the signed-in user and the app settings, kept in the
 * "VoxoxSessionPref" shared preferences.
 */
public enum SessionManager {
    INSTANCE;

    public interface SessionListener {
        void onSettingsChanged();
    }

    public enum SyncState {
        NONE,
        DONE
    }

    private static final String TAG = "SessionManager";
    private static final String PREFS_NAME = "VoxoxSessionPref";
    private static final String ACTION_DATA_SUMMARY_UPDATED = "com.belrorix.voxox.internal.SessionManager.DATA_SUMMARY_UPDATED";
    private static final String DEFAULT_COUNTRY = "us";
    private static final String DEFAULT_CURRENCY = "USD";
    private static final int PASSWORD_HASH_ITERATIONS = 10000;

    // login session
    private static final String KEY_SESSION_ACTIVE = "params_100";
    private static final String KEY_USER_ID = "params_101";
    private static final String KEY_PASSWORD = "params_102";
    private static final String KEY_REMEMBER_ME = "params_103";
    private static final String KEY_COMPANY_USER_ID = "params_104";
    private static final String KEY_USER_KEY = "params_105";
    private static final String KEY_DID = "params_106";
    private static final String KEY_SESSION_TOKEN = "params_107";
    private static final String KEY_MIXPANEL_ALIAS = "params_108";
    private static final String KEY_FIRST_NAME = "params_109";
    private static final String KEY_LAST_NAME = "params_110";
    private static final String KEY_EMAIL = "params_111";
    private static final String KEY_MOBILE_NUMBER = "params_112";
    private static final String KEY_SIGNUP_COUNTRY = "params_113";
    private static final String KEY_WEB_PORTAL_ADMIN = "params_114";
    private static final String KEY_LOGIN_TIME = "params_115";
    private static final String KEY_SYNC_STATE = "params_116";
    private static final String KEY_LAST_PUSH_KEY = "params_117";
    private static final String KEY_WEB_VIEW_TOKEN = "params_118";
    private static final String KEY_PASSWORD_CHANGE = "params_119";

    // data summary
    private static final String KEY_CALLER_ID = "params_200";
    private static final String KEY_CALLER_ID_LIST = "params_201";
    private static final String KEY_SENDER_IDS = "params_202";
    private static final String KEY_BALANCE = "params_203";
    private static final String KEY_FIND_ME_ENABLED = "params_204";
    private static final String KEY_FIND_ME_ROUTE_TYPE = "params_205";

    // SIP
    private static final String KEY_SIP_USERNAME = "params_300";
    private static final String KEY_SIP_PASSWORD = "params_301";
    private static final String KEY_SIP_SERVER = "params_302";
    private static final String KEY_SIP_IP = "params_303";
    private static final String KEY_TURN_SERVER = "params_304";
    private static final String KEY_TURN_PASSWORD = "params_305";
    private static final String KEY_TURN_USERNAME = "params_306";
    private static final String KEY_CUSTOM_SIP_CONFIG = "params_307";
    private static final String KEY_CALL_DIAGNOSTICS_TIMEOUT = "params_308";

    // company user options
    private static final String KEY_REACH_ME_AVAILABLE = "params_410";
    private static final String KEY_REACH_ME_BEHAVIOR = "params_411";
    private static final String KEY_REACH_ME_DECLINE = "params_412";
    private static final String KEY_RECORDING_BEHAVIOR = "params_420";
    private static final String KEY_RECORDING_DECLINE = "params_421";
    private static final String KEY_CONFERENCE_BEHAVIOR = "params_430";
    private static final String KEY_CONFERENCE_DECLINE = "params_431";
    private static final String KEY_SEND_FAX_BEHAVIOR = "params_440";
    private static final String KEY_SEND_FAX_DECLINE = "params_441";
    private static final String KEY_FAX_ENDPOINT_BEHAVIOR = "params_450";
    private static final String KEY_CHAT_TRANSLATOR_BEHAVIOR = "params_460";
    private static final String KEY_CHAT_TRANSLATOR_DECLINE = "params_461";
    private static final String KEY_SMS_MESSAGING_BEHAVIOR = "params_470";
    private static final String KEY_SMS_MESSAGING_DECLINE = "params_471";

    // sign-in and sign-up configuration
    private static final String KEY_SIGNUP_SOURCE = "params_511";
    private static final String KEY_SIGNUP_URL = "params_512";
    private static final String KEY_LOGIN_TYPE = "params_521";
    private static final String KEY_LOGIN_PROVIDER = "params_522";
    private static final String KEY_LOGIN_URL = "params_523";
    private static final String KEY_LOGIN_LOGO_URL = "params_524";
    private static final String KEY_MIXPANEL_TOKEN = "params_550";
    private static final String KEY_PORTAL_ENDPOINT = "params_551";

    // view attributes
    private static final String KEY_CURRENCY = "params_600";
    private static final String KEY_CURRENCIES = "params_601";
    private static final String KEY_LOCALE = "params_602";
    private static final String KEY_LOCALES = "params_603";
    private static final String KEY_SHOW_PROFILE = "params_604";
    private static final String KEY_SHOW_CANCEL_ACCOUNT = "params_605";
    private static final String KEY_ONNET_DISCOVERY = "params_606";
    private static final String KEY_ZERO_RATE_LABEL = "params_607";
    private static final String KEY_HELP_URL = "params_608";
    private static final String KEY_SUPPORT_EMAIL = "params_609";
    private static final String KEY_HAS_INVITES = "params_610";
    private static final String KEY_SMS_CHARACTER_LIMIT = "params_611";
    private static final String KEY_RICH_MEDIA_MESSAGING = "params_612";

    // calling and app preferences
    private static final String KEY_HOME_COUNTRY = "params_700";
    private static final String KEY_RECENT_COUNTRIES = "params_701";
    private static final String KEY_CELL_SERVICE_CALLING = "params_702";
    private static final String KEY_PER_CALL_SETUP = "params_703";
    private static final String KEY_FIRST_CALL_PROMPT = "params_704";
    private static final String KEY_LAST_DIALED_NUMBER = "params_705";
    private static final String KEY_DO_NOT_DISTURB = "params_706";
    private static final String KEY_VOICEMAIL_SETUP = "params_707";
    private static final String KEY_VOICEMAIL_ENABLED = "params_708";
    private static final String KEY_DEBUG_LOGGING = "params_709";
    private static final String KEY_USER_BUBBLE = "params_710";
    private static final String KEY_CONTACT_BUBBLE = "params_711";

    // sync timestamps
    private static final String KEY_CALL_HISTORY_SYNC = "params_800";
    private static final String KEY_MESSAGE_HISTORY_SYNC = "params_801";

    // push registration
    private static final String KEY_FCM_TOKEN = "params_900";
    private static final String KEY_REGISTERED_TOKEN = "params_901";
    private static final String KEY_REGISTERED_COMPANY_USER_ID = "params_902";
    private static final String KEY_REGISTERED_USER_KEY = "params_903";

    // QA
    private static final String KEY_API_HOST = "params_950";
    private static final String KEY_TRACE_ID = "params_951";

    // one-shot flags
    private static final String KEY_FIRST_RUN = "params_1001";
    private static final String KEY_INSTALL_TRACKED = "params_1002";
    private static final String KEY_APP_VERSION = "params_1003";
    private static final String KEY_TUTORIAL_SEEN = "params_1004";
    private static final String KEY_WELCOME_TOUR = "params_1005";
    private static final String KEY_API_VERSION_OK = "params_1006";
    private static final String KEY_API_VERSION_CHECK_TIME = "params_1007";

    // values that belong to the device rather than to the signed-in user, kept on logout
    private static final Set<String> DEVICE_KEYS = new HashSet<>(Arrays.asList(
            KEY_SIGNUP_SOURCE, KEY_SIGNUP_URL, KEY_LOGIN_TYPE, KEY_LOGIN_PROVIDER, KEY_LOGIN_URL,
            KEY_LOGIN_LOGO_URL, KEY_MIXPANEL_TOKEN, KEY_PORTAL_ENDPOINT,
            KEY_DEBUG_LOGGING, KEY_USER_BUBBLE, KEY_CONTACT_BUBBLE,
            KEY_FCM_TOKEN, KEY_REGISTERED_TOKEN, KEY_REGISTERED_COMPANY_USER_ID, KEY_REGISTERED_USER_KEY,
            KEY_API_HOST, KEY_TRACE_ID,
            KEY_FIRST_RUN, KEY_INSTALL_TRACKED, KEY_APP_VERSION, KEY_TUTORIAL_SEEN, KEY_WELCOME_TOUR,
            KEY_API_VERSION_OK, KEY_API_VERSION_CHECK_TIME));

    private final List<SessionListener> listeners = new CopyOnWriteArrayList<>();
    private SharedPreferences preferences;
    private String defaultRegion;
    private volatile String lastErrorMessage;

    public void pushPin(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        refreshRegion();
    }

    private String getString(String key) {
        return preferences.getString(key, "");
    }

    private void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    private void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    private void putList(String key, List<String> values) {
        putString(key, TextUtils.join(",", values));
    }

    private void notifyListeners() {
        for (SessionListener listener : listeners) {
            listener.onSettingsChanged();
        }
    }

    public void addListener(SessionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SessionListener listener) {
        listeners.remove(listener);
    }

    // ---- session / login

    public boolean isSessionActive(Context context) {
        return preferences.getBoolean(KEY_SESSION_ACTIVE, false);
    }

    public boolean createLoginSession(String userId, String password, ConfigResponse config, boolean rememberMe) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(config.getPhone()) || TextUtils.isEmpty(config.getVendorCode())) {
            AppLog.warn(TAG, "createLoginSession() : missing user id or credentials");
            return false;
        }

        preferences.edit()
                .putString(KEY_USER_ID, userId)
                .putString(KEY_PASSWORD, hashPassword(password, newSalt()))
                .putBoolean(KEY_REMEMBER_ME, rememberMe)
                .putString(KEY_COMPANY_USER_ID, config.getPhone())
                .putString(KEY_USER_KEY, config.getVendorCode())
                .putString(KEY_DID, config.getCountryCode())
                .putString(KEY_SESSION_TOKEN, config.getSessionToken())
                .putString(KEY_MIXPANEL_ALIAS, config.getPlanType())
                .putString(KEY_FIRST_NAME, config.getLanguage())
                .putString(KEY_LAST_NAME, config.getTimeZone())
                .putString(KEY_EMAIL, config.getRegion())
                .putString(KEY_MOBILE_NUMBER, config.getIpAddress())
                .putString(KEY_SIGNUP_COUNTRY, config.getUserAgent())
                .putBoolean(KEY_WEB_PORTAL_ADMIN, config.isSmsEnabled())
                .putString(KEY_SIP_USERNAME, config.getSipUsername())
                .putString(KEY_SIP_PASSWORD, config.getCarrier())
                .putString(KEY_SIP_SERVER, config.getSipDomain())
                .putString(KEY_TURN_SERVER, config.getRecordingUrl())
                .putString(KEY_TURN_PASSWORD, config.getCallbackNumber())
                .putString(KEY_TURN_USERNAME, config.getNetwork())
                .putBoolean(KEY_SESSION_ACTIVE, true)
                .apply();
        return true;
    }

    public boolean isRememberMe() {
        return preferences.getBoolean(KEY_REMEMBER_ME, false);
    }

    public String getCarrierName(Context context) {
        return getString(KEY_USER_ID);
    }

    public boolean isCurrentPassword(String password) {
        String stored = getString(KEY_PASSWORD);
        int separator = stored.indexOf(':');
        return separator > 0 && MessageDigest.isEqual(stored.getBytes(),
                hashPassword(password, Base64.decode(stored.substring(0, separator), Base64.NO_WRAP)).getBytes());
    }

    private static byte[] newSalt() {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return salt;
    }

    private static String hashPassword(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PASSWORD_HASH_ITERATIONS, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void syncDisplayName(Context context) {
        AccountSession.INSTANCE.requestDataSummary();
    }

    public void reloadSession() {
        final boolean rememberMe = isRememberMe();
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            boolean remembered = rememberMe && (KEY_USER_ID.equals(key) || KEY_REMEMBER_ME.equals(key));
            if (!DEVICE_KEYS.contains(key) && !remembered) {
                editor.remove(key);
            }
        }
        editor.apply();
        notifyListeners();
    }

    public void recordLoginTime() {
        putString(KEY_LOGIN_TIME, String.valueOf(System.currentTimeMillis()));
    }

    public String getRegistrationTime() {
        return getString(KEY_LOGIN_TIME);
    }

    public void refreshRegion() {
        defaultRegion = SystemSettings.getDefaultUserCountryIsoCode();
    }

    public String getSessionToken() {
        return getString(KEY_SESSION_TOKEN);
    }

    public SyncState getSyncState(Context context) {
        return SyncState.valueOf(preferences.getString(KEY_SYNC_STATE, SyncState.NONE.name()));
    }

    public void setSyncState(Context context, SyncState state) {
        putString(KEY_SYNC_STATE, state.name());
    }

    public boolean isMigrationDone() {
        return preferences.getBoolean(KEY_PASSWORD_CHANGE, false);
    }

    public void setMigrationDone(boolean inProgress) {
        putBoolean(KEY_PASSWORD_CHANGE, inProgress);
    }

    public String getOriginNumber(Context context) {
        return getString(KEY_LAST_PUSH_KEY);
    }

    public void setOriginNumber(Context context, String pushKey) {
        putString(KEY_LAST_PUSH_KEY, pushKey);
    }

    // ---- errors

    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    public void setLastErrorMessage(String message) {
        lastErrorMessage = message;
    }

    public void resetSession() {
        lastErrorMessage = null;
    }

    // ---- ids / numbers

    public String getCompanyUserId(Context context) {
        return getString(KEY_COMPANY_USER_ID);
    }

    public String getRegistrationNumber(Context context) {
        return getString(KEY_USER_KEY);
    }

    public String getDeviceId(Context context) {
        return getString(KEY_DID);
    }

    public String getSipHost() {
        return getString(KEY_MIXPANEL_ALIAS);
    }

    public String getAccountId() {
        return getProfile().getDefaultDid();
    }

    public String getDisplayName(Context context) {
        return getString(KEY_CALLER_ID);
    }

    public List<CallerIdEntry> getCallerIdList(Context context) {
        List<CallerIdEntry> entries = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences.getString(KEY_CALLER_ID_LIST, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                entries.add(new CallerIdEntry(item.optString("e164"), item.optString("name")));
            }
        } catch (JSONException e) {
            AppLog.warn(TAG, "getCallerIdList() : " + e.getMessage());
        }
        return entries;
    }

    public boolean hasMultipleCallerIds(Context context) {
        return getCallerIdList(context).size() > 1;
    }

    public SenderIdList getProfile() {
        String json = getString(KEY_SENDER_IDS);
        return json.isEmpty() ? new SenderIdList() : SenderIdList.fromJson(json);
    }

    public boolean hasMultipleProfiles() {
        return getProfile().size() > 1;
    }

    public boolean isWebPortalAdmin() {
        return preferences.getBoolean(KEY_WEB_PORTAL_ADMIN, false);
    }

    public float getRate(Context context) {
        return preferences.getFloat(KEY_BALANCE, 0f);
    }

    public void saveAccountInfo(Context context, AccountInfo info) {
        JSONArray callerIds = new JSONArray();
        if (info.getContacts() != null) {
            try {
                for (CallerIdEntry entry : info.getContacts()) {
                    callerIds.put(new JSONObject().put("e164", entry.getNumber()).put("name", entry.getLabel()));
                }
            } catch (JSONException e) {
                AppLog.warn(TAG, "saveAccountInfo() : " + e.getMessage());
            }
        }

        float balance = getRate(context);
        if (!TextUtils.isEmpty(info.getMemo())) {
            try {
                balance = Float.parseFloat(info.getMemo());
            } catch (NumberFormatException e) {
                AppLog.warn(TAG, "saveAccountInfo() : invalid balance " + info.getMemo());
            }
        }

        preferences.edit()
                .putString(KEY_SIP_IP, info.getFirstName())
                .putString(KEY_SIP_SERVER, info.getLastName())
                .putString(KEY_TURN_SERVER, info.getPhone())
                .putString(KEY_TURN_PASSWORD, info.getCity())
                .putString(KEY_TURN_USERNAME, info.getState())
                .putString(KEY_USER_KEY, info.getZip())
                .putString(KEY_COMPANY_USER_ID, info.getCountry())
                .putString(KEY_DID, info.getAddressLine1())
                .putString(KEY_CALLER_ID, info.getAddressLine2())
                .putFloat(KEY_BALANCE, balance)
                .putBoolean(KEY_WEB_PORTAL_ADMIN, info.isMuted())
                .putBoolean(KEY_FIND_ME_ENABLED, info.isActive())
                .putInt(KEY_FIND_ME_ROUTE_TYPE, info.getRetryCount())
                .putString(KEY_CALLER_ID_LIST, callerIds.toString())
                .putString(KEY_SENDER_IDS, info.getWallet().toJsonString())
                .apply();

        DatabaseManager.INSTANCE.updateFindMeNumbers(info.getNumbers());

        notifyListeners();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_DATA_SUMMARY_UPDATED));
    }

    public void saveAuthInfo(String firstName, String lastName, String email) {
        preferences.edit()
                .putString(KEY_FIRST_NAME, firstName)
                .putString(KEY_LAST_NAME, lastName)
                .putString(KEY_EMAIL, email)
                .apply();
    }

    public String getAccountCode(Context context) {
        return getString(KEY_FIRST_NAME);
    }

    public String getCarrierRaw(Context context) {
        return getString(KEY_LAST_NAME);
    }

    public String getMobileNumber() {
        return getString(KEY_MOBILE_NUMBER);
    }

    public void setMobileNumber(String e164) {
        putString(KEY_MOBILE_NUMBER, e164);
    }

    // ---- country

    public String getSessionPhone() {
        String country = getString(KEY_HOME_COUNTRY);
        if (country.isEmpty()) {
            country = TextUtils.isEmpty(defaultRegion) ? DEFAULT_COUNTRY : defaultRegion;
        }
        return country;
    }

    public void saveSessionPhone(String iso) {
        putString(KEY_HOME_COUNTRY, iso);
    }

    public String getSignupCountry() {
        String country = getString(KEY_SIGNUP_COUNTRY);
        return country.isEmpty() ? DEFAULT_COUNTRY : country;
    }

    public String getFormattedPhoneNumber(Context context) {
        return "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(getSessionPhone().toUpperCase(Locale.US));
    }

    public LinkedList<String> getRouteList(Context context) {
        LinkedList<String> routes = new LinkedList<>();
        String stored = getString(KEY_RECENT_COUNTRIES);
        if (!stored.isEmpty()) {
            routes.addAll(Arrays.asList(stored.split(",")));
        }
        return routes;
    }

    public void saveRouteList(Context context, LinkedList<String> routes) {
        putList(KEY_RECENT_COUNTRIES, routes);
    }

    // ---- calling preferences

    public boolean isCellServiceCalling() {
        return preferences.getBoolean(KEY_CELL_SERVICE_CALLING, false);
    }

    public void setCellServiceCalling(boolean enabled) {
        putBoolean(KEY_CELL_SERVICE_CALLING, enabled);
    }

    public boolean isPushEnabled() {
        return preferences.getBoolean(KEY_PER_CALL_SETUP, false);
    }

    public void setPushEnabled(boolean enabled) {
        putBoolean(KEY_PER_CALL_SETUP, enabled);
    }

    public boolean isNotificationsEnabled(Context context) {
        return preferences.getBoolean(KEY_FIRST_CALL_PROMPT, true);
    }

    public void dismissFirstCallPrompt(Context context) {
        putBoolean(KEY_FIRST_CALL_PROMPT, false);
    }

    public String getCallConfirmationMessage(Context context) {
        return context.getString(R.string.info_cell_service_call_confirmation, getMobileNumber());
    }

    public String getLastSubscriberNumber(Context context) {
        return getString(KEY_LAST_DIALED_NUMBER);
    }

    public void setLastSubscriberNumber(Context context, String number) {
        putString(KEY_LAST_DIALED_NUMBER, number);
    }

    public boolean isVoipCallEnabled() {
        return preferences.getBoolean(KEY_DO_NOT_DISTURB, false);
    }

    public void setVoipCallEnabled(Context context, boolean doNotDisturb) {
        putBoolean(KEY_DO_NOT_DISTURB, doNotDisturb);
    }

    public boolean isVoicemailSetup() {
        return preferences.getBoolean(KEY_VOICEMAIL_SETUP, false);
    }

    public boolean isVoicemailEnabled() {
        return preferences.getBoolean(KEY_VOICEMAIL_ENABLED, false);
    }

    public boolean isVoicemailActive() {
        return preferences.getBoolean(KEY_DEBUG_LOGGING, false);
    }

    public void setVoicemailEnabled(boolean debugLogging) {
        putBoolean(KEY_DEBUG_LOGGING, debugLogging);
    }

    // ---- one-shot flags

    public boolean isFirstRun(Context context) {
        return preferences.getBoolean(KEY_FIRST_RUN, true);
    }

    public void disableFirstRun(Context context) {
        putBoolean(KEY_FIRST_RUN, false);
    }

    public boolean consumePendingFlag(Context context) {
        boolean pending = !preferences.getBoolean(KEY_INSTALL_TRACKED, false);
        if (pending) {
            putBoolean(KEY_INSTALL_TRACKED, true);
        }
        return pending;
    }

    public boolean hasPhoneChanged(Context context, String version) {
        String stored = preferences.getString(KEY_APP_VERSION, null);
        putString(KEY_APP_VERSION, version);
        return stored != null && !stored.equals(version);
    }

    public boolean isTutorialSeen(Context context) {
        return preferences.getBoolean(KEY_TUTORIAL_SEEN, false);
    }

    public void markTutorialSeen(Context context) {
        putBoolean(KEY_TUTORIAL_SEEN, true);
    }

    public boolean isFlag1005Enabled(Context context) {
        return preferences.getBoolean(KEY_WELCOME_TOUR, true);
    }

    public void disableFlag1005(Context context) {
        putBoolean(KEY_WELCOME_TOUR, false);
    }

    public boolean isCallRecordingAllowed(Context context) {
        return preferences.getBoolean(KEY_API_VERSION_OK, true);
    }

    public long getFeatureExpiry(Context context) {
        return preferences.getLong(KEY_API_VERSION_CHECK_TIME, 0L);
    }

    public void setFeatureWithExpiry(Context context, boolean versionOk, long timestamp) {
        preferences.edit()
                .putBoolean(KEY_API_VERSION_OK, versionOk)
                .putLong(KEY_API_VERSION_CHECK_TIME, timestamp)
                .apply();
    }

    // ---- chat bubbles

    public String getGatewayRaw(Context context) {
        return getString(KEY_USER_BUBBLE);
    }

    public void setTertiaryValue(String value, Context context) {
        putString(KEY_USER_BUBBLE, value);
    }

    public String getGatewayValue(Context context) {
        return getString(KEY_CONTACT_BUBBLE);
    }

    public void setGateway(String value, Context context) {
        putString(KEY_CONTACT_BUBBLE, value);
    }

    // ---- find me / reach me

    public boolean isCallerIdAllowed(Context context) {
        return preferences.getBoolean(KEY_FIND_ME_ENABLED, false);
    }

    public int getPlanLevel(Context context) {
        return preferences.getInt(KEY_FIND_ME_ROUTE_TYPE, 0);
    }

    public boolean isFlag410Enabled(Context context) {
        return preferences.getBoolean(KEY_REACH_ME_AVAILABLE, false);
    }

    public void setReachMeNumbersAvailable(boolean available, Context context) {
        putBoolean(KEY_REACH_ME_AVAILABLE, available);
    }

    public void setReachMeNumbersBehavior(String code, Context context) {
        putString(KEY_REACH_ME_BEHAVIOR, code);
    }

    public void setReachMeNumbersDeclineMessage(String message, Context context) {
        putString(KEY_REACH_ME_DECLINE, message);
    }

    public String getRoute411(Context context) {
        return getString(KEY_REACH_ME_BEHAVIOR);
    }

    public String getRoute412(Context context) {
        return getString(KEY_REACH_ME_DECLINE);
    }

    // ---- company user options

    public void setFeatureStatus(String code, Context context) {
        putString(KEY_RECORDING_BEHAVIOR, code);
    }

    public String getFeatureStatus() {
        return getString(KEY_RECORDING_BEHAVIOR);
    }

    public void setReachMePlan(String message, Context context) {
        putString(KEY_RECORDING_DECLINE, message);
    }

    public String getReachMeMessage(Context context) {
        return getString(KEY_RECORDING_DECLINE);
    }

    public void setOutboundStatus(String code, Context context) {
        putString(KEY_CONFERENCE_BEHAVIOR, code);
    }

    public String getFeatureEnabledStatus() {
        return getString(KEY_CONFERENCE_BEHAVIOR);
    }

    public void setAltPlan(String message, Context context) {
        putString(KEY_CONFERENCE_DECLINE, message);
    }

    public String getReachMePlan(Context context) {
        return getString(KEY_CONFERENCE_DECLINE);
    }

    public void setSendFaxBehavior(String code, Context context) {
        putString(KEY_SEND_FAX_BEHAVIOR, code);
    }

    public void setPhoneCardRoute(String message, Context context) {
        putString(KEY_SEND_FAX_DECLINE, message);
    }

    public void setFaxEndpointBehavior(String code, Context context) {
        putString(KEY_FAX_ENDPOINT_BEHAVIOR, code);
    }

    public void setAccountCode(String code, Context context) {
        putString(KEY_CHAT_TRANSLATOR_BEHAVIOR, code);
    }

    public void setServiceCode(String message, Context context) {
        putString(KEY_CHAT_TRANSLATOR_DECLINE, message);
    }

    public void setSourceId(String code, Context context) {
        putString(KEY_SMS_MESSAGING_BEHAVIOR, code);
    }

    public void setTokenPrefix(String message, Context context) {
        putString(KEY_SMS_MESSAGING_DECLINE, message);
    }

    // ---- view attributes

    public void setCurrencyCode(String currencyCode, Context context) {
        putString(KEY_CURRENCY, currencyCode);
    }

    public String getCurrencyCode(Context context) {
        String currencyCode = getString(KEY_CURRENCY);
        return currencyCode.isEmpty() ? DEFAULT_CURRENCY : currencyCode;
    }

    public void setCallerIdNumbers(Context context, ArrayList<String> currencies) {
        putList(KEY_CURRENCIES, currencies);
    }

    public void setLocale(String locale, Context context) {
        putString(KEY_LOCALE, locale);
    }

    public void setCallerIdNumbersAlt(Context context, ArrayList<String> locales) {
        putList(KEY_LOCALES, locales);
    }

    public void setVoipEnabled(Context context, boolean showProfile) {
        putBoolean(KEY_SHOW_PROFILE, showProfile);
    }

    public void setSmsEnabled(Context context, boolean showCancelAccount) {
        putBoolean(KEY_SHOW_CANCEL_ACCOUNT, showCancelAccount);
    }

    public void setOnboardingDone(Context context, boolean onnetDiscovery) {
        putBoolean(KEY_ONNET_DISCOVERY, onnetDiscovery);
    }

    public void setAlias(Context context, String zeroRateLabel) {
        putString(KEY_ZERO_RATE_LABEL, zeroRateLabel);
    }

    public String getCallbackNumber(Context context) {
        return getString(KEY_ZERO_RATE_LABEL);
    }

    public void setBillingId(Context context, String helpUrl) {
        putString(KEY_HELP_URL, helpUrl);
    }

    public void setTransport(Context context, String supportEmail) {
        putString(KEY_SUPPORT_EMAIL, supportEmail);
    }

    public String getLegacyAlias(Context context) {
        return getString(KEY_SUPPORT_EMAIL);
    }

    public void setPromoEnabled(Context context, boolean hasInvites) {
        putBoolean(KEY_HAS_INVITES, hasInvites);
    }

    public void setRatePreference(Context context, int smsCharacterLimit) {
        preferences.edit().putInt(KEY_SMS_CHARACTER_LIMIT, smsCharacterLimit).apply();
    }

    public void setRichMediaMessagingEnabled(Context context, boolean enabled) {
        putBoolean(KEY_RICH_MEDIA_MESSAGING, enabled);
    }

    // ---- sync timestamps

    public long getLastSyncTime(Context context) {
        return preferences.getLong(KEY_CALL_HISTORY_SYNC, 0L);
    }

    public void updateLastSync(Context context, long timestamp) {
        putLong(KEY_CALL_HISTORY_SYNC, timestamp);
    }

    public long getLastRecharge(Context context) {
        return preferences.getLong(KEY_MESSAGE_HISTORY_SYNC, 0L);
    }

    public void setLastRecharge(Context context, long timestamp) {
        putLong(KEY_MESSAGE_HISTORY_SYNC, timestamp);
    }

    // ---- push registration

    public void saveEncodedPin(String fcmToken) {
        putString(KEY_FCM_TOKEN, fcmToken);
    }

    public String getPinSecret(Context context) {
        return getString(KEY_FCM_TOKEN);
    }

    public void saveCardInfo(Context context, String token, String companyUserId, String userKey) {
        preferences.edit()
                .putString(KEY_REGISTERED_TOKEN, token)
                .putString(KEY_REGISTERED_COMPANY_USER_ID, companyUserId)
                .putString(KEY_REGISTERED_USER_KEY, userKey)
                .apply();
    }

    public String getPrimaryToken(Context context) {
        return getString(KEY_REGISTERED_TOKEN);
    }

    public String getSecondaryToken(Context context) {
        return getString(KEY_REGISTERED_COMPANY_USER_ID);
    }

    public String getTertiaryToken(Context context) {
        return getString(KEY_REGISTERED_USER_KEY);
    }

    public void clearCardInfo(Context context) {
        preferences.edit()
                .remove(KEY_REGISTERED_TOKEN)
                .remove(KEY_REGISTERED_COMPANY_USER_ID)
                .remove(KEY_REGISTERED_USER_KEY)
                .apply();
    }

    // ---- sign-in and sign-up configuration

    public String getRoute550(Context context) {
        return getString(KEY_MIXPANEL_TOKEN);
    }

    public void setSecondaryRoute(Context context, String mixpanelToken) {
        putString(KEY_MIXPANEL_TOKEN, mixpanelToken);
    }

    public String getRoute551(Context context) {
        return getString(KEY_PORTAL_ENDPOINT);
    }

    public void setRoute551(Context context, String portalEndpoint) {
        putString(KEY_PORTAL_ENDPOINT, portalEndpoint);
    }

    public String getRoute521(Context context) {
        return getString(KEY_LOGIN_TYPE);
    }

    public void setRoute521(Context context, String loginType) {
        putString(KEY_LOGIN_TYPE, loginType);
    }

    public String getRoute522(Context context) {
        return getString(KEY_LOGIN_PROVIDER);
    }

    public void setRoute522(Context context, String providerCode) {
        putString(KEY_LOGIN_PROVIDER, providerCode);
    }

    public String getRoute523(Context context) {
        return getString(KEY_LOGIN_URL);
    }

    public void setRoute523(Context context, String loginUrl) {
        putString(KEY_LOGIN_URL, loginUrl);
    }

    public String getRoute524(Context context) {
        return getString(KEY_LOGIN_LOGO_URL);
    }

    public void setRoute524(Context context, String logoUrl) {
        putString(KEY_LOGIN_LOGO_URL, logoUrl);
    }

    public String getSubscriberId(Context context) {
        return getString(KEY_SIGNUP_SOURCE);
    }

    public void setSubscriberId(Context context, String signupSource) {
        putString(KEY_SIGNUP_SOURCE, signupSource);
    }

    public String getWebToken(Context context) {
        return getString(KEY_SIGNUP_URL);
    }

    public void setWebToken(Context context, String signupUrl) {
        putString(KEY_SIGNUP_URL, signupUrl);
    }

    // ---- web portal

    public String getCallerIdLast() {
        return getString(KEY_WEB_VIEW_TOKEN);
    }

    public void setCallerLastId(String token) {
        putString(KEY_WEB_VIEW_TOKEN, token);
    }

    // ---- SIP

    public String getSipUsernameRaw() {
        return getString(KEY_SIP_USERNAME);
    }

    public String getSipPasswordDecoded() {
        return getString(KEY_SIP_PASSWORD);
    }

    public String getCarrierCode(Context context) {
        return getString(KEY_SIP_SERVER);
    }

    public String getSipPassword() {
        return getString(KEY_SIP_IP);
    }

    public String getSipAccountName() {
        return getString(KEY_TURN_SERVER);
    }

    public String getSipDisplayNameRaw() {
        return getString(KEY_TURN_PASSWORD);
    }

    public String getSipDomain() {
        return getString(KEY_TURN_USERNAME);
    }

    public void clearDeviceId() {
        preferences.edit().remove(KEY_CUSTOM_SIP_CONFIG).apply();
    }

    public void setDeviceSip(String json) {
        putString(KEY_CUSTOM_SIP_CONFIG, json);
    }

    public void setCallDiagnosticsTimeout(int timeout) {
        preferences.edit().putInt(KEY_CALL_DIAGNOSTICS_TIMEOUT, timeout).apply();
    }

    // ---- QA

    public String getUsername(Context context) {
        return getString(KEY_API_HOST);
    }

    public void setUsername(String host, Context context) {
        putString(KEY_API_HOST, host);
    }

    public String getPassword(Context context) {
        return getString(KEY_TRACE_ID);
    }

    public void setPassword(Context context, String traceId) {
        putString(KEY_TRACE_ID, traceId);
    }
}
