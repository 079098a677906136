/*
 * Builds and posts the app's status bar notifications for new inbound messages, voicemails,
 * recorded calls and missed calls, and also builds a sync notification and an ongoing-call
 * notification and registers the three channels they use. For message-like events, a public entry
 * point sets state.type and calls notifyNewMessages, which loads new items from DatabaseManager,
 * tallies new events per contact in a shared map, adds inbox lines, ticker and summary text to the
 * instance builder, then posts or cancels under an id picked from the type (110, 120 or 130).
 * Missed calls follow a parallel path that reads CallHistoryManager and posts under id 3. The
 * helpers share mutable state through instance fields and NotificationState, so call order
 * matters: builder and inboxStyle must be created by notifyNewMessages before any helper writes to
 * them.
 */
package com.belrorix.voxox.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.digi.omni.R;
import com.belrorix.voxox.internal.datatypes.CallRecord;
import com.belrorix.voxox.internal.datatypes.Message2;
import com.belrorix.voxox.internal.datatypes.Message2.MessageCategory;
import com.belrorix.voxox.internal.datatypes.MessageRecord;
import com.belrorix.voxox.internal.datatypes.PhoneNumber;
import com.belrorix.voxox.internal.database.DatabaseManager;
import com.belrorix.voxox.ui.VoxoxTabsActivity;
import com.belrorix.voxox.ui.calldetails.CallsHistoryFragment;
import com.belrorix.voxox.ui.messages.UniversalMessagingActivity;

import app.util2.AppLog;
import app.util2.BuildInfo;
import app.util2.CompatUtils;
import app.util2.MixpanelTracker;
import app.util2.PhoneNumberHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles Android notifications - new message notification (SMS, voicemail, fax)
 * <p>
 * Contact Count <br>
 * If the user has new message from multiple contacts, we will show these new
 * message count per contact.
 * <p/>
 */
public class NotificationsGenerator {
    /**
     * Holds the category, per-run flags, summary text and per-contact counts that the loading,
     * content and intent helpers read and write during one notification run.
     */
    private final NotificationState state;
    /**
     * Recreated on each notifyNewMessages call, and gets one line per shown message, at most five.
     */
    private NotificationCompat.InboxStyle inboxStyle;
    /**
     * Number of conversations, or of messages when they all come from one conversation, or of
     * missed calls; it picks the singular or plural title and whether the expanded inbox style is
     * used.
     */
    private int newEventCount;
    /**
     * Total count of new items, formatted into the plural title. Example: 4 messages over 2
     * conversations gives newEventCount 2 and totalNewEventCount 4.
     */
    private int totalNewEventCount;
    /**
     * Title computed by setContentText and used as the content title of both the message and the
     * missed-call notifications.
     */
    private String contentText;
    /**
     * Shared builder for the message notification; buildSimpleNotification,
     * buildMissedCallNotification and the sync and call builders use local builders of the same
     * name instead.
     */
    private NotificationCompat.Builder builder;
    /**
     * Display label of the first message that produced a line; used as an extra when the
     * single-thread notification opens the messaging screen.
     */
    private String contactPhoneNumber;

    public NotificationsGenerator() {
        state = new NotificationState();
    }

    /**
     * Matches the action set by voicemailPendingIntent; the intent must be non-null because
     * getAction is called on it.
     */
    public static boolean isNewVoicemailIntent(Intent intent) {
        return "com.belrorix.voxox.ui.ActionManager.INTENT_ACTION_NEW_VOICEMAIL_NOTIFICATION"
                .equals(intent.getAction());
    }

    /**
     * notifyNeeded starts true and is cleared inside loading when the first item's contact is
     * cached in CallData and the message is not audio; in that case nothing is posted or
     * cancelled.
     */
    private void notifyNewMessages(MessageCategory msgType) {
        inboxStyle = new NotificationCompat.InboxStyle();
        builder = CompatUtils.createNotificationBuilder(VoxoxApp.getInstance(), "main_channel");
        // Must be set before loadNewMessages, because buildAllMessagesContent may clear it.
        state.notifyNeeded = true;
        loadNewMessages();
        if (state.notifyNeeded) {
            // A non-null type means the call came from notifyForType; the old notification is
            // cancelled so the post below is a new notification, not an update that
            // setOnlyAlertOnce would keep silent.
            if (msgType != null && true == state.notifyNeeded) {
                AppLog.debug("NotificationsGenerator", "notifyUserAboutNewMessage(): new message arrived and the user is not in that message thread, so cancel ongoing notification. message type = " + msgType);
                cancelNewMessageNotification();
            } else {
                // Refresh path: clears the ticker that buildNewMessage set during loading, so an
                // update does not announce the first message again.
                builder.setTicker("");
            }

            // Singular title for one event, plural title with the total count for more than one.
            setContentText(getNewEventsTextResId(false),
                    getNewEventsTextResId(true));

            // With no new events the category's notification is removed rather than posted empty.
            if (newEventCount > 0) {
                int notificationId = getNotificationId();
                showNotification(notificationId);
            } else {
                AppLog.debug("NotificationsGenerator", "notifyUserAboutNewMessage(): no new messages so cancel ongoing notification");
                cancelNewMessageNotification();
            }
        }
    }

    /**
     * Create a custom android content intent, which depends on the number of
     * pending messages in the list.
     */
    private void addContentIntent(Context context, int notificationId) {
        // Messages (110) open either the tabs screen with the NewMessagesNotification action when
        // several conversations are new, or the single conversation when all new messages share
        // one thread and a number is known; 120 and 130 use the voicemail and recorded-call
        // intents.
        if (110 == notificationId) {
            Intent notifyIntent = new Intent(context, VoxoxTabsActivity.class);

            if (!state.singleThread) {
                notifyIntent.setAction("NewMessagesNotification");
                // FLAG_UPDATE_CURRENT reuses a matching PendingIntent but replaces its extras with
                // the ones given here.
                PendingIntent pending = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pending);
            } else if (this.contactPhoneNumber != null) {
                Intent messageNotificationIntent = new Intent(context, UniversalMessagingActivity.class);
                if (contactPhoneNumber != null) {
                    messageNotificationIntent.putExtra("ContactPhoneNumber", contactPhoneNumber);
                }
                // Emulate 'parent' activity current stack of activities
                final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                // Adds the parent activities declared for UniversalMessagingActivity so Back from
                // the conversation leads to them instead of leaving the app.
                stackBuilder.addParentStack(UniversalMessagingActivity.class);
                stackBuilder.addNextIntent(messageNotificationIntent);
                // The request code is the notification id; FLAG_UPDATE_CURRENT makes the stored
                // intent carry the current ContactPhoneNumber extra.
                PendingIntent pending = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pending);
            } else {
                PendingIntent pending = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pending);
            }
        } else if (120 == notificationId) {
            builder.setContentIntent(voicemailPendingIntent(context));
        } else if (130 == notificationId) {
            builder.setContentIntent(recordedCallPendingIntent(context));
        }
    }

    /**
     * Get the body for the status bar notification's ticker string
     *
     * @param msg incoming Message2
     * @return the body
     */
    private String getMessageText(Message2 msg) {
        // Voicemail uses the raw body, and an empty voicemail body becomes ""; other categories
        // use Message2.getDisplayBody for the body and category. Recorded calls always return "",
        // whatever was computed.
        String body = (state.isVoicemail()) ? msg.getBody() : null;
        if (TextUtils.isEmpty(body)) {
            body = (state.isVoicemail()) ? "" : Message2.getDisplayBody(msg.getBody(), msg.getCategory());
        }
        return (state.isRecordedCalls()) ? "" : body;
    }

    /**
     * Cancel the missed call notifications.
     */
    public static void cancelMissedCallNotification() {
        NotificationManager nm = (NotificationManager) VoxoxApp.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 3 is the one showMissedCallNotification posts under.
        nm.cancel(3);
    }

    /**
     * Remove the notification of new message.
     */
    private void cancelNewMessageNotification() {
        AppLog.debug("NotificationsGenerator", "removeNewMessageNotification(): called");
        VoxoxApp application = VoxoxApp.getInstance();
        NotificationManager nm = (NotificationManager) application
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The id comes from state.type, so only the current category's notification is removed.
        int notificationId = getNotificationId();
        nm.cancel(notificationId);
    }

    /**
     * Cancel the recorded call notifications.
     */
    public static void cancelRecordedCallNotification() {
        NotificationManager nm = (NotificationManager) VoxoxApp.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 130 is the recorded-call id returned by getNotificationId.
        nm.cancel(130);
    }

    /**
     * Increment count for a given contact number
     */
    private void incrementContactCount(String contactNumber) {
        // Keys are compared by PhoneNumberHelper.lastNineDigits, so differently formatted forms of
        // one number share a count; a matched entry is re-keyed under the new contactNumber with
        // its count raised by one.
        int saved = 0;
        for (Map.Entry<String, Integer> e : state.contactCounts.entrySet()) {
            String contact = e.getKey().toString();
            Integer value = 0;
            String v = e.getValue().toString();
            if (v != null) {
                value = Integer.parseInt(e.getValue().toString());
            }
            if (contact != null && PhoneNumberHelper.lastNineDigits(contact).equals(
                    PhoneNumberHelper.lastNineDigits(contactNumber))) {
                value++;
                // The loop breaks right after this remove, so iteration never continues over the
                // changed map.
                state.contactCounts.remove(contact);
                state.contactCounts.put(contactNumber, value);
                saved = 1;
                break;
            }
        }
        // No existing key matched, so this contact starts at a count of 1.
        if (saved == 0) {
            state.contactCounts.put(contactNumber, 1);
        }
    }

    /**
     * Given a list of new messages, update the number of new messages per
     * contact
     */
    private void updateContactMessageCounts(List<Message2> message2List) {
        // A null list is ignored; null entries are reported to MixpanelTracker with the list size
        // instead of being counted.
        if (message2List != null) {
            int len = message2List.size();
            for (Message2 message : message2List) {
                if (message != null) {
                    incrementContactCount(message.getDisplayAddress());
                } else {
                    MixpanelTracker.getInstance().trackInvalidDeviceData("NotificationsGenerator", "updateNumberOfNewMessagesPerContact() : message is null",
                            "list size = " + len);
                }
            }
        }
    }

    /**
     * Records without a PhoneNumber get no count, so buildMissedCallsContent later finds count 0
     * for them and leaves them out of the summary.
     */
    private void countMissedCallsPerContact(List<CallRecord> callRecords) {
        PhoneNumber number;
        String contactNumber;
        for (CallRecord call : callRecords) {
            number = call.getPhoneNumber();
            if (number != null) {
                contactNumber = number.getNumber();
                incrementContactCount(contactNumber);
            }
        }
    }

    /**
     * Generate the notification contents for each of the new messages to be shown.
     * Here we include the sender's name and the beginning of the message
     * text.
     *
     * @param messageList  The list of messages from which the notifications are
     *                     constructed
     * @param messageList2 the list of conversations with new messages
     */
    private void buildAllMessagesContent(List<Message2> messageList, List<Message2> messageList2) {
        // Counts come from every new message, even when fewer than all of them are turned into
        // lines below.
        updateContactMessageCounts(messageList);
        // When only one conversation is new, its individual messages are listed instead. Example:
        // 3 messages in 1 conversation gives singleThread true and newEventCount 3.
        if (1 == messageList2.size()) {
            state.singleThread = true;
            messageList2 = messageList;
        }
        newEventCount = messageList2.size();
        totalNewEventCount = messageList.size();
        // The first message built sets the ticker and contactPhoneNumber, then buildNewMessage
        // clears this flag.
        state.firstMessage = true;
        int i = 0;
        for (Message2 message : messageList2) {
            i++;
            // include only the 5 latest messages
            if (i > 5)
                break;
            AppLog.info("NotificationsGenerator", "buildAllMessagesContent() New Message found: from = " + message.getFromAddress() + ", to = " + message.getToAddress()
                    + ", type = " + message.getCategory() + ", body = " + message.getBody() + ", status = " + message.getStatus()
                    + ", server timestamp = " + message.getSendTime() + ", local timestamp = " + message.getReceivedTime());
            buildNewMessage(message);
            AppLog.info("NotificationsGenerator", "buildAllMessagesContent(): after call to buildNewMessage() i = " + i + ", activeMessageThread = " + state.activeMessageThread + ", notifyNeeded = " + state.notifyNeeded
                    + ", firstMessage = " + state.firstMessage);
            // Only the first item decides; if its contact was found cached, the whole notification
            // run is skipped.
            if (1 == i) {
                if (state.activeMessageThread) {
                    state.notifyNeeded = false;
                }
            }
        }
        AppLog.debug("NotificationsGenerator", "buildAllMessagesContent(): mNumOfNewEventsInNotification = " + newEventCount + ", i = " + i);
        // Example: 8 new conversations give five lines plus the summary "+3 more".
        if (newEventCount > 5) {
            AppLog.debug("NotificationsGenerator", "buildAllMessagesContent() setSummaryText: +" + (newEventCount - 5) + " more");
            inboxStyle.setSummaryText("+" + (newEventCount - 5) + " more");
        }
    }

    /**
     * Build and show the proper notification for incoming messages
     */
    private void showNotification(int notificationId) {
        VoxoxApp application = VoxoxApp.getInstance();
        Notification notification = buildNewMessagesNotification(application, notificationId);
        // Posting is skipped if no notification came back.
        if (notification != null) {
            postNotification(application, notificationId, notification);
        }
    }

    /**
     * Generate a notification with the specific message and title
     */
    private Notification buildSimpleNotification(Context context,
                                                 String title, String tickerText, String message) {
        // Uses no shared state; the tap always opens the tabs screen, and BigTextStyle shows the
        // whole message when expanded.
        final NotificationCompat.Builder builder = CompatUtils.createNotificationBuilder(context, "main_channel");
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.message_notification_drawer);
        builder.setLargeIcon(largeIcon);
        builder.setSmallIcon(R.drawable.message_notification_area);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setTicker(tickerText);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setAutoCancel(true);
        NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
        notiStyle.bigText(message);
        builder.setStyle(notiStyle);
        Intent notifyIntent = new Intent(context, VoxoxTabsActivity.class);
        PendingIntent pending = PendingIntent.getActivity(context, 0,
                notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pending);
        return builder.build();
    }

    /**
     * Helper method that does some of the common notification setup:
     */
    private Notification buildNewMessagesNotification(Context context, int notificationId) {
        int resourceId;
        Uri soundUri = null;
        // With one event no expanded style is used, and the content text stays the last line set
        // by buildNewMessage.
        if (1 == newEventCount) {
            builder.setStyle(null); // we don't need details style when there is only one event
        } else if (130 == notificationId) {
            // Several recorded-call events show the contact summary but not the inbox lines.
            builder.setContentText(state.summaryText);
        } else if (1 < newEventCount) {
            // Several messages or voicemails expand into the inbox lines, with the contact summary
            // as content text.
            builder.setStyle(inboxStyle);
            builder.setContentText(state.summaryText);
        }
        // On Lollipop and later this call also sets the silver accent color on the shared builder.
        resourceId = getNotificationIcon(context, notificationId);
        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.message_notification_drawer);
        builder.setSmallIcon(resourceId);
        builder.setLargeIcon(bitmap);
        builder.setContentTitle(contentText);
        builder.setSound(soundUri);
        builder.setAutoCancel(true);
        // Re-posting under the same id then updates the notification without sound again.
        builder.setOnlyAlertOnce(true);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        // Runs last because it reads singleThread and contactPhoneNumber, which are set while
        // loading.
        addContentIntent(context, notificationId);
        return builder.build();
    }

    private void loadNewMessages() {
        DatabaseManager databaseManager = DatabaseManager.INSTANCE;
        List<Message2> msg;
        List<Message2> subSet;
        // Voicemail and recorded calls both read voice messages filtered by state.type; every
        // other type reads inbound messages and conversations.
        if (state.isVoicemailOrRecorded()) {
            msg = databaseManager.getAllNewVoiceMessages(state.type);
            subSet = databaseManager.refreshConversationsByType(state.type);
        } else {
            msg = databaseManager.getNewInboundMessages();
            subSet = databaseManager.getInboundConversations();
        }
        // An empty list skips building entirely; the counts and fields are left as they were.
        if (!msg.isEmpty()) {
            buildAllMessagesContent(msg, subSet);
        }
    }

    /**
     * Build the missed call notification.
     */
    private Notification buildMissedCallNotification(Context context) {
        // This text is used only as the ticker; the title and body come from contentText and
        // summaryText.
        final CharSequence text = context.getText(R.string.missed_call);
        final long when = System.currentTimeMillis();
        final NotificationCompat.Builder builder = CompatUtils.createNotificationBuilder(context, "main_channel");
        int resource = 0;
        // Lollipop and later get the app icon with a silver accent and a large icon; older
        // versions use the platform missed-call icon.
        if (BuildInfo.isLollipopOrLater()) {
            resource = R.drawable.missed_call_notification;
            int color = ContextCompat.getColor(
                    context, R.color.silver);
            builder.setColor(color);
            Bitmap largeIcon = BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.message_notification_drawer);
            builder.setLargeIcon(largeIcon);
        } else {
            resource = android.R.drawable.stat_notify_missed_call;
        }
        builder.setSmallIcon(resource);
        builder.setTicker(text);
        builder.setWhen(when);
        builder.setOnlyAlertOnce(false);
        builder.setAutoCancel(true);
        // DEFAULT_ALL turns on the default sound, vibration and lights for this notification.
        builder.setDefaults(Notification.DEFAULT_ALL);
        // Tapping fires the CALLLOG action that isMissedCallIntent matches.
        final Intent intent = new Intent("com.digi.omni.phone.action.CALLLOG");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingCallLogIntent = PendingIntent.getActivity(context, 0, intent,
                Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentIntent(pendingCallLogIntent);
        // contentText and summaryText must already be computed, which showMissedCallNotification
        // does by calling buildMissedCallsContent and setContentText first.
        builder.setContentTitle(contentText);
        builder.setContentText(state.summaryText);
        return builder.build();
    }

    /**
     * Simply compute totals and meta data for missed calls
     */
    private void buildMissedCallsContent() {
        Context context = VoxoxApp.getInstance();
        // The records come from CallHistoryManager.INSTANCE.getNewVoicemails(); their count
        // becomes both newEventCount and totalNewEventCount.
        List<CallRecord> missedCallLogs = CallHistoryManager.INSTANCE.getNewVoicemails();
        newEventCount = missedCallLogs.size();
        if (1 == newEventCount) {
            state.singleThread = true;
        }
        state.firstMessage = true;
        // Counts must exist before the loop, because the loop consumes each contact's count.
        countMissedCallsPerContact(missedCallLogs);
        totalNewEventCount = missedCallLogs.size();
        AppLog.debug("NotificationsGenerator", "buildMissedCallsContent(): mTotalNumOfNewEvents = " + totalNewEventCount);
        // The first record of a contact removes its count and appends the name; later records of
        // that contact find count 0 and are skipped. Example: calls from A, A and B give "A (2),
        // B".
        for (CallRecord callRecord : missedCallLogs) {
            int count = 0;
            String name = "";
            PhoneNumber number = callRecord.getPhoneNumber();

            if (number == null) {
                name = context.getString(R.string.unknown_caller_id);
            } else {
                name = number.getBestNumber();
                String displayAddress = number.getDisplayNumber();
                // Get number of missed calls from the contact
                count = removeContactCount(displayAddress);
            }
            if (count > 0) {
                appendContactName(name, count);
            }
        }
    }

    /**
     * Example: newEventCount 2 and totalNewEventCount 4 give the plural string formatted with "4".
     * With zero events contentText keeps its earlier value.
     */
    private void setContentText(int singleMessageId, int manyMessagesId) {
        if (newEventCount > 0) {
            String messageCount = Integer.toString(totalNewEventCount);
            Context context = VoxoxApp.getInstance();
            // Number of new messages
            contentText = (newEventCount > 1) ? context.getString(
                    manyMessagesId, messageCount) : context
                    .getString(singleMessageId);
        }
    }

    /**
     * Generate the content for a new message. There is some logic here to
     * resolve the sender name and phone number for displaying, falling back
     * to unknown accordingly.
     */
    private void buildNewMessage(Message2 msg) {

        // Stays -1 unless the number is found in CallData, and is passed to isCachedContact below.
        int contactId = -1;
        Context context = VoxoxApp.getInstance();

        // Sender name; if missing, look it up from the phone number, or fall
        // back to the formatted number or 'unknown'
        String contactText = msg.isAudio() ? ((MessageRecord) msg).getFromName() : null;

        String phoneNumber;
        if (!TextUtils.isEmpty(contactText)) {
            phoneNumber = msg.getDisplayLabel();
        } else {
            // Without a name, the display label is looked up in CallData; if it is not found, the
            // formatted label is used, and an empty result falls back to the unknown-name string.
            // A null label leaves contactText null, which the formatters replace with the unknown
            // name.
            phoneNumber = msg.getDisplayLabel();
            if (phoneNumber != null) {
                PhoneNumber num = CallData.INSTANCE.findPhoneNumber(phoneNumber);
                if (num != null) {
                    contactText = num.getBestNumber();
                    contactId = num.getAndroidId();
                } else {
                    contactText = PhoneNumberHelper.formatForDisplay(phoneNumber);
                }
                if (TextUtils.isEmpty(contactText)) {
                    contactText = context.getString(R.string.contact_unknown_name);
                }
            }
        }

        // Content is added only when the contact is not cached in CallData or the message is
        // audio; otherwise activeMessageThread stays true and this message adds nothing.
        state.activeMessageThread = true;
        if (!CallData.INSTANCE.isCachedContact(contactId, phoneNumber) || msg.isAudio()) {
            state.activeMessageThread = false;
            // Get message text
            String text = getMessageText(msg);
            // Get formatted message line
            String line = formatMessageLine(contactText, text);
            // Check if it is first message
            if (state.firstMessage) {
                // The first shown message fixes the number used by the single-thread content
                // intent.
                contactPhoneNumber = phoneNumber;
                // The first message line is shown as ticker text
                String tickerText = formatTickerText(contactText, text,
                        context.getString(getTickerTextResId()));
                builder.setTicker(tickerText);
                state.firstMessage = false;
            }
            inboxStyle.addLine(line);

            // Get number of unread messages from the contact
            int count = removeContactCount(phoneNumber);
            if (count > 0) {
                appendContactName(contactText, count);
            }
            AppLog.debug("NotificationsGenerator", "handleNewMessage() addLine: >" + line + "<");

            // Each message overwrites the content text, so with one event the last line shows;
            // with several, buildNewMessagesNotification replaces it with the summary.
            builder.setContentText(line);
        }
    }


    /**
     * Build an intent for the recorded call notification.
     */
    private PendingIntent recordedCallPendingIntent(Context context) {
        // The action is the one isRecordedCallIntent matches, and startTab carries the ordinal of
        // the RECORDED_CALLS filter.
        Intent notifyIntent = new Intent(context, VoxoxTabsActivity.class);
        notifyIntent.setAction("com.belrorix.voxox.ui.ActionManager.INTENT_ACTION_NEW_RECORDED_CALL_NOTIFICATION");
        notifyIntent.putExtra("startTab", CallsHistoryFragment.CallsFilter.RECORDED_CALLS.ordinal());
        // This shares request code 0 and component with the voicemail intent, but its different
        // action makes it a separate PendingIntent.
        PendingIntent pending = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pending;
    }

    /**
     * Build an intent for the voicemail notification.
     */
    private PendingIntent voicemailPendingIntent(Context context) {
        // The action is the one isNewVoicemailIntent matches, and startTab carries the ordinal of
        // the VOICEMAIL filter.
        Intent notifyIntent = new Intent(context, VoxoxTabsActivity.class);
        notifyIntent.setAction("com.belrorix.voxox.ui.ActionManager.INTENT_ACTION_NEW_VOICEMAIL_NOTIFICATION");
        notifyIntent.putExtra("startTab", CallsHistoryFragment.CallsFilter.VOICEMAIL.ordinal());
        PendingIntent pending = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pending;
    }

    /**
     * Update the string shown as the summary of the notification. With more
     * than one contact it lists the names with a count of new events
     */
    private void appendContactName(String displayName, int count) {

        // In single-thread mode the summary is the name plus the total event count, e.g. "Ann
        // (3)"; otherwise names are joined with commas and get their own count when above one,
        // e.g. "Ann (2), Bob".
        if (state.singleThread) {
            state.summaryText = displayName;
            if (1 < newEventCount) {
                state.summaryText += " (" + newEventCount + ")";
            }
        } else {
            // Appending starts from whatever summaryText already holds.
            if (TextUtils.isEmpty(state.summaryText)) {
                state.summaryText = displayName;
            } else {
                state.summaryText += ", " + displayName;
            }

            if (count > 1) {
                state.summaryText += " (" + count + ")";
            }
        }
    }

    /**
     * Gives "sender: text", or only the sender when the text is empty; a null sender becomes the
     * unknown-name string.
     */
    private String formatMessageLine(String sender, String text) {
        Context context = VoxoxApp.getInstance();
        String line = null;
        if (!TextUtils.isEmpty(text)) {
            line = (sender != null) ? sender + ": " + text : context.getString(R.string.contact_unknown_name) + ": " + text;
        } else {
            line = (sender != null) ? sender : context
                    .getString(R.string.contact_unknown_name);
        }
        return line;
    }


    /**
     * The message must be non-null, since isEmpty is called on it. The result is the title, the
     * notify_ticker_from string, the name and then ": message" when a message exists, with the
     * unknown-name string standing in for a null name.
     */
    private String formatTickerText(String name, String message, String title) {
        Context context = VoxoxApp.getInstance();
        String tickerText = title;

        if (!message.isEmpty()) {
            tickerText = (name != null) ? tickerText + " "
                    + context.getString(R.string.notify_ticker_from) + " "
                    + name + ": " + message : tickerText + " "
                    + context.getString(R.string.notify_ticker_from) + " "
                    + context.getString(R.string.contact_unknown_name) + ": "
                    + message;
        } else {
            tickerText = (name != null) ? tickerText + " "
                    + context.getString(R.string.notify_ticker_from) + " "
                    + name : tickerText + " "
                    + context.getString(R.string.notify_ticker_from) + " "
                    + context.getString(R.string.contact_unknown_name);
        }

        return tickerText;
    }

    private void postNotification(Context context, int notificationId, Notification notification) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(ns);
        // Posting with an id that is already shown replaces that notification.
        notificationManager.notify(notificationId, notification);
    }

    public static void createNotificationChannels(Context context) {
        // Channels exist only from Oreo on; the ids created here must match those passed to
        // createNotificationBuilder elsewhere in this class.
        if (BuildInfo.isOreoOrLater()) {
            String name = context.getString(R.string.info_notifications_channel_name_messages);
            String description = context.getString(R.string.info_notifications_channel_description);
            // The main channel is high importance with red lights and vibration; the sync and call
            // channels are low importance with default settings.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            final String channelId = "main_channel";
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);

            name = context.getString(R.string.info_notifications_channel_name_sync);
            importance = NotificationManager.IMPORTANCE_LOW;
            final String syncChannelId = "sync_channel";
            NotificationChannel mChannel2 = new NotificationChannel(syncChannelId, name, importance);

            name = context.getString(R.string.info_notifications_channel_name_calls);
            importance = NotificationManager.IMPORTANCE_LOW;
            final String callsChannelId = "call_channel";
            NotificationChannel callsChannel = new NotificationChannel(callsChannelId, name, importance);

            List<NotificationChannel> notificationChannelList = new ArrayList<>(3);
            notificationChannelList.add(mChannel);
            notificationChannelList.add(mChannel2);
            notificationChannelList.add(callsChannel);
            NotificationManager notifManager =
                    (NotificationManager) VoxoxApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            notifManager.createNotificationChannels(notificationChannelList);

        }
    }

    private int getNotificationId() {
        // Voicemail gives 120, recorded calls 130, and SMS, fax and any other type 110; the cancel
        // methods rely on these values.
        return state.isVoicemail() ? 120 : state.isRecordedCalls() ? 130 : 110;
    }

    /**
     * Get the count of new events for the specific contact, and remove it
     */
    private int removeContactCount(String contactNumber) {
        int count = 0;
        // A number with no digits returns 0 without touching the map.
        if (!TextUtils.isEmpty(PhoneNumberHelper.stripToDigits(contactNumber))) {
            Set<Map.Entry<String, Integer>> set = state.contactCounts.entrySet();
            Map.Entry<String, Integer> entry = null;
            String formatContact = "";
            Integer numOfNewMsgsPerContact;
            for (Map.Entry<String, Integer> e : set) {
                formatContact = e.getKey().toString();
                numOfNewMsgsPerContact = Integer.parseInt(e.getValue().toString());
                // Matching is on the last nine digits, like incrementContactCount, so a count
                // stored under one format is found from another.
                if (PhoneNumberHelper.lastNineDigits(formatContact).equals(PhoneNumberHelper.lastNineDigits(contactNumber))) {
                    entry = e;
                    count = numOfNewMsgsPerContact;
                    break;
                }
            }
            if (entry != null) {
                // The entry is removed after the loop by its key, so the map is not changed while
                // it is being iterated.
                state.contactCounts.remove(formatContact);
            }
        }
        return count;
    }

    public static boolean isMissedCallIntent(Intent intent) {
        return "com.digi.omni.phone.action.CALLLOG".equals(intent.getAction());
    }

    /**
     * Matches the action that addContentIntent sets on the multi-conversation intent.
     */
    public static boolean isNewMessagesIntent(Intent intent) {
        return "NewMessagesNotification"
                .equals(intent.getAction());
    }

    /**
     * Matches the action set by recordedCallPendingIntent.
     */
    public static boolean isRecordedCallIntent(Intent intent) {
        return "com.belrorix.voxox.ui.ActionManager.INTENT_ACTION_NEW_RECORDED_CALL_NOTIFICATION".equals(intent.getAction());
    }

    private int getNotificationIcon(Context context, int notificationId) {
        int resourceId = 0;
        // Besides choosing the icon, this sets the accent color on the shared builder; an unknown
        // id on Lollipop or later returns 0.
        if (BuildInfo.isLollipopOrLater()) {
            int color = ContextCompat.getColor(context, R.color.silver);
            builder.setColor(color);
            switch (notificationId) {
                case 130:
                    resourceId = R.drawable.recorded_call_notification;
                    break;
                case 120:
                    resourceId = R.drawable.voicemail_notification;
                    break;
                case 110:
                    resourceId = R.drawable.new_message_notification;
                    break;
                default:
                    break;
            }
        } else {
            resourceId = R.drawable.message_notification_area;
        }
        return resourceId;
    }
    private int getTickerTextResId() {
        // Checked in order voicemail, recorded call, fax, and the generic message ticker for
        // everything else.
        return state.isVoicemail() ? R.string.notify_ticker_new_voicemail : state.isRecordedCalls() ? R.string.notify_ticker_new_recordedcall :
                state.isFax() ? R.string.notify_ticker_new_fax : R.string.notify_ticker_new_message;
    }
    private int getNewEventsTextResId(boolean isPlural) {
        // Fax and SMS share the message strings; only voicemail and recorded calls have their own.
        return state.isVoicemail() ? isPlural ? R.string.notify_new_voicemails : R.string.notify_new_voicemail : state.isRecordedCalls() ? isPlural ? R.string.notify_new_recordedcalls : R.string.notify_new_recordedcall : isPlural ? R.string.notify_new_messages : R.string.notify_new_message;
    }

    /**
     * Uses no shared state: the ticker text is also the body, and the caller picks the id, so
     * reusing an id replaces that notification.
     */
    public void showNewMessageNotification(Context context, int id, String ticker) {
        CharSequence title = context.getString(R.string.notify_new_message);
        Notification msgNotification = buildSimpleNotification(context, title.toString(), ticker, ticker);
        postNotification(context, id, msgNotification);
    }

    public void notifyForType(MessageCategory msgType) {
        // Other categories are ignored; a non-null type makes notifyNewMessages cancel before
        // reposting.
        if (MessageCategory.SMS == msgType || MessageCategory.VOICEMAIL == msgType || MessageCategory.RECORDCALLS == msgType) {
            state.type = msgType;
            notifyNewMessages(msgType);
        }
    }

    public void cancelAllNotifications() {
        NotificationManager nm = (NotificationManager) VoxoxApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, across all ids.
        nm.cancelAll();
    }

    /**
     * Build and show the proper notification for missed call.
     */
    public void showMissedCallNotification(Context context) {
        // Content and title must be computed before the build reads contentText and summaryText.
        buildMissedCallsContent();
        setContentText(R.string.notify_missed_call, R.string.notify_missed_calls);
        if (newEventCount > 0) {
            Notification notification = buildMissedCallNotification(context);
            if (notification != null) {
                AppLog.debug("NotificationsGenerator", "showNotificationForMissedCall(): notify!");
                postNotification(context, 3, notification);
            }
        } else {
            AppLog.debug("NotificationsGenerator", "showNotificationForMissedCall(): no new missed calls so cancel ongoing notification");
            cancelMissedCallNotification();
        }
    }

    /**
     * A request to update the messaging notification
     */
    public void updateMessageNotification() {
        AppLog.debug("NotificationsGenerator", "updateMessageNotification()");
        // Forces the SMS category; the null type takes the refresh path, which neither cancels
        // first nor keeps the ticker.
        state.type = MessageCategory.SMS;
        notifyNewMessages(null);
    }

    public void updateVoiceMessageNotification(Message2 message) {
        AppLog.debug("NotificationsGenerator", "updateVoiceMessageNotification(): called");
        // The message must be non-null. A voicemail rebuilds the voicemail notification, while a
        // recorded call only removes notification 130.
        if (message.isVoicemail()) {
            state.type = MessageCategory.VOICEMAIL;
            notifyNewMessages(null);
        } else if (message.isRecordCall()) {
            cancelRecordedCallNotification();
        }
    }

    public Notification buildSyncNotification(Context context) {
        // Uses the low-importance sync channel, is not auto-cancelled, has no content intent, and
        // is returned for the caller to post.
        final NotificationCompat.Builder builder = CompatUtils.createNotificationBuilder(context, "sync_channel");
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.message_notification_drawer);
        int resource = 0;
        resource = R.drawable.sync_in_progress;
        builder.setLargeIcon(largeIcon);
        builder.setSmallIcon(resource);
        CharSequence title = context.getString(R.string.notify_sync);
        builder.setContentTitle(title);
        builder.setAutoCancel(false);

        return builder.build();
    }

    /**
     * Build the ongoing call notification.
     */
    public Notification buildOngoingCallNotification(Service context, String defaultText) {
        // The Service is used only as a Context here.
        final CharSequence text = context.getText(R.string.ongoing_call);
        final long when = System.currentTimeMillis();
        final NotificationCompat.Builder builder = CompatUtils.createNotificationBuilder(context, "call_channel");
        int resource = 0;
        resource = android.R.drawable.stat_sys_phone_call;
        builder.setSmallIcon(resource);
        builder.setTicker(text);
        builder.setWhen(when);
        // Being ongoing and, below, FLAG_NO_CLEAR keeps the user from swiping or clearing this
        // notification.
        builder.setOngoing(true);
        final Intent intent = new Intent("com.digi.omni.phone.action.INCALL");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Setting the package limits resolution of the INCALL action to this app.
        intent.setPackage(context.getPackageName());
        // FLAG_CANCEL_CURRENT cancels any matching earlier PendingIntent and makes a new one.
        final PendingIntent pendingCallLogIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentTitle(context.getText(R.string.ongoing_call));
        if (!TextUtils.isEmpty(defaultText)) {
            builder.setContentText(defaultText);
        }
        builder.setContentIntent(pendingCallLogIntent);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        return notification;
    }

    /**
     * Kept for the life of the generator; its fields are overwritten by each run, not reset.
     */
    private static class NotificationState {
        /**
         * True until the first shown message sets the ticker.
         */
        private boolean firstMessage;

        /**
         * Counts of new events per contact, keyed by the number string as first seen.
         */
        private ArrayMap<String, Integer> contactCounts;

        /**
         * Cleared during loading to suppress the whole notification run.
         */
        private boolean notifyNeeded;

        /**
         * Set by each public entry point before notifyNewMessages; it drives the id, strings,
         * icons and queries.
         */
        private MessageCategory type;

        /**
         * Text built by appendContactName and used as content text when there are several events.
         */
        private String summaryText;

        // means all new events come from a single thread
        private boolean singleThread;
        /**
         * Result of the last buildNewMessage call; true means that message's contact was cached
         * and the message added nothing.
         */
        private boolean activeMessageThread;


        private NotificationState() {
            contactCounts = new ArrayMap<String, Integer>();
        }

        private boolean isFax() {
            return MessageCategory.FAX == type;
        }

        private boolean isRecordedCalls() {
            return MessageCategory.RECORDCALLS == type;
        }

        /**
         * Selects the voice-message queries in loadNewMessages.
         */
        private boolean isVoicemailOrRecorded(){
            return (MessageCategory.VOICEMAIL == type || MessageCategory.RECORDCALLS == type);
        }
        private boolean isVoicemail() {
            return MessageCategory.VOICEMAIL == type;
        }

    }
}
