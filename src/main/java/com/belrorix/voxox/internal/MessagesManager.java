/*
 * Coordinates the local message store with the server and the UI. Outgoing messages are saved
 * through DatabaseManager, then sent over the REST API on a background executor, or marked PENDING
 * when offline so that sendPendingMessages can resend them. Deletes and reads are first recorded
 * locally as DELETED or READ_LOCALLY; deleteMarkedMessages and markPendingRead later report those
 * statuses to the server and settle the rows, with that work scheduled through WorkScheduler.
 * Incoming messages from sync or push are saved and counted by broadcast, and they raise
 * per-category notifications only while VoIP calling is disabled.
 */
package com.belrorix.voxox.internal;

import android.database.Cursor;
import android.text.TextUtils;

import com.digi.omni.R;
import com.belrorix.voxox.internal.database.DatabaseManager;
import com.belrorix.voxox.internal.datatypes.Message2;
import com.belrorix.voxox.internal.datatypes.Message2.MessageCategory;
import com.belrorix.voxox.internal.datatypes.Message2.MessageDirection;
import com.belrorix.voxox.internal.datatypes.Message2.MessageStatus;
import com.belrorix.voxox.internal.datatypes.SenderIdList;
import com.belrorix.voxox.internal.datatypes.SmsMessage;
import com.belrorix.voxox.internal.network.UserAccountRestfulApi;
import com.belrorix.voxox.internal.network.UserAccountRestfulApi.PendingMessage;
import com.belrorix.voxox.internal.pushnotification.PushMessage;
import com.belrorix.voxox.ui.messages.MessagesRepository;
import com.belrorix.voxox.workers.WorkScheduler;
import app.util2.AppLog;
import app.util2.ConnectionDetector;
import app.util2.DialogUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * The single enum constant is the only instance, and it holds no fields, so all state lives in
 * DatabaseManager and the other singletons it calls.
 */
public enum MessagesManager {
    INSTANCE;

    /**
     * Sets every row the cursor covers to DELETED, then deletes by the same cursor; a null cursor
     * does nothing. The delete job is scheduled only when hasDeletedMessages still reports rows.
     */
    private void markCursorDeleted(Cursor cursor) {
        if (cursor != null) {
            DatabaseManager databaseManager = DatabaseManager.INSTANCE;
            databaseManager.updateStatusByCursor(cursor, MessageStatus.DELETED);
            databaseManager.deleteMessagesByCursor(cursor);
            if (databaseManager.hasDeletedMessages()) {
                WorkScheduler.INSTANCE.scheduleDeleteMessages();
            }
        }
    }

    /**
     * Only SMS messages are sent, and the REST call runs on the app executor instead of the
     * caller's thread. Any other type is logged and dropped.
     */
    private void dispatchMessage(Message2 message2) {
        if (message2.isSms()) {
            VoxoxApp.getInstance().getExecutor().execute(() -> {
                new UserAccountRestfulApi().sendSms(message2);
            });
            return;
        }
        AppLog.warn("MessagesManager", "sendMessage() : Wrong message type, cannot send message!");
    }

    /**
     * Broadcasts i as the message count only when z is true, so a batch caller can pass z for its
     * last item and get one broadcast. Returns the store's save result whether or not a broadcast
     * happened.
     */
    private boolean saveMessage(Message2 message2, int i, boolean z) {
        DatabaseManager databaseManager = DatabaseManager.INSTANCE;
        boolean saveMessage = databaseManager.saveMessage(message2);
        if (z) {
            databaseManager.broadcastMessageCount(i);
        }
        return saveMessage;
    }

    /**
     * Suppressed while VoIP calling is enabled.
     */
    private void notifyMessageType(MessageCategory messageCategory) {
        if (!SessionManager.INSTANCE.isVoipCallEnabled()) {
            new NotificationsGenerator().notifyForType(messageCategory);
        }
    }

    /**
     * Checks SMS, RECORDCALLS and VOICEMAIL in that order, so at most three notifications fire;
     * each call category also refreshes the call view, so that happens twice when both are
     * present.
     */
    private void notifyMessageTypes(HashSet<MessageCategory> hashSet) {
        MessageCategory messageCategory = MessageCategory.SMS;
        if (hashSet.contains(messageCategory)) {
            notifyMessageType(messageCategory);
        }
        MessageCategory messageCategory2 = MessageCategory.RECORDCALLS;
        if (hashSet.contains(messageCategory2)) {
            notifyMessageType(messageCategory2);
            CallHistoryManager.INSTANCE.refreshCallsView();
        }
        MessageCategory messageCategory3 = MessageCategory.VOICEMAIL;
        if (hashSet.contains(messageCategory3)) {
            notifyMessageType(messageCategory3);
            CallHistoryManager.INSTANCE.refreshCallsView();
        }
    }

    public void refreshThreads() {
        MessagesRepository.INSTANCE.clear();
    }

    public void sendMessage(Message2 message2) {
        queueOrSend(message2, false);
    }

    /**
     * A new message is stored first and counted with a broadcast of 1. Online, it is dispatched
     * only if it is queued or z forces it; for example, a new unqueued message with z false is
     * saved but not sent. Offline, its row is found by received time and set to PENDING.
     */
    public void queueOrSend(Message2 message2, boolean z) {
        if (message2.isNew()) {
            DatabaseManager databaseManager = DatabaseManager.INSTANCE;
            databaseManager.saveMessage(message2);
            databaseManager.broadcastMessageCount(1);
        }
        if (ConnectionDetector.isNetworkConnected(VoxoxApp.getInstance())) {
            if (message2.isQueued() || z) {
                dispatchMessage(message2);
                return;
            }
            return;
        }
        DatabaseManager.INSTANCE.updateStatusByTimestamp(message2.getReceivedTime(), MessageStatus.PENDING);
    }

    /**
     * Synchronized so concurrent calls run one at a time. Every pending row is set to SCHEDULED
     * before any send starts, and each message is then passed on as a SCHEDULED copy without
     * forcing.
     */
    public synchronized void sendPendingMessages() {
        AppLog.debug("MessagesManager", "sendPendingMessages()");
        List<Message2> pendingOutbound = DatabaseManager.INSTANCE.getPendingOutbound();
        if (!pendingOutbound.isEmpty()) {
            for (Message2 message2 : pendingOutbound) {
                DatabaseManager.INSTANCE.updateStatusByTimestamp(message2.getReceivedTime(), MessageStatus.SCHEDULED);
            }
            for (Message2 message22 : pendingOutbound) {
                sendMessage(message22.withStatus(MessageStatus.SCHEDULED));
            }
        }
    }

    public void updateMessageStatus(long j, long j2, MessageStatus messageStatus, String str) {
        DatabaseManager.INSTANCE.updateMessageStatusAndId(j, j2, messageStatus, str);
    }

    public void setMessageStatus(long j, MessageStatus messageStatus, int i) {
        DatabaseManager.INSTANCE.updateStatusWithError(j, messageStatus, i);
    }

    /**
     * Returns false without touching anything for an empty id or a thread already at
     * messageStatus. Otherwise the thread is set to READ_LOCALLY whatever messageStatus was, a
     * status-sync job is scheduled, and the update result is returned.
     */
    public boolean markThreadRead(String str, MessageCategory messageCategory, MessageStatus messageStatus) {
        if (!TextUtils.isEmpty(str) && DatabaseManager.INSTANCE.getMessageStatus(str, messageCategory) != messageStatus) {
            boolean updateMessageStatusById = DatabaseManager.INSTANCE.updateMessageStatusById(str, messageCategory, MessageStatus.READ_LOCALLY, true);
            WorkScheduler.INSTANCE.scheduleUpdateMessagesStatus();
            return updateMessageStatusById;
        }
        return false;
    }

    /**
     * Unknown timestamps are ignored. A failed message is removed outright; any other is only
     * marked DELETED, which leaves it for deleteMarkedMessages to report to the server and remove.
     */
    public void deleteMessage(long j) {
        Message2 message = getMessage(j);
        if (message != null) {
            if (message.isFailed()) {
                DatabaseManager.INSTANCE.deleteMessageByTimestamp(Long.toString(j));
                return;
            }
            DatabaseManager databaseManager2 = DatabaseManager.INSTANCE;
            databaseManager2.updateStatusByTimestamp(j, MessageStatus.DELETED);
            if (databaseManager2.hasDeletedMessages()) {
                WorkScheduler.INSTANCE.scheduleDeleteMessages();
            }
        }
    }

    public void deleteThread(String str) {
        markCursorDeleted(DatabaseManager.INSTANCE.getMessageCursorByNumber(str));
    }

    public void deleteAllMessages() {
        markCursorDeleted(DatabaseManager.INSTANCE.getMessageCursor(MessageCategory.ALL));
    }

    /**
     * Runs the server call on the calling thread. Local rows are removed whether or not the server
     * accepted the change; on failure a toast is shown and false returned. With nothing marked, it
     * returns true without a network call.
     */
    public boolean deleteMarkedMessages() {
        boolean z;
        DatabaseManager databaseManager = DatabaseManager.INSTANCE;
        Collection<PendingMessage> messageKeysByStatus = databaseManager.getMessageIdsByStatus(MessageStatus.DELETED);
        if (!messageKeysByStatus.isEmpty()) {
            z = new UserAccountRestfulApi().updateMessagesStatus2(messageKeysByStatus, MessageStatus.DELETED);
            databaseManager.deleteMessages(messageKeysByStatus);
            if (!z) {
                DialogUtils.showLongToast(R.string.error_delete_message_thread);
            }
        } else {
            z = true;
        }
        return z;
    }

    /**
     * The server result is not checked, so the rows become READ locally even if the call fails.
     */
    public void markPendingRead() {
        DatabaseManager databaseManager = DatabaseManager.INSTANCE;
        Collection<PendingMessage> messageKeysByStatus = databaseManager.getMessageIdsByStatus(MessageStatus.READ_LOCALLY);
        if (!messageKeysByStatus.isEmpty()) {
            new UserAccountRestfulApi().updateMessagesStatus2(messageKeysByStatus, MessageStatus.READ);
            databaseManager.updateStatuses(messageKeysByStatus, MessageStatus.READ);
        }
    }

    /**
     * Acts as a take: a found draft is deleted from the store by its received time before being
     * returned.
     */
    public Message2 getMessageBySid(String str) {
        Message2 draftMessage = DatabaseManager.INSTANCE.getDraftMessage(str);
        if (draftMessage != null) {
            DatabaseManager.INSTANCE.deleteMessageByTimestamp(Long.toString(draftMessage.getReceivedTime()));
        }
        return draftMessage;
    }

    public Message2 getMessage(long j) {
        return DatabaseManager.INSTANCE.getMessageByTimestamp(j);
    }

    public Message2 findMessage(String str, MessageCategory messageCategory) {
        return DatabaseManager.INSTANCE.getMessageById(str, messageCategory);
    }

    public Cursor getMessagesCursor(String str, int i) {
        return DatabaseManager.INSTANCE.searchContactsCursor(str, i);
    }

    /**
     * Uses each new recorded call's subject as the thread id; markThreadRead skips threads already
     * at READ_LOCALLY.
     */
    public void markCallsRead() {
        List<Message2> allNewMessages = DatabaseManager.INSTANCE.getAllNewVoiceMessages(MessageCategory.RECORDCALLS);
        MessageStatus messageStatus = MessageStatus.READ_LOCALLY;
        for (Message2 message2 : allNewMessages) {
            markThreadRead(message2.getSubject(), message2.getCategory(), messageStatus);
        }
    }

    /**
     * Builds a message only for an SMS push that is inbound and has a default number as recipient.
     * Any other push, or an id that does not parse as a number, leaves message2 null, so nothing
     * is saved or notified.
     */
    public void handlePushNotification(PushMessage pushMessage) {
        Message2 message2 = null;

        String mid = pushMessage.getMessageId();
        String push2 = pushMessage.getItemId();
        String fromAddress1 = pushMessage.getFileName();

        SenderIdList serverProfile = SessionManager.INSTANCE.getProfile();
        // Messages from one of the user's own numbers are outbound
        MessageDirection direction = (serverProfile == null || serverProfile.containsDid(fromAddress1)) ? MessageDirection.OUTBOUND : MessageDirection.INBOUND;
        String defaultDid = serverProfile != null ? serverProfile.getDefaultDid() : null;
        if (pushMessage.isSms() && MessageDirection.INBOUND == direction && !TextUtils.isEmpty(defaultDid)) {
            try {
                // Push timestamp is in seconds
                long longValue = Long.parseLong(mid) * 1000L;
                // Each setter returns the base builder type, hence the casts back to
                // SmsMessage.Builder. Example: an id of "5" gives a send time of 5000.
                message2 = ((SmsMessage.Builder) ((SmsMessage.Builder) ((SmsMessage.Builder) ((SmsMessage.Builder) ((SmsMessage.Builder) ((SmsMessage.Builder) ((SmsMessage.Builder) new SmsMessage.Builder().setSubject(push2)).setDirection(MessageDirection.INBOUND)).setFromAddress(fromAddress1)).setToAddress(defaultDid)).setSendTime(longValue)).setBody(pushMessage.getMessage())).setStatus(MessageStatus.NEW)).build();
            } catch (NumberFormatException e) {
            }
        }

        // A notification follows only a successful save, which also broadcasts a count of 1.
        boolean z = true;
        if (message2 == null || !saveMessage(message2, 1, true)) {
            z = false;
        }
        if (z) {
            notifyMessageType(message2.getCategory());
        }
    }

    /**
     * Saves a sync batch and tracks its newest send time. An empty batch still broadcasts 0. A
     * single message notifies on any successful save; in larger batches, only saved messages that
     * are new and either inbound or recorded calls are collected, and one notification per
     * category goes out after the loop.
     */
    public void processMessages(List<Message2> list) {
        int size = list.size();
        int i = 0;
        long currTimestamp = 0;
        if (size == 0) {
            DatabaseManager.INSTANCE.broadcastMessageCount(0);
        } else if (size == 1) {
            Message2 message2 = list.get(0);
            if (saveMessage(message2, 1, true)) {
                notifyMessageType(message2.getCategory());
            }
            currTimestamp = message2.getSendTime();
        } else {
            HashSet<MessageCategory> hashSet = new HashSet<>();
            while (i < size) {
                // z is true only at the final index, for example i == 2 when size is 3, so the
                // count is broadcast once per batch.
                boolean z = i == size + -1;
                Message2 message22 = list.get(i);
                if (saveMessage(message22, size, z) && message22.isNew()
                        && (message22.isInbound() || message22.getCategory() == MessageCategory.RECORDCALLS)) {
                    MessageCategory category = message22.getCategory();
                    hashSet.add(category);
                }
                // Keeps the maximum; for send times 10, 30, 20 it ends at 30.
                if (currTimestamp < message22.getSendTime()) {
                    currTimestamp = message22.getSendTime();
                }
                i++;
            }
            notifyMessageTypes(hashSet);
        }

        // Only a positive time is stored, so an empty batch leaves the stored value unchanged.
        if (currTimestamp > 0) {
            SessionManager.INSTANCE.setLastRecharge(VoxoxApp.getInstance(), currTimestamp);
        }
    }

    public void refreshMessageView() {
        MessagesRepository.INSTANCE.refresh();
    }
}
