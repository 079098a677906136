/*
 * Collects app analytics and sends them to a Mixpanel instance as events and per-user People
 * properties. A single eagerly built instance holds three things: the Mixpanel handle, one
 * in-progress voice call record, and a set of per-session message counters. init must succeed
 * before anything is sent. Every send helper checks isInitialized and silently drops the data
 * otherwise, while the local counters keep counting. Voice calls go through trackVoiceCallStart
 * and then trackVoiceCall, which builds the call event from the saved state and then clears it;
 * sessions go through startSession and then flushSession, which reports session length and message
 * totals and then zeroes them.
 */
package app.util2;

import android.content.Context;
import android.text.TextUtils;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.belrorix.voxox.internal.CallData;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.datatypes.Message2;
import com.belrorix.voxox.internal.datatypes.NetworkInfo2;
import com.belrorix.voxox.internal.pushnotification.PushMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class MixpanelTracker {
    /**
     * Returns the one instance built during class initialization; no instance is created lazily.
     */
    public static MixpanelTracker getInstance() {
        return sInstance;
    }

    public enum Outcome {
        SUCCESS,
        FAILURE
    }

    /**
     * trackLogin maps each constant to the login_type string it sends; UNDEFINED falls to the
     * default branch and is sent as "undefined".
     */
    public enum LoginType {
        MOBILE_NUMBER,
        EMAIL,
        VTC_SSO,
        UNDEFINED
    }

    public enum ConfirmAction {
        DELETE,
        CANCEL
    }
    /**
     * Label returned by bubbleLabel, directionLabel and sourceLabel when an enum value matches
     * none of their cases.
     */
    private static String invalidValue = "<invalid>";

    public enum CallSource {
        UNKNOWN,
        INCOMING,
        KEYPAD,
        UMW_CALL_BUTTON,
        RECENT_CALLS_CALL_BUTTON,
        CONTACT_DETAILS_FREE_CALL_BUTTON,
        CONTACT_DETAILS_NUMBER_LIST_CALL_BUTTON,
    }

    /**
     * JSONObject whose put helpers swallow JSONException, so a property that org.json rejects, for
     * example a NaN or infinite double, is simply missing from the event instead of aborting the
     * tracking call.
     */
    private class EventProperties extends JSONObject {
        public EventProperties() {
        }

        /**
         * Shorthand for an event with one string property, used by the single-property track
         * methods.
         */
        public EventProperties(String name, String value) {
            putString(name, value);
        }

        private void putDouble(String name, double value) {
            try {
                put(name, value);
            }
            catch (JSONException e) {
            }
        }

        private void putInt(String name, int value) {
            try {
                put(name, value);
            }
            catch (JSONException e) {
            }
        }

        private void putString(String name, String value) {
            try {
                put(name, value);
            }
            catch (JSONException e) {
            }
        }
    }

    public enum ContactChannel {
        SMS,
        VOICE,
    }

    public enum CallDirection {
        INBOUND, OUTBOUND
    }

    public enum BubbleType {
        MY_BUBBLE,
        CONTACT_BUBBLE,
    }

    public enum ClientType {
        SOFTPHONE,
        CALL_CONNECT
    }

    /**
     * Holds one voice call between trackVoiceCallStart and trackVoiceCall. start fills the
     * caller-supplied fields and the starting network, recordEnd adds length, charge and ending
     * network, and reset returns every field to its default so the next call starts clean.
     */
    private class VoiceCallState {
        /**
         * Set only by start; recordEnd uses it to refuse an end that had no matching start.
         */
        boolean active = false;
        boolean isFree = false;
        boolean useExtension = false;
        String startNetworkClass = "";
        String startNetworkName = "";
        String calledCountry = "";
        CallDirection direction = CallDirection.OUTBOUND;
        CallSource source = CallSource.UNKNOWN;
        /**
         * Whole minutes, rounded up, filled in by recordEnd.
         */
        int length = 0;
        float charge = 0f;
        String networkClass = "";
        String networkName = "";
        boolean networkChanged = false;
        boolean normalCompletion = false;

        public VoiceCallState() {
            reset();
        }

        private void reset() {
            active = false;
            isFree = false;
            useExtension = false;
            startNetworkClass = "";
            startNetworkName = "";
            calledCountry = "";
            source = CallSource.UNKNOWN;
            direction = CallDirection.OUTBOUND;
            length = 0;
            charge = 0f;
            networkClass = "";
            networkName = "";
            networkChanged = false;
            normalCompletion = false;
        }

        /**
         * Returns false and changes nothing when start has not run since the last reset; otherwise
         * it fills the end-of-call fields and returns true so the caller knows the state is
         * complete.
         */
        private boolean recordEnd(Context context, int durationSeconds, float aCharge,
                          boolean aNormalCompletion) {
            boolean result = true;

            if (active) {
                if (direction == CallDirection.OUTBOUND) {
                    if ((!isFree || aCharge == 0.0f) && !isFree) {
                    }
                }

                // Rounds up to whole minutes: 61 seconds gives ceil(1.0167) = 2, 60 gives 1 and 0
                // gives 0.
                length = (int)Math.ceil(durationSeconds / 60.0f);
                charge = aCharge;
                normalCompletion = aNormalCompletion;

                // The network is read again here so it can be compared with the one saved by
                // start.
                NetworkInfo2 networkInfo = ConnectionDetector.getConnectionInfo(context);
                networkClass = networkInfo.getClassName();
                networkName = networkInfo.getName();

                // Only the start and end networks are compared, so switching away and back during
                // the call is not counted as a change.
                if (!startNetworkClass.equals(networkClass) ||
                    !startNetworkName.equals(networkName)) {
                    networkChanged = true;
                }
            }
            else {
                result = false;
            }
            return result;
        }

        /**
         * Direction is derived from the source rather than passed in; the network at this moment
         * is kept for the change check in recordEnd.
         */
        private void start(Context context, boolean isFree, boolean useExtension,
                           String calledCountry, CallSource source) {
            this.direction = directionFor(source);
            this.isFree = isFree;
            this.useExtension = useExtension;
            this.calledCountry = calledCountry;
            this.source = source;
            NetworkInfo2 startNetworkInfo = ConnectionDetector.getConnectionInfo(context);
            this.startNetworkClass = startNetworkInfo.getClassName();
            this.startNetworkName = startNetworkInfo.getName();
            // Set last so the call only counts as active once every start field is filled.
            active = true;
        }

        /**
         * True if the network class or name is different than when the call was started
         */
        boolean isNetworkChanged() {
            return networkChanged;
        }

        String getDirectionLabel() {
            return directionLabel(direction, useExtension);
        }

        String getCalledCountry() {
            return calledCountry;
        }

        float getCharge() {
            return charge;
        }

        String getFreeOrPaid() {
            return chargeLabel(isFree);
        }

        int getLength() {
            return length;
        }

        boolean isNormalCompletion() {
            return normalCompletion;
        }

        String getStartNetworkClass() {
            return startNetworkClass;
        }

        String getStartNetworkName() {
            return startNetworkName;
        }

        String getSourceLabel() {
            return sourceLabel(source);
        }

        public boolean isOutbound() {
            return direction == CallDirection.OUTBOUND;
        }
    }

    private class Initializer {
        private Initializer() {
            initialize();
        }

        private void initialize() {
        }
    }

    /**
     * Built during class initialization, so the constructor runs once before getInstance can
     * return.
     */
    private final static MixpanelTracker sInstance = new MixpanelTracker();

    /**
     * The single call slot; a second start before trackVoiceCall overwrites the first call's data.
     */
    private VoiceCallState voiceCall;

    /**
     * Stays null until init succeeds; isInitialized tests it, and every sending helper does
     * nothing while it is null.
     */
    private MixpanelAPI mixpanel = null;

    /**
     * Puts the tracker into its no-session state: a sessionStart of -1 makes elapsedSeconds report
     * 0 until startSession runs, and all message counters begin at 0.
     */
    private MixpanelTracker() {
        new EventProperties();
        new Initializer();
        voiceCall = new VoiceCallState();

        sessionStart = -1;

        smsSent = 0;
        pictureSent = 0;
        videoSent = 0;
        contactSent = 0;
        locationSent = 0;
        faxSent = 0;
        audioNoteSent = 0;
        fileSent = 0;
        smsReceived = 0;
        pictureReceived = 0;
        videoReceived = 0;
        contactReceived = 0;
        locationReceived = 0;
        faxReceived = 0;
        audioNoteReceived = 0;
        fileReceived = 0;
    }

    public void trackCallsScreen() {
        trackScreen("calls", "screen_calls");
    }
    public void trackContactsScreen() {
        trackScreen("contacts", "screen_contacts");
    }
    public void trackMessagesScreen() {
        trackScreen("messages", "screen_messages");
    }
    public void trackPhoneScreen() {
        trackScreen("phone", "screen_phone");
    }
    public void trackSettingsScreen() {
        trackScreen("settings", "screen_settings");
    }
    private void trackScreen(String scrName, String flTabVal) {
    }

    /**
     * Clears the message counters and records the start time in milliseconds. It does nothing
     * before init, so a session started early has no start time and reports no length.
     */
    public void startSession() {
        if (isInitialized()) {
            resetSession();
            sessionStart = System.currentTimeMillis();
        }
    }

    public void trackVoiceCallStart(boolean isFree, String calledCountry, CallSource source) {
        // The extension flag comes from CallData's lookup on the calledCountry value; it feeds
        // directionLabel.
        boolean useExtension = CallData.INSTANCE.hasContactNamed(calledCountry);
        // The application object is passed as the Context so the starting network can be read.
        voiceCall.start(VoxoxApp.getInstance(), isFree, useExtension, calledCountry, source);
    }

    /**
     * Sends the event and raises the matching People counter by one. The other call-feature
     * trackers follow the same pattern, and resetCounters also touches their counters.
     */
    public void trackAnsweringMessageCall() {
        trackEvent("ans_msg_call");
        incrementProperty("ans_msg_call", 1.0);
    }

    public void trackCallWaiting() {
        trackEvent("call_waiting");
        incrementProperty("call_waiting", 1.0);
    }

    public void trackEavesdropCall() {
        trackEvent("eavesdrop_call");
        incrementProperty("eavesdrop_call", 1.0);
    }

    /**
     * Delegates with code 0, which the three-argument form treats as no code.
     */
    public void trackError(String screen, String errorMessage) {
        trackError(screen, errorMessage, 0);
    }

    public void trackError(String screen, String errorMessage, int errorCode) {
        EventProperties props = new EventProperties();
        props.putString("screen", screen);
        props.putString("error_message", errorMessage);
        // Codes of 0 or below are left out of the event rather than sent.
        if (errorCode > 0) {
            props.putInt("error_code", errorCode);
        }
        trackProperties("error", props);
    }

    public void trackAppearance(BubbleType bubbleType) {
        // The same label goes into the event and into the People property, so the property holds
        // the most recent choice.
        trackProperties("ft_appearance", new EventProperties("ft_bubbles", bubbleLabel(bubbleType)));
        setStringProperty("ft_appearance_use", bubbleLabel(bubbleType));
    }

    public void trackContactSupport() {
        trackProperties("ft_contact_support", null);
    }

    public void trackKeypadDefault(String country) {
        trackProperties("ft_keypad_default", new EventProperties("ft_country", country));
        incrementProperty("ft_keypad_default_use", 1.0);
    }

    /**
     * A method value of 2 is reported as simultaneous and any other value as in-order. The label
     * and count are also stored as People properties, the count as a string through
     * setIntProperty.
     */
    public void trackReachMe(int method, int numberCount) {
        String methodLabel;
        if (method == 2) {
            methodLabel = "simultaneous";
        } else {
            methodLabel = "in order ";
        }
        EventProperties props = new EventProperties();
        props.putString("ft_method", methodLabel);
        props.putInt("ft_numbers", numberCount);
        trackProperties("ft_reach_me", props);
        setStringProperty("ft_reach_me_use", methodLabel);
        setIntProperty("ft_reach_me_numbers", numberCount);
    }

    public void trackForgotPassword() {
        trackEvent("forgot_pwd");
        incrementProperty("forgot_pwd_ct", 1.0);
    }

    public void trackInstall(String versionNumber) {
        trackProperties("gen_install", new EventProperties("version_number", versionNumber));
    }


    public void trackInvalidDeviceData(String brand, String model, String androidVersion) {
        EventProperties props = new EventProperties();
        props.putString("dev_tag", brand);
        props.putString("dev_type", model);
        props.putString("dev_value", androidVersion);

        trackProperties("dev_invalid_data", props);
    }

    /**
     * A successful login first identifies the user and touches the counter properties, so the
     * login event itself goes out under the identified user. A null loginType throws
     * NullPointerException from the switch.
     */
    public void trackLogin(boolean success, LoginType loginType) {
        if (success) {
            identifyUser();
            resetCounters();
        }
        String type;
        switch (loginType) {
            case MOBILE_NUMBER:
                type = "mobileNum";
                break;
            case EMAIL:
                type = "email";
                break;
            case VTC_SSO:
                type = "VTC_SSO";
                break;
            default:
                type = "undefined";
                break;
        }
        EventProperties props = new EventProperties();
        props.putString("successful", trueFalseLabel(success));
        props.putString("login_type", type);
        trackProperties("gen_login", props);
        // setOnce keeps the first login type stored for the user; a later login of another type
        // does not overwrite it.
        setPropertyOnce("login_type", type);
    }

    public void trackLogout(boolean success) {
        trackProperties("gen_logout", new EventProperties("successful", trueFalseLabel(success)));
    }

    /**
     * Sends the current local time with the permission result; the two booleans are sent as 1 or
     * 0.
     */
    public void trackPermission(String permission, boolean granted, boolean deniedForever) {
        String responseDate = nowTimestamp();
        EventProperties props = new EventProperties();
        // Drop the leading 19-character prefix when present
        String permissionType = 19 < permission.length() ? permission.substring(19) : permission;
        props.putString("response_date", responseDate);
        props.putString("permission_type", permissionType);
        props.putInt("user_response", granted ? 1 : 0);
        props.putInt("denied_forever", deniedForever ? 1 : 0);
        trackProperties("app_permission", props);
    }

    /**
     * Only updates the local counters, not Mixpanel, and works even before init; flushSession
     * sends the totals. Messages that are neither SMS nor fax are not counted.
     */
    public void trackMessageReceived(Message2 message) {
        if (message.isSms()) {
            smsReceived++;
        } else if (message.isFax()) {
            faxReceived++;
        }
    }

    /**
     * Counts only SMS messages; the count stays local until flushSession.
     */
    public void trackMessageSent(Message2 message) {
        if (message.isSms()) {
            smsSent++;
        }
    }

    public void trackPushNotification(PushMessage message) {
        EventProperties props = new EventProperties();
        props.putString("pn_id", message.getMessageId());
        props.putString("pn_data_push_notification_id", message.getPushNotificationId());
        props.putString("pn_data_event", message.getEvent());
        props.putString("pn_data_type", message.getType());
        props.putString("pn_data_from", message.getFileName());
        props.putString("pn_data_message_id", message.getMessageId());
        props.putString("pn_data_sip_address", message.getSipAddress());
        props.putString("pn_data_http_listener_id", message.getHttpListenerId());
        props.putString("pn_data_ring_duration", message.getRingDuration());
        props.putString("pn_data_call_uid", message.getUserId());
        props.putString("pn_data_extension", message.getCallerExtension());
        // The local time is sent as a double of epoch milliseconds.
        props.putDouble("pn_local_timestamp", System.currentTimeMillis());
        trackProperties("push_notification", props);
    }

    public void trackRecordCall() {
        trackEvent("record_call");
        incrementProperty("record_call", 1.0);
    }

    /**
     * Stored as text, for example 12.5f becomes "12.5", because setFloatProperty goes through
     * setStringProperty.
     */
    public void trackAccountBalance(float balance) {
        setFloatProperty("rev_acct_balance", balance);
    }

    public void trackTransferCall() {
        trackEvent("transfer_call");
        incrementProperty("transfer_call", 1.0);
    }

    /**
     * Counter properties are touched before the upgrade event is sent.
     */
    public void trackUpgrade(String from) {
        resetCounters();
        trackProperties("gen_upgrade", new EventProperties("version_number", from));
    }

    /**
     * Must follow trackVoiceCallStart. Without an active call, recordEnd returns false and nothing
     * is sent, but the state is still reset at the end.
     */
    public void trackVoiceCall(int duration, float charge, boolean normalCompletion) {
        if (voiceCall.recordEnd(VoxoxApp.getInstance(), duration, charge, normalCompletion)) {
            // One timestamp is taken so the event and the People property carry the same value.
            String lastCallOut = nowTimestamp();

            // Record voice tracking event
            EventProperties props = new EventProperties();
            props.putString("vc_direction", voiceCall.getDirectionLabel());
            props.putInt("vc_length", voiceCall.getLength());
            props.putString("vc_free_or_paid", voiceCall.getFreeOrPaid());
            props.putDouble("vc_charge", voiceCall.getCharge());
            props.putString("vc_start_ntwk_class", voiceCall.getStartNetworkClass());
            props.putString("vc_start_ntwk_name", voiceCall.getStartNetworkName());
            props.putString("vc_connection_change", trueFalseLabel(voiceCall.isNetworkChanged()));
            props.putString("vc_called_country", voiceCall.getCalledCountry());
            props.putString("vc_normal_completion", trueFalseLabel(voiceCall.isNormalCompletion()));
            props.putString("vc_ui_info", voiceCall.getSourceLabel());
            props.putString("vc_last_call_out", lastCallOut);
            trackProperties("voice_call", props);

            // Record incremental property changes
            incrementProperty("vc_total_length", voiceCall.getLength());

            setStringProperty("vc_type", voiceCall.getFreeOrPaid());

            incrementProperty("vc_total_charges", voiceCall.getCharge());

            // This property is used to track the list of countries called
            appendProperty("vc_all_called_countries", voiceCall.getCalledCountry());

            incrementProperty("vc_total_count", 1.0);

            // Direction follows directionFor, so every source except INCOMING counts as outbound.
            if (voiceCall.isOutbound()) {
                incrementProperty("vc_outbound_count", 1.0);
            } else {
                incrementProperty("vc_inbound_count", 1.0);
            }

            setStringProperty("vc_last_call_out", lastCallOut);
        }

        // Reset runs whether or not an event was sent, so an end without a start still clears the
        // slot and the next start begins from defaults.
        voiceCall.reset();
    }

    /**
     * Asks Mixpanel to send its queued data now; does nothing before init.
     */
    public void flush() {
        if (isInitialized()) {
            mixpanel.flush();
        }
    }
    /**
     * Ends a session by sending its length and message counts and then zeroing them, so the same
     * counts are not sent twice. Before init nothing is sent and the counters are left as they
     * are.
     */
    public void flushSession() {
        if (isInitialized()) {
            sendSessionStats();
            sendMessageCounts();
            resetSession();
        }
    }

    /**
     * Returns false and keeps any existing instance when the session manager returns an empty
     * value. Otherwise it resets the old instance, fetches a new one for that value and identifies
     * the user.
     */
    public boolean init(Context context)
    {
        boolean success = false;


        String topic550 = SessionManager.INSTANCE.getRoute550(context);
        if (!TextUtils.isEmpty(topic550)) {
            if (isInitialized()) {
                // Clears the previous instance's identity and stored data before switching to the
                // new one.
                mixpanel.reset();
            }

            mixpanel = MixpanelAPI.getInstance(context, topic550);
            AppLog.debug("AppMixpanel", "Mixpanel version: 5.8.3");
            identifyUser();

            success = true;
        }

        return success;
    }


    public boolean isInitialized() {
        return mixpanel != null;
    }

    /**
     * Uses the session manager's SIP host as the distinct id for both events and People; when the
     * host is empty, a warning is logged and no identify call is made.
     */
    private void identifyUser() {
        if (!isInitialized()) {
            return;
        }
        String userId = SessionManager.INSTANCE.getSipHost();
        if (TextUtils.isEmpty(userId)) {
            AppLog.warn("AppMixpanel", "identifyUser() : WARNING unable to identify user for MixPanel events!");
            return;
        }

        mixpanel.identify(userId);

        // The People profile is identified separately so People updates go to the same id as
        // events.
        mixpanel.getPeople().identify(userId);
    }

    private void resetMessageCounts() {
        smsSent = 0;
        pictureSent = 0;
        videoSent = 0;
        contactSent = 0;
        locationSent = 0;
        faxSent = 0;
        audioNoteSent = 0;
        fileSent = 0;
        smsReceived = 0;
        pictureReceived = 0;
        videoReceived = 0;
        contactReceived = 0;
        locationReceived = 0;
        faxReceived = 0;
        audioNoteReceived = 0;
        fileReceived = 0;
    }

    /**
     * Adding 0 leaves each existing total at its value. It runs on successful login and on
     * upgrade, and touches the People counters, not the local message fields.
     */
    private void resetCounters() {
        // Touch each counter property with a zero increment

        // Voice call counters
        incrementProperty("vc_total_length", 0.0);
        incrementProperty("vc_total_charges", 0.0);
        incrementProperty("vc_total_count", 0.0);
        incrementProperty("vc_inbound_count", 0.0);
        incrementProperty("vc_outbound_count", 0.0);

        // Message counters
        incrementProperty("msg_sms_sent", 0.0);
        incrementProperty("msg_picture_sent", 0.0);
        incrementProperty("msg_video_sent", 0.0);
        incrementProperty("msg_contact_sent", 0.0);
        incrementProperty("msg_location_sent", 0.0);
        incrementProperty("msg_fax_sent", 0.0);
        incrementProperty("msg_audio_note_sent", 0.0);
        incrementProperty("msg_file_sent", 0.0);
        incrementProperty("msg_sms_received", 0.0);
        incrementProperty("msg_picture_received", 0.0);
        incrementProperty("msg_video_received", 0.0);
        incrementProperty("msg_contact_received", 0.0);
        incrementProperty("msg_location_received", 0.0);
        incrementProperty("msg_fax_received", 0.0);
        incrementProperty("msg_audio_note_received", 0.0);
        incrementProperty("msg_file_received", 0.0);

        incrementProperty("rev_purchase_total", 0.0);

        // Voice call feature counters
        incrementProperty("ans_msg_call", 0.0);
        incrementProperty("eavesdrop_call", 0.0);
        incrementProperty("transfer_call", 0.0);
        incrementProperty("record_call", 0.0);
        incrementProperty("call_waiting", 0.0);
    }

    /**
     * Zero marks no running session for elapsedSeconds; startSession sets the start time again.
     */
    private void resetSession() {
        sessionStart = 0;
        resetMessageCounts();
    }

    /**
     * Example: a 125-second session reports 125 seconds and ceil(2.083) = 3 minutes. With no start
     * time both are 0, so no session event or length increment is sent, but the country properties
     * are still written.
     */
    private void sendSessionStats() {
        // Collect session length
        int seconds = (int)elapsedSeconds();
        // seconds is never negative here, so minutes is 0 only when seconds is 0.
        int minutes = (int)Math.ceil(seconds/60.0f);

        // Record session event
        EventProperties props = new EventProperties();
        if (seconds > 0) {
            props.putInt("sess_len_seconds", seconds);
        }

        if (minutes > 0) {
            props.putInt("sess_len_minutes", minutes);
        }

        // Because minutes is positive whenever seconds is, this check only skips an empty event.
        if (seconds > 0 || minutes > 0) {
            trackProperties("session", props);
        }

        // Update session properties
        if (seconds > 0) {
            incrementProperty("sess_total_seconds", seconds);
        }

        if (minutes > 0) {
            incrementProperty("sess_total_minutes", minutes);
        }

        // Record the last seen country
        setStringProperty("sess_last_seen_country", lastSeenCountry());

        // Append the country to the list of login countries
        appendProperty("sess_login_countries", lastSeenCountry());
    }

    /**
     * Sends nothing when every counter is 0. Otherwise each positive counter goes into one
     * messages event and is added to the matching People total: with smsSent 3 and faxReceived 1,
     * the event carries those two keys and the two totals rise by 3 and 1.
     */
    private void sendMessageCounts() {
        int total = totalMessageCount();

        if (total > 0) {
            // Record messages event
            EventProperties props = new EventProperties();

            if (smsSent > 0) {
                props.putInt("msg_sms_sent", smsSent);
            }
            if (pictureSent > 0) {
                props.putInt("msg_picture_sent", pictureSent);
            }
            if (videoSent > 0) {
                props.putInt("msg_video_sent", videoSent);
            }
            if (contactSent > 0) {
                props.putInt("msg_contact_sent", contactSent);
            }
            if (locationSent > 0) {
                props.putInt("msg_location_sent", locationSent);
            }
            if (faxSent > 0) {
                props.putInt("msg_fax_sent", faxSent);
            }
            if (audioNoteSent > 0) {
                props.putInt("msg_audio_note_sent", audioNoteSent);
            }
            if (fileSent > 0) {
                props.putInt("msg_file_sent", fileSent);
            }
            if (smsReceived > 0) {
                props.putInt("msg_sms_received", smsReceived);
            }
            if (pictureReceived > 0) {
                props.putInt("msg_picture_received", pictureReceived);
            }
            if (videoReceived > 0) {
                props.putInt("msg_video_received", videoReceived);
            }
            if (contactReceived > 0) {
                props.putInt("msg_contact_received", contactReceived);
            }
            if (locationReceived > 0) {
                props.putInt("msg_location_received", locationReceived);
            }
            if (faxReceived > 0) {
                props.putInt("msg_fax_received", faxReceived);
            }
            if (audioNoteReceived > 0) {
                props.putInt("msg_audio_note_received", audioNoteReceived);
            }
            if (fileReceived > 0) {
                props.putInt("msg_file_received", fileReceived);
            }

            trackProperties("messages", props);

            // Update message counts
            if (smsSent > 0) {
                incrementProperty("msg_sms_sent", smsSent);
            }
            if (pictureSent > 0) {
                incrementProperty("msg_picture_sent", pictureSent);
            }
            if (videoSent > 0) {
                incrementProperty("msg_video_sent", videoSent);
            }
            if (contactSent > 0) {
                incrementProperty("msg_contact_sent", contactSent);
            }
            if (locationSent > 0) {
                incrementProperty("msg_location_sent", locationSent);
            }
            if (faxSent > 0) {
                incrementProperty("msg_fax_sent", faxSent);
            }
            if (audioNoteSent > 0) {
                incrementProperty("msg_audio_note_sent", audioNoteSent);
            }
            if (fileSent > 0) {
                incrementProperty("msg_file_sent", fileSent);
            }
            if (smsReceived > 0) {
                incrementProperty("msg_sms_received", smsReceived);
            }
            if (pictureReceived > 0) {
                incrementProperty("msg_picture_received", pictureReceived);
            }
            if (videoReceived > 0) {
                incrementProperty("msg_video_received", videoReceived);
            }
            if (contactReceived > 0) {
                incrementProperty("msg_contact_received", contactReceived);
            }
            if (locationReceived > 0) {
                incrementProperty("msg_location_received", locationReceived);
            }
            if (faxReceived > 0) {
                incrementProperty("msg_fax_received", faxReceived);
            }
            if (audioNoteReceived > 0) {
                incrementProperty("msg_audio_note_received", audioNoteReceived);
            }
            if (fileReceived > 0) {
                incrementProperty("msg_file_received", fileReceived);
            }
        }
    }

    /**
     * Formats local wall-clock time with no zone offset, and Locale.US keeps the digits ASCII. A
     * new formatter per call means no SimpleDateFormat, which is not thread-safe, is shared.
     */
    private String nowTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }

    private void trackEvent(String eventName) {
        trackProperties(eventName, null);
    }

    private String bubbleLabel(BubbleType bubbleType) {
        String result = invalidValue;

        // A null bubbleType throws NullPointerException from the switch.
        switch (bubbleType) {
            case MY_BUBBLE:
                result = "my color";
                break;
            case CONTACT_BUBBLE:
                result = "contact color";
                break;
        }

        return result;
    }

    /**
     * The extension flag prefixes the direction; for example, INBOUND with useExtension gives
     * "extension_inbound".
     */
    private String directionLabel(CallDirection direction, boolean useExtension) {
        String result = invalidValue;

        switch(direction) {
            case INBOUND:
                result = useExtension ? "extension_inbound" : "inbound";
                break;
            case OUTBOUND:
                result = useExtension ? "extension_outbound" : "outbound";
                break;
        }

        return result;
    }

    /**
     * Only INCOMING maps to INBOUND; every other source, UNKNOWN included, is treated as outbound.
     */
    private CallDirection directionFor(CallSource source) {
        CallDirection result = CallDirection.OUTBOUND;
        switch(source) {
            case INCOMING:
                result = CallDirection.INBOUND;
                break;
        }

        return result;
    }

    /**
     * Maps each source to the label sent as vc_ui_info.
     */
    private String sourceLabel(CallSource source) {
        String result = invalidValue;

        switch (source) {
            case UNKNOWN:
                result = "unknown";
                break;
            case INCOMING:
                result = "incoming";
                break;
            case KEYPAD:
                result = "keypad";
                break;
            case UMW_CALL_BUTTON:
                result = "umw: call button";
                break;
            case RECENT_CALLS_CALL_BUTTON:
                result = "recent calls: call button";
                break;
            case CONTACT_DETAILS_FREE_CALL_BUTTON:
                result = "contact detail: free call button";
                break;
            case CONTACT_DETAILS_NUMBER_LIST_CALL_BUTTON:
                result = "contact detail: call button";
                break;

        }

        return result;
    }

    private String chargeLabel(boolean isFree) {
        return isFree ? "free" : "paid";
    }

    private String trueFalseLabel(boolean isTrue) {
        return isTrue ? "true" : "false";
    }

    // Return the number of elapsed seconds for the current session
    private long elapsedSeconds() {
        // Covers both -1 from the constructor and 0 from resetSession, so no session length is
        // reported without startSession.
        if (sessionStart <= 0) {
            return 0;
        }
        // Integer division truncates, so 1999 ms gives 1 second.
        return (System.currentTimeMillis() - sessionStart) / 1000;
    }

    // Always reports "NA" as the country
    private String lastSeenCountry() {
        return "NA";
    }

    /**
     * Only used to decide whether sendMessageCounts sends anything.
     */
    private int totalMessageCount() {
        return smsSent + pictureSent + videoSent + contactSent + locationSent + faxSent +
               audioNoteSent + fileSent + smsReceived + pictureReceived + videoReceived +
               contactReceived + locationReceived + faxReceived + audioNoteReceived +
               fileReceived;
    }

    /**
     * The single send point for events; it does nothing before init. Callers pass null for events
     * with no custom properties.
     */
    private void trackProperties(String event, final EventProperties properties) {
        if (isInitialized()) {
            mixpanel.track(event, properties);
        }
    }

    /**
     * The value is stored in its text form, so the People property is a string, not a number.
     */
    private void setFloatProperty(String floatKey, float floatValue) {
        setStringProperty(floatKey, Float.toString(floatValue));
    }

    private void setIntProperty(String intKey, int intValue) {
        setStringProperty(intKey, Integer.toString(intValue));
    }

    /**
     * Sets or overwrites the People property; skipped before init or when no People object is
     * returned.
     */
    private void setStringProperty(String stringKey, String stringValue) {
        if (isInitialized()) {
            MixpanelAPI.People duh = mixpanel.getPeople();
            if (duh != null) {
                duh.set(stringKey, stringValue);
            }
        }
    }

    private void setPropertyOnce(String propertyName, String value) {
        if (isInitialized()) {
            MixpanelAPI.People duh = mixpanel.getPeople();
            if (duh != null) {
                duh.setOnce(propertyName, value);
            }
        }
    }

    /**
     * Adds value to a numeric People property. Callers pass 1.0 for per-event counts, real amounts
     * for call and session totals, and 0.0 in resetCounters.
     */
    private void incrementProperty(String propertyName, double value) {
        if (isInitialized()) {
            MixpanelAPI.People duh = mixpanel.getPeople();
            if (duh != null) {
                duh.increment(propertyName, value);
            }
        }
    }

    /**
     * Adds value to a list property on each call without removing repeats.
     */
    private void appendProperty(String propertyName, String value) {
        if (isInitialized()) {
            MixpanelAPI.People people = mixpanel.getPeople();
            if (people != null) {
                people.append(propertyName, value);
            }
        }
    }

    /**
     * -1 before any session, 0 after resetSession, and otherwise epoch milliseconds from
     * startSession.
     */
    private long sessionStart;

    /**
     * Per-session message counters. trackMessageSent and trackMessageReceived raise them locally,
     * sendMessageCounts reads them, and resetMessageCounts zeroes them on startSession and
     * flushSession.
     */
    private int smsSent;
    private int pictureSent;
    private int videoSent;
    private int contactSent;
    private int locationSent;
    private int faxSent;
    private int audioNoteSent;
    private int fileSent;
    private int smsReceived;
    private int pictureReceived;
    private int videoReceived;
    private int contactReceived;
    private int locationReceived;
    private int faxReceived;
    private int audioNoteReceived;
    private int fileReceived;
}
