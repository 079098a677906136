/*
 * Builds a read-only view of one push payload from a string map. The "id", "text" and "data"
 * entries are kept as given. A non-empty "data" entry is parsed as JSON into the event, type,
 * message and call fields; otherwise only "mp_message" is read. The is...Event checks compare the
 * parsed event or type against fixed strings, and getDedupKey combines fields into a key for the
 * payload.
 */
package com.belrorix.voxox.internal.pushnotification;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushMessage {

    /**
     * Raw JSON text from the "data" map entry; whether it is null or empty decides both hasData
     * and which branch the constructor takes.
     */
    private final String data;
    private final String text;
    private final String messageId;

    /**
     * These fields stay null unless the constructor sets them; JSON-derived ones become "" when
     * their key is absent, because optString returns an empty string for a missing key.
     */
    private String pushNotificationId;
    private String message;
    private String type;
    private String event;
    private String fileName;
    private String itemId;
    private String sipAddress;
    private String ringDuration;
    private String userId;
    private String callerExtension;
    private String channel;
    private String mpMessage;
    private String httpListenerId;

    /**
     * Map keys that are absent leave the matching field null.
     */
    PushMessage(final Map<String, String> data) {
        this.messageId = data.get("id");
        this.text = data.get("text");
        this.data = data.get("data");

        // Either the JSON fields or mpMessage get set, never both, so hasMpMessage is false for
        // any payload that carried "data".
        if (!TextUtils.isEmpty(this.data)) {
            try {
                final JSONObject jsonObject = new JSONObject(this.data);
                this.pushNotificationId = jsonObject.optString("pushNotificationId");
                this.message = jsonObject.optString("m");
                this.type = jsonObject.optString("t");
                this.event = jsonObject.optString("e");
                this.fileName = jsonObject.optString("f");
                this.itemId = jsonObject.optString("id");
                jsonObject.optString("d");       // read but not kept
                jsonObject.optString("u");       // read but not kept
                this.sipAddress = jsonObject.optString("sipAddress");       //sip address
                this.httpListenerId = jsonObject.optString("httpListenerId");
                this.ringDuration = jsonObject.optString("ringDuration");
                this.userId = jsonObject.optString("uid");
                this.callerExtension = jsonObject.optString("callerExt");
                jsonObject.optString("category"); // read but not kept
                this.channel = jsonObject.optString("c");
            } catch (final JSONException e) {
                // The exception can only come from the JSONObject constructor, so a parse failure
                // leaves every JSON-derived field and mpMessage null while the object is still
                // built.
                e.printStackTrace();
            }
        } else {
            this.mpMessage = data.get("mp_message");
        }
    }

    boolean isPasswordChangeEvent() {
        return "EVENT_PASSWORD_CHANGE".equals(this.event);
    }

    boolean isRateChangeEvent() {
        return "EVENT_RATE_CHANGE".equals(this.event);
    }


    boolean isSettingsUpdateEvent() {
        return "EVENT_SETTINGS_UPDATE".equals(this.event);
    }

    public boolean isSms() {
        return "EVENT_SMS".equals(this.event);
    }

    boolean isStopRingEvent() {
        return "EVENT_STOP_RING".equals(this.event);
    }

    public boolean isVoicemail() {
        return "EVENT_VM".equals(this.event);
    }

    /**
     * Checks the raw string only, so it is true even when JSON parsing failed.
     */
    boolean hasData() {
        return !TextUtils.isEmpty(this.data);
    }

    boolean hasMessage() {
        return !TextUtils.isEmpty(this.message);
    }

    boolean isAccountChangeEvent() {
        return "EVENT_ACCOUNT_CHANGE".equals(this.event);
    }

    boolean isCallHistoryEvent() {
        return "EVENT_CALL_HISTORY".equals(this.event);
    }

    @Override
    public String toString() {
        return "VoxoxPushNotification : "
                + " fcmMappingMessageId (ServerTimeStamp) = " + messageId
                + ", fcmMappingMessageData = " + data;
    }

    public boolean isCrEvent() {
        return "EVENT_CR".equals(this.event);
    }

    /**
     * Event alone decides; type is not checked.
     */
    public boolean isMessageEvent() {
        return isSms() || isFax() || isCrEvent() || isVoicemail();
    }

    boolean isContactUpdateEvent() {
        return "EVENT_CONTACT_UPDATE".equals(this.event);
    }

    public boolean isFax() {
        return "EVENT_FAX".equals(this.event);
    }

    boolean isLogoutEvent() {
        return "EVENT_LOGOUT".equals(this.event);
    }

    boolean isMessageHistoryEvent() {
        return "EVENT_MESSAGE_HISTORY".equals(this.event);
    }

    boolean isUpdatePhoneMetaEvent() {
        return "EVENT_UPDATE_PHONE_META".equals(this.event);
    }

    /**
     * Keyed on the "t" field rather than the event, so a payload can be a SIP call and also match
     * an event check.
     */
    boolean isSipCall() {
        return "sipcall".equals(this.type);
    }

    public String getUserId() {
        return this.userId;
    }

    public String getCallerExtension() {
        return this.callerExtension;
    }

    String getChannel() {
        return this.channel;
    }

    public String getEvent() {
        return this.event;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public String getText() {
        return this.text;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getHttpListenerId() {
        return this.httpListenerId;
    }

    public String getItemId() {
        return this.itemId;
    }

    /**
     * Uses mpMessage when non-empty; otherwise joins messageId, itemId and event with dashes. For
     * example, id "17", item "42" and event "EVENT_SMS" give "17-42-EVENT_SMS". A missing "id" key
     * in the JSON gives "17--EVENT_SMS", and after a parse failure the nulls print as
     * "17-null-null".
     */
    String getDedupKey() {
        return this.hasMpMessage() ? this.mpMessage :
                this.messageId + "-"
                        + this.itemId + "-"
                        + this.event;
    }

    public String getMessage() {
        return this.message;
    }

    String getMpMessage() {
        return this.mpMessage;
    }

    public boolean hasMpMessage() {
        return !TextUtils.isEmpty(this.mpMessage);
    }

    public String getPushNotificationId() {
        return this.pushNotificationId;
    }

    public String getRingDuration() {
        return this.ringDuration;
    }

    public String getSipAddress() {
        return this.sipAddress;
    }

    public String getType() {
        return this.type;
    }
}
