/*
 * Acts as the single gateway between the app and its local SQL database, and also reads the device
 * contacts provider. It writes calls, messages, rates, extensions and find-me numbers through
 * DatabaseHelper, and reads them back either as cursor wrappers or as mapped objects. Status,
 * category and direction enums are stored as their ordinals, and many queries embed those ordinals
 * directly in SQL. Messages have two keys: the local timestamp column written when a message is
 * first saved, and the server message_id attached later; the save, update and delete methods each
 * pick one of these keys. After writes, many methods send local broadcast intents and call
 * registered Listener objects, filtered by listener class. Cursors returned to callers must be
 * closed by them, while the methods that return lists close their own.
 */
package com.belrorix.voxox.internal.database;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.cursors.CallLogCursor;
import com.belrorix.voxox.internal.cursors.CommunicationCursor;
import com.belrorix.voxox.internal.cursors.ExtensionCursor;
import com.belrorix.voxox.internal.cursors.ForwardingRuleCursor;
import com.belrorix.voxox.internal.cursors.PhoneContactCursor;
import com.belrorix.voxox.internal.cursors.SmsCursor;
import com.belrorix.voxox.internal.datatypes.ContactEntry;
import com.belrorix.voxox.internal.datatypes.DestinationRate;
import com.belrorix.voxox.internal.datatypes.FindMeNumber;
import com.belrorix.voxox.internal.datatypes.MessageRecord;
import com.belrorix.voxox.internal.datatypes.Message2;
import com.belrorix.voxox.internal.datatypes.Message2.MessageCategory;
import com.belrorix.voxox.internal.datatypes.Message2.MessageDirection;
import com.belrorix.voxox.internal.datatypes.Message2.MessageStatus;
import com.belrorix.voxox.internal.datatypes.PhoneNumber;
import com.belrorix.voxox.internal.datatypes.SimpleCall;
import com.belrorix.voxox.internal.network.UserAccountRestfulApi.PendingMessage;
import com.belrorix.voxox.ui.BadgeCountViewModel;
import com.belrorix.voxox.ui.calldetails.CallsRepository;
import com.belrorix.voxox.ui.messagesummary.CallsListener;

import app.util2.AppLog;
import app.util2.ContactMapper;
import app.util2.MixpanelTracker;
import app.util2.PhoneNumberHelper;

import pub.devrel.easypermissions.EasyPermissions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Singleton that manages the local SQL database.
 */
public enum DatabaseManager {

    /**
     * The single enum constant holds the listener list. Java creates it once, when the enum is
     * first used, so every caller shares the same listeners.
     */
    INSTANCE;

    private static final String TAG = DatabaseManager.class.getSimpleName();


    //
    // Data Variables.
    //

    private final List<Listener> listeners = new ArrayList<Listener>();

    /**
     * Counts rows whose status is NEW and whose type is VOICEMAIL or RECORDCALLS. The ordinals are
     * read once when the class initializes, so reordering those enum constants changes which
     * stored rows this matches.
     */
    private static final String UNREAD_VOICEMAIL_COUNT_QUERY =
            " SELECT count(*) " +
            " FROM message" +
            " WHERE" +
            " ( status = " + MessageStatus.NEW.ordinal() +
            " AND" +
            " ( type = " + MessageCategory.VOICEMAIL.ordinal() +
            " OR type = " + MessageCategory.RECORDCALLS.ordinal() + ") " +
            " ) ";

    //
    // Projections, Queries.
    //

    static final String[] PHONE_PROJECTION = new String[] {
            ContactsContract.PhoneLookup._ID,
            ContactsContract.PhoneLookup.DISPLAY_NAME,
            ContactsContract.PhoneLookup.LABEL,
            ContactsContract.PhoneLookup.TYPE,
            ContactsContract.PhoneLookup.NUMBER,
            ContactsContract.PhoneLookup.NORMALIZED_NUMBER,
            ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI,
    };

    /**
     * Columns requested by getContactsCursor: each phone row carries its contact id plus the raw
     * and normalized number.
     */
    private static final String[] CONTACT_PHONE_PROJECTION = new String[] {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
    };

    /**
     * Bound in order to the type, new and blocked placeholders of countMissedCalls, so the array
     * order must match the order of the question marks in that query.
     */
    private static final String[] MISSED_CALL_ARGS = new String[] {
            Integer.toString(3) /*type*/,
            "1" /*new*/,
            "0" /*blocked*/
    };

    public void setLogging(boolean bLogging) {
        // Sets a global flag on AppLog, so it affects logging across the app and not only in this
        // class.
        AppLog.enabled = bLogging;
    }

    public void reopenDatabase() {
        // Clears the helper's closed flag, then tells only the CallsRepository listeners, through
        // notifyFindMeListeners.
        DatabaseHelper.setClosed(false);
        notifyFindMeListeners();
    }

    public void clearCalls() {
        DatabaseHelper.getInstance().clearCalls();
    }

    public void closeDatabase() {
        // Closes the handle that the shared helper returns from getWritableDatabase;
        // reopenDatabase is the method here that resets the helper's closed flag.
        DatabaseHelper.getInstance().getWritableDatabase().close();
    }

    public void deleteDatabaseFile(Context context) {
        DatabaseHelper dbh = DatabaseHelper.getInstance();
        // With no helper instance there is nothing open to release, so the file is deleted
        // directly.
        if (dbh == null) {
            context.deleteDatabase("voxox_db");
            return;
        }

        // Closing the helper first means no connection from this helper is still open on the file
        // when it is deleted.
        dbh.close();
        context.deleteDatabase("voxox_db");
    }


    /**
     * Notifies listeners that the database contents have changed.
     */
    public interface Listener {
        /**
         * Called synchronously on the thread that ran the notify method, in the order the
         * listeners were added.
         */
        public void onDataChanged();
    }

    public void reloadContacts() {
        // The contacts repository is emptied and the loader reset before any listener is told, so
        // a reload started from onDataChanged cannot see the old cached entries.
        VoxoxApp.getInstance().getContactsRepository().clear();
        VoxoxApp.getInstance().getContactsLoader().reset();

        notifyAllListeners();
    }

    //
    // Interface Implementation
    //

    public void addListener(Listener listener) {
        // Backed by an ArrayList with no duplicate check. Adding the same listener twice makes it
        // receive each notification twice, and one removeListener call removes only the first
        // copy.
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }


    //
    // Private Helper Methods
    //

    private boolean messageExists(MessageCategory type,String body) {
        // The body argument is matched against the message_id column, not the message text;
        // saveMessage passes the message subject here. An empty or null id reports false, so such
        // messages never take the update path.
        if (TextUtils.isEmpty(body)) {
            return false;
        }

        String queryString = "SELECT count() " +
                " FROM message" +
                " WHERE message_id = ? " +
                "   AND type = ? ";

        // The category is compared by ordinal, so the same message_id stored under two categories
        // counts as two separate rows.
        String[] queryArgs = new String[]{body, String.valueOf(type.ordinal())};
        int count = DatabaseHelper.getInstance().queryCount(queryString, queryArgs);
        return count > 0;
    }

    private boolean isSmsStored(long timestamp) {
        // Not store SMS with invalid timestamps.
        if (timestamp <= 0) {
            return false;
        }

        // The timestamp is the local key written by putMessageValues. Only SMS rows count, so a
        // voicemail sharing the same timestamp does not match.
        String queryString = "SELECT count() " +
                " FROM message" +
                " WHERE timestamp = " + timestamp +
                " AND type = " + MessageCategory.SMS.ordinal();

        int count = DatabaseHelper.getInstance().queryCount(queryString, null);
        return count > 0;
    }

    private int updateCall(SimpleCall call, long localId) {
        String[] whereArgs = {
                String.valueOf(localId)
        };

        ContentValues values = new ContentValues();

        // new is only ever cleared here, never set back to 1, so a seen call stays seen even if a
        // later update reports it unseen.
        if (call.isSeen()) {
            values.put("new", 0);
        }
        // number, date, uid and contact_did keep the values written at insert; only the columns
        // listed here are rewritten.
        values.put("type", call.getKind());
        values.put("duration", call.getDuration());
        values.put("blocked", call.isBlocked() ? 1 : 0);
        values.put("is_extension", call.isExtension());
        values.put("dialed_name", call.getDialedName());
        values.put("dialed_number", call.getDialedNumber());
        values.put("from_name", call.getFromName());

        // Returns the number of rows changed, or 0 when no row has that _id.
        int updated = DatabaseHelper.getInstance().update("call", values, "_id = ? ", whereArgs);

        return updated;

    }

    private ContentValues buildCallValues(SimpleCall call, Context context) {

        ContentValues values = new ContentValues();

        String normalizedPhoneNumber = call.getPeerAddress();

        values.put("number", call.getPeerAddress());
        // Server timestamps are in seconds and the column holds milliseconds: a server time of 12
        // is stored as 12000. The long literal keeps the multiplication in long arithmetic.
        values.put("date", call.getServerTimestamp() * 1000L); // MILLISEC
        values.put("type", call.getKind());
        values.put("duration", call.getDuration());
        // new is the inverse of seen: a seen call is stored with 0 and an unseen one with 1, which
        // countMissedCalls later filters on.
        values.put("new", call.isSeen()? 0 : 1);
        values.put("uid", call.getUid());
        values.put("blocked", (call.isBlocked()? 1 : 0));
        values.put("is_extension", call.isExtension());
        values.put("dialed_name", call.getDialedName());
        values.put("dialed_number", call.getDialedNumber());
        values.put("from_name", call.getFromName());
        // contact_did holds the lastNineDigits key of the peer address, the same kind of key that
        // messages and rates use to match numbers.
        values.put("contact_did", PhoneNumberHelper.lastNineDigits(normalizedPhoneNumber));

        return values;
    }

    private long insertCall(SimpleCall call, Context context) {
        ContentValues values = buildCallValues(call, context);

        long localId = DatabaseHelper.getInstance().insert("call", values);

        // Runs after every insert, so the call table is cut back to its 500 newest rows by date
        // each time a call is added.
        trimCallLog();

        return localId;
    }

    private ContentValues buildExtensionValues(ContactEntry entry) {

        ContentValues values = new ContentValues();

        // readExtensions reads back the extension, first_name, last_name, email, mobile_number and
        // enabled columns into the same ContactEntry fields, so changing one side without the
        // other breaks the round trip.
        values.put("extension", entry.getId());
        values.put("first_name", entry.getFirstName());
        values.put("last_name", entry.getLastName());
        values.put("email", entry.getPhotoUrl());
        values.put("mobile_number", entry.getPhoneNumber());
        values.put("enabled", entry.isPrimary());
        values.put("company_user_id", entry.getLabel());
        values.put("company_id", entry.getNumber());
        values.put("company_user_did", entry.getLabel());
        values.put("status_id", entry.getType());
        values.put("login", entry.getExtra());
        values.put("partner_id", entry.getStatus());
        values.put("status_name", entry.getCountryCode());
        values.put("status_code", entry.getNote());

        return values;
    }

    public int deleteMessageByTimestamp(String timestamp) {
        // Matches on the local timestamp column, so every message row with that timestamp is
        // removed whatever its type or status. The count of removed rows is returned.
        String whereClause = "timestamp = " + timestamp;
        int rows = DatabaseHelper.getInstance().delete("message", whereClause, null);

        return rows;
    }

    public int deleteMessageById(String id, MessageCategory type) {
        // Only the row with this server id and category is removed; the same id stored under
        // another category stays.
        String whereClause = "message_id = ? AND type = ? ";
        String []whereArgs = {id, Integer.toString(type.ordinal())};

        int rows = DatabaseHelper.getInstance().delete("message", whereClause, whereArgs);

        return rows;
    }

    public void deleteMessages(Collection<PendingMessage> messages) {
        int deleted = 0;
        // Only active entries are deleted. A single broadcast follows the loop, and only when at
        // least one row was removed, so an empty or all-inactive collection sends nothing.
        for(PendingMessage message : messages) {
            if (message.isActive()){
                deleted += deleteMessageById(message.getMessageId(), message.getType());
            }
        }

        if (deleted > 0) {
            broadcastMessagesUpdate();
        }
    }

    public void deleteMessagesByCursor(Cursor cursor) {

        // A count runs first; when no DELETED row lacks a message_id, the cursor is never walked.
        if (!hasOrphanDeletedMessages()) {
            return;
        }

        // For each cursor row with an empty message_id, every message with that row's timestamp is
        // deleted, while rows that have a server id are left alone. The cursor must expose
        // timestamp and message_id columns.
        if (cursor != null && cursor.moveToFirst()) {
            int timestampIndex = cursor.getColumnIndex("timestamp");
            int messageIndex = cursor.getColumnIndex("message_id");
            do {
                String messageId = cursor.getString(messageIndex);
                if (TextUtils.isEmpty(messageId)) {
                    deleteMessageByTimestamp(cursor.getString(timestampIndex));
                }
            } while(cursor.moveToNext());
        }
    }

    private boolean hasOrphanDeletedMessages() {
        // Finds rows marked DELETED that were never given a server id.
        String queryString = "SELECT count() " +
                " FROM message" +
                " WHERE status = " + MessageStatus.DELETED.ordinal() +
                " AND message_id is NULL ";

        int count = DatabaseHelper.getInstance().queryCount(queryString, null);
        return count > 0;
    }

    public void updateStatusWithError(long timestamp,
                                      MessageStatus status,
                                      int errorCode) {

        ContentValues values = new ContentValues();
        // Only the status is written, matched by local timestamp; the error code is not stored and
        // travels only in the broadcast extras.
        values.put("status", status.ordinal());

        String whereClause = "timestamp = " + timestamp;
        DatabaseHelper.getInstance().update("message", values, whereClause, null);

        broadcastStatusError(status, errorCode);
    }

    public void updateMessageStatusAndId(long timestamp,
                                              long serverTimestamp,
                                              MessageStatus status,
                                              String messageId) {

        // Links a locally saved message, found by its timestamp, to the server id and server time.
        // After this, saveMessage and the id-based methods can find the row by message_id.
        ContentValues values = new ContentValues();
        values.put("status", status.ordinal());
        values.put("server_timestamp", serverTimestamp);
        values.put("message_id", messageId);
        DatabaseHelper.getInstance().update("message", values, "timestamp = " + timestamp , null);

        broadcastMessagesUpdate();
    }

    public boolean updateMessageStatusById(String messageId, MessageCategory type, MessageStatus status, boolean notify) {
        ContentValues values = new ContentValues();
        values.put("status", status.ordinal());

        String whereClause = "message_id = ? AND type = " + type.ordinal();
        String[] whereArgs = {messageId};
        int updated = DatabaseHelper.getInstance().update("message", values, whereClause, whereArgs);

        // When a row changed, record-call rows marked READ_LOCALLY refresh the CallsRepository
        // listeners even if notify is false.
        if (updated > 0 && MessageCategory.RECORDCALLS == type && MessageStatus.READ_LOCALLY == status) {
            notifyFindMeListeners();
        }

        // With notify set, the status broadcast and message-listener calls happen even when no row
        // matched. Voicemail changes also refresh the CallsRepository listeners.
        if (notify) {
            broadcastStatusChange(status);
            if (MessageCategory.VOICEMAIL == type) {
                notifyFindMeListeners();
            }
        }

        // True only when at least one row was updated.
        return updated > 0;
    }

    public int countMessages() {
        // Runs CallStateReporter's shared unread-SMS count query with no bound arguments.
        return DatabaseHelper.getInstance().queryCount(CallStateReporter.COUNT_UNREAD_SMS, null);
    }

    public boolean hasDeletedMessages() {
        // Counts every DELETED row, including rows that already have a server id, unlike
        // hasOrphanDeletedMessages.
        String queryString = "SELECT count() " +
                " FROM message" +
                " WHERE status = " + MessageStatus.DELETED.ordinal();

        int count = DatabaseHelper.getInstance().queryCount(queryString, null);
        return count > 0;
    }

    public int countUnreadVoicemail() {
        return DatabaseHelper.getInstance().queryCount(UNREAD_VOICEMAIL_COUNT_QUERY, null);
    }

    public int countContactsForNumber(String number) {
        String lastNineDigits = PhoneNumberHelper.lastNineDigits(number);
        // A number whose lastNineDigits key is empty returns 0 without querying.
        if (TextUtils.isEmpty(lastNineDigits)) {
            return 0;
        }

        final String[] queryArgs = {lastNineDigits};
        return DatabaseHelper.getInstance().queryCount(CallStateReporter.COUNT_CONTACT_MESSAGES, queryArgs);
    }

    public int countUnblockedCalls() {
        // Only calls that are not blocked and carry a uid are counted.
        String queryString =
                "SELECT count() " +
                        " FROM call" +
                        " WHERE blocked = 0"  +
                        " AND uid NOT NULL ";

        return DatabaseHelper.getInstance().queryCount(queryString, null);
    }

    public int countFindMeNumbers() {
        return DatabaseHelper.getInstance().queryCount("SELECT COUNT(_id) FROM find_me_number", null);
    }

    public int markCallRead(int threadId) {
        ContentValues values = new ContentValues();
        values.put("new", 0);
        // threadId is matched against the call row's _id. The result is the number of rows
        // changed, 0 when none matches.
        String[] whereArgs = { String.valueOf(threadId) };

        String whereClause = "_id = ? ";
        return DatabaseHelper.getInstance().update("call", values, whereClause, whereArgs);
    }

    public void updateRates(ArrayList<DestinationRate> rates) {
        ContentValues values = new ContentValues();
        final long currentTime = System.currentTimeMillis();
        for (DestinationRate rate : rates) {
            // Null entries in the list are skipped.
            if (rate == null) {
                continue;
            }

            // The single ContentValues is reused; clearing it stops the key column added for the
            // previous rate's insert from leaking into this rate's update.
            values.clear();
            values.put("destination_number", rate.getDestinationNumber());
            values.put("rate_type", rate.getRateType());
            values.put("destination", rate.getDestination());
            values.put("country", rate.getCountry());
            values.put("country_code", rate.getCountryCode());
            values.put("region", rate.getRegion());
            values.put("price", rate.getPrice());
            values.put("discount_minutes", rate.getDiscountMinutes());
            values.put("discount_percent", rate.getDiscountPercent());
            values.put("forbidden", rate.isForbidden() ? 1 : 0 /* 1 - True, 0 - False */);
            // Every rate written in one call shares the same timestamp, read once before the loop.
            values.put("timestamp", currentTime);

            // Rows are keyed by the lastNineDigits form of the destination plus the rate type, the
            // same pair getRate looks up.
            String destinationNumber = PhoneNumberHelper.lastNineDigits(rate.getDestinationNumber());

            String whereClause = "number_normalized_no_exit_code = ? " +
                    " AND rate_type = ? ";

            String[] whereArgs = {destinationNumber, String.valueOf(rate.getRateType())};
            int updated = DatabaseHelper.getInstance().update("rates", values, whereClause, whereArgs);

            AppLog.debug(TAG, "updateRates(): Database Update. rows = " + updated);

            // When no row matched the key and type, the key column is added and a new row
            // inserted. Repeated calls with the same rate therefore update the existing row rather
            // than adding another.
            if (updated == 0) {
                values.put("number_normalized_no_exit_code", destinationNumber);
                long rowId = DatabaseHelper.getInstance().insert("rates", values);
                AppLog.debug(TAG, "updateRates(): Database insert. rowId = " + rowId);
            }
        }
    }

    public void updateFindMeNumbers(List<FindMeNumber> findMeNumbers) {
        // The table is emptied before the new list is written, so an empty list leaves no find-me
        // numbers and no earlier entry survives.
        DatabaseHelper.getInstance().delete("find_me_number", null, null);

        if (findMeNumbers.isEmpty()) {
            return;
        }

        ContentValues values = new ContentValues();
        for (FindMeNumber findMeNumber : findMeNumbers) {
            boolean enabled = findMeNumber.isEnabled();
            String offnetNumber = findMeNumber.getOffnetNumber();
            String label = findMeNumber.getLabel();
            long priority = findMeNumber.getPriority();
            long timeout = findMeNumber.getTimeout();

            // Cleared for each entry so no field carries over from the previous number.
            values.clear();
            values.put("enable", enabled);
            values.put("offnetNumber", offnetNumber);
            values.put("label", label);
            values.put("priority", priority);
            values.put("timeout", timeout);

            DatabaseHelper.getInstance().insert("find_me_number", values);
        }
    }

    public int updateExtensions(List<ContactEntry> list) {
        // Existing extensions are cleared first. The return value counts only rows whose insert id
        // was above zero, so a list of 5 with one failed insert returns 4.
        DatabaseHelper.getInstance().clearExtensions();

        int count = 0;
        for (int i = 0; i < list.size(); i++) {
            ContentValues values = buildExtensionValues(list.get(i));

            long rowId = DatabaseHelper.getInstance().insert("extensions", values);

            if (rowId > 0) {
                ++count;
            } else {
                AppLog.warn(TAG, "updateExtensions(): failed to add entry.");
            }
        }
        // The extensions broadcast is sent even when the list was empty or every insert failed.
        broadcastExtensionsUpdate();

        return count;
    }

    public void updateStatusByTimestamp(long timestamp, MessageStatus status) {
        ContentValues values = new ContentValues();
        values.put("status", status.ordinal());

        String whereClause = "timestamp = " + timestamp;
        // Matched by local timestamp, and the status broadcast follows even when no row matched.
        DatabaseHelper.getInstance().update("message", values, whereClause, null);
        broadcastStatusChange(status);
    }

    public int updateStatusByCursor(Cursor cursorFromLoader, MessageStatus newStatus) {
        int updated = 0;
        if (cursorFromLoader != null && cursorFromLoader.moveToFirst()) {

            int timestampColumn = cursorFromLoader.getColumnIndex("timestamp");
            // Only a starting size for the builder: for 3 rows it begins at 50 + 14 * 3 = 92
            // characters and grows if the clause is longer.
            int capacity = 50 + (14 * cursorFromLoader.getCount());
            StringBuilder whereClause = new StringBuilder(capacity);
            whereClause.append("timestamp IN (");
            // Builds one IN list from every row's timestamp; for rows 5, 7 and 9 the clause
            // becomes timestamp IN (5,7,9). The isLast check keeps a trailing comma off the final
            // value.
            do {
                String timestamp = cursorFromLoader.getString(timestampColumn);
                whereClause.append(timestamp);
                if (!cursorFromLoader.isLast()) {
                    whereClause.append(",");
                }
            } while (cursorFromLoader.moveToNext());

            whereClause.append(")");

            ContentValues values = new ContentValues();
            values.put("status", newStatus.ordinal());
            updated = DatabaseHelper.getInstance().update("message", values, whereClause.toString(), null);

            // One update and one broadcast cover all rows. A null or empty cursor changes nothing,
            // sends nothing and returns 0.
            broadcastMessagesUpdate();
        }

        return updated;
    }

    public void updateStatuses(Collection<PendingMessage> messages, MessageStatus newStatus)
    {
        // Each message is updated with notify false, so no per-row broadcasts or message-listener
        // calls are made. Only the record-call READ_LOCALLY case still refreshes the
        // CallsRepository listeners.
        for(PendingMessage message : messages) {
            updateMessageStatusById(message.getMessageId(), message.getType(), newStatus, false);
        }
    }

    /**
     * Notifies the listeners of a change of items in the messages dataset.
     */
    private void broadcastMessagesUpdate() {
        // Sends the dataset-complete action with no extras, then calls the CallsListener and
        // BadgeCountViewModel listeners.
        Intent intent = new Intent();
        intent.setAction("com.belrorix.voxox.internal.DatabaseManager.MESSAGES_DATASET_UPDATE_COMPLETE");
        LocalBroadcastManager.getInstance(VoxoxApp.getInstance())
                .sendBroadcast(intent);

        notifyMessageListeners();
    }

    private void broadcastStatusChange(MessageStatus status) {
        // Uses the same action as broadcastMessagesUpdate, but carries the new status ordinal as
        // an extra.
        int statusCode = status.ordinal();
        Intent intent = new Intent();
        intent.putExtra("com.belrorix.voxox.internal.DatabaseManager.MESSAGE_STATUS_CHANGE", statusCode);
        intent.setAction("com.belrorix.voxox.internal.DatabaseManager.MESSAGES_DATASET_UPDATE_COMPLETE");
        LocalBroadcastManager.getInstance(VoxoxApp.getInstance())
                .sendBroadcast(intent);

        notifyMessageListeners();
    }

    private void broadcastStatusError(MessageStatus status, int errorCode) {
        // Carries both the status ordinal and the server error code; unlike the other message
        // broadcasts, it calls no registered listeners.
        int statusCode = status.ordinal();
        Intent intent = new Intent();
        intent.putExtra("com.belrorix.voxox.internal.DatabaseManager.MESSAGE_STATUS_CHANGE", statusCode);
        intent.putExtra("com.belrorix.voxox.internal.DatabaseManager.MESSAGE_SERVER_ERROR_CODE", errorCode);
        intent.setAction("com.belrorix.voxox.internal.DatabaseManager.MESSAGES_DATASET_UPDATE_COMPLETE");
        LocalBroadcastManager.getInstance(VoxoxApp.getInstance())
                .sendBroadcast(intent);
    }

    public void broadcastMessageCount(int numberOfMessages) {
        // Receivers read the count from the NUMBER_OF_MESSAGES extra on the same dataset-complete
        // action.
        Intent intent = new Intent();
        intent.putExtra("com.belrorix.voxox.internal.DatabaseManager.NUMBER_OF_MESSAGES", numberOfMessages);
        intent.setAction("com.belrorix.voxox.internal.DatabaseManager.MESSAGES_DATASET_UPDATE_COMPLETE");
        LocalBroadcastManager.getInstance(VoxoxApp.getInstance())
                .sendBroadcast(intent);

        notifyMessageListeners();
    }

    private void broadcastExtensionsUpdate() {
        Intent intent = new Intent();
        intent.setAction("com.belrorix.voxox.internal.DatabaseManager.EXTENSIONS_UPDATE_COMPLETE");
        LocalBroadcastManager.getInstance(VoxoxApp.getInstance())
                .sendBroadcast(intent);
    }

    public void broadcastContactsRatesUpdate() {
        // Sends only the broadcast; no registered listeners are called.
        Intent intent = new Intent();
        intent.setAction("com.belrorix.voxox.internal.DatabaseManager.CONTACTS_RATES_UPDATE_COMPLETE");
        LocalBroadcastManager.getInstance(VoxoxApp.getInstance())
                .sendBroadcast(intent);
    }

    private void notifyAllListeners() {
        // Calls every registered listener regardless of its class; within this class only
        // reloadContacts uses it.
        for (Listener listener : listeners) {
            listener.onDataChanged();
        }
    }

    public void notifyMessageListeners() {
        for (Listener listener : listeners) {
            // Listeners are selected by class: only CallsListener and BadgeCountViewModel
            // instances hear about message changes, and other Listener implementations are
            // skipped.
            if (listener instanceof CallsListener
                    || listener instanceof BadgeCountViewModel) {
                listener.onDataChanged();
            }
        }
    }

    private void notifyFindMeListeners() {
        for (Listener listener : listeners) {
            // Only CallsRepository listeners are told about find-me, voicemail and record-call
            // changes.
            if (listener instanceof CallsRepository) {
                listener.onDataChanged();
            }
        }
    }

    public void notifyBadgeListeners() {
        for (Listener listener : listeners) {
            // Reaches only BadgeCountViewModel listeners, for badge-only refreshes.
            if (listener instanceof BadgeCountViewModel) {
                listener.onDataChanged();
            }
        }
    }

    private int trimCallLog() {
        // The subquery lists every _id after the 500 newest by date, since LIMIT -1 in SQLite
        // means no upper bound. With 503 rows the 3 oldest are selected and deleted; with 500 or
        // fewer, nothing is.
        String whereArgs = " ( SELECT _id " +
                "  FROM call " +
                "  ORDER BY date desc " +
                "   LIMIT -1 OFFSET " + Integer.toString(500) + " " +
                " ) ";

        String whereClause = "_id IN " + whereArgs;

        // Returns the number of rows removed.
        return DatabaseHelper.getInstance().delete("call", whereClause, null);
    }

    private int findCallIdByUid(String uid) {

        // Looks up the local _id of the call with this server uid and returns -1 when none exists;
        // saveCall treats any value above zero as an existing row.
        String []whereArgs = new String[] { uid };
        Cursor cursor = DatabaseHelper.getInstance().query(
                "call",
                CallStateReporter.CALL_COLUMNS,
                "uid = ? ",
                whereArgs,
                null,
                null,
                null,
                null);

        int localId = -1;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                CallLogCursor callLogCursor = new CallLogCursor(cursor);
                callLogCursor.moveToFirst();
                localId = callLogCursor.getId();
            }

            // The underlying cursor is closed once the id has been read.
            cursor.close();
        }

        return localId;
    }

    public CallLogCursor getCallLogCursor(String selection, int maxSize) {
        // A maxSize of zero or less passes a null limit, meaning all rows; a maxSize of 25 becomes
        // the limit string "25".
        String limit = (maxSize > 0) ? String.valueOf(maxSize) : null;
        // selection is used as raw SQL with no arguments, and rows come newest date first. The
        // caller owns the returned cursor and must close it.
        Cursor cursor = DatabaseHelper.getInstance().query(
                "call",
                CallStateReporter.CALL_COLUMNS,
                selection,
                null,
                null,
                null,
                "date DESC ",
                limit);

        if (cursor == null) {
            return null;
        }

        return new CallLogCursor(cursor);
    }

    private List<Message2> getSmsMessages(MessageStatus status, MessageDirection direction, boolean updateOrdering) {
        List<Message2> messages = new ArrayList<Message2>();

        // Enum values are compared by ordinal, so the filter matches the exact status and
        // direction numbers that saveMessage stores.
        String whereFilter = "type = " + MessageCategory.SMS.ordinal() +
                " AND status = " + status.ordinal() +
                " AND direction = " + direction.ordinal();

        String orderBy = "server_timestamp DESC";
        // updateOrdering switches to oldest first. getPendingOutbound uses it, while
        // getNewInboundMessages keeps newest first.
        if (updateOrdering) {
            orderBy = "server_timestamp ASC";
        }

        Cursor cursor = DatabaseHelper.getInstance()
                .query("message", CallStateReporter.MESSAGE_COLUMNS, whereFilter, null, null, null, orderBy, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    CommunicationCursor communicationCursor = new CommunicationCursor(cursor);
                    Message2 message = ContactMapper.buildMessage(communicationCursor);
                    // Rows that buildMessage cannot turn into a message are reported to the
                    // tracker and left out, so the list can be shorter than the cursor.
                    if (message != null) {
                        messages.add(message);
                    } else {
                        MixpanelTracker.getInstance().trackInvalidDeviceData(TAG,
                                "getSmsMessages() : buildMessage() returns null",
                                "message id = " + communicationCursor.getMessageId() +
                                        " type = " + communicationCursor.getEventType());
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            // The finally block closes the cursor even if mapping a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }

    public List<Message2> getNewInboundMessages() {
        return getSmsMessages(MessageStatus.NEW, MessageDirection.INBOUND, false);
    }

    public List<Message2> getPendingOutbound() {
        return getSmsMessages(MessageStatus.PENDING, MessageDirection.OUTBOUND, true);
    }

    public List<Message2> getAllNewVoiceMessages(MessageCategory type) {
        List<Message2> messages = new ArrayList<Message2>();

        // No ordering is applied, so the order of the returned messages is not fixed.
        String whereFilter = "status = " + MessageStatus.NEW.ordinal() +
                " AND type = " + type.ordinal();

        Cursor cursor = DatabaseHelper.getInstance()
                .query("message", CallStateReporter.MESSAGE_COLUMNS, whereFilter, null, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    CommunicationCursor communicationCursor = new CommunicationCursor(cursor);
                    Message2 message = ContactMapper.buildMessage(communicationCursor);
                    if (message != null) {
                        messages.add(message);
                    } else {
                        MixpanelTracker.getInstance().trackInvalidDeviceData(TAG,
                                "getAllNewVoiceMessages() : buildMessage() returns null",
                                "message id = " + communicationCursor.getMessageId() +
                                        " type = " + communicationCursor.getEventType());
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }

    public List<FindMeNumber> readFindMeNumbers() {
        List<FindMeNumber> rules = new ArrayList<FindMeNumber>();
        Cursor cursor = DatabaseHelper.getInstance()
                .query("find_me_number", CallStateReporter.FIND_ME_COLUMNS, null, null, null, null, "priority", null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ForwardingRuleCursor ruleCursor = new ForwardingRuleCursor(cursor);
                    FindMeNumber rule = ContactMapper.convertThread(ruleCursor);
                    rules.add(rule);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rules;
    }

    public boolean replaceRates(List<DestinationRate> rates) {
        // Delegates the whole replacement to DatabaseHelper and returns its success flag; no
        // broadcast is sent here.
        return DatabaseHelper.getInstance().populatePhoneNumbersRates(rates);
    }

    public DestinationRate getRate(String phoneNumber, DestinationRate.RateType rateType) {
        String lastNineDigits = PhoneNumberHelper.lastNineDigits(phoneNumber);
        // A number with an empty lastNineDigits key returns null before querying, as does a key
        // with no stored rate of this type.
        if (TextUtils.isEmpty(lastNineDigits)) {
            return null;
        }

        DestinationRate rate = null;
        // The key and the rate type ordinal bind to the two placeholders in that order.
        String[] queryArgs = new String[2];
        queryArgs[0] = lastNineDigits;
        queryArgs[1] = String.valueOf(rateType.ordinal());

        Cursor cursor = DatabaseHelper.getInstance().query(
                "rates",
                CallStateReporter.RATE_COLUMNS,
                "number_normalized_no_exit_code = ? " +
                        " AND rate_type = ? ",
                queryArgs,
                null,
                null,
                null,
                "1");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int destinationNumberIndex = cursor.getColumnIndex("destination_number");
                int destinationIndex = cursor.getColumnIndex("destination");
                int countryIndex = cursor.getColumnIndex("country");
                int countryCodeIndex = cursor.getColumnIndex("country_code");
                int regionIndex = cursor.getColumnIndex("region");
                int priceIndex = cursor.getColumnIndex("price");
                int discountMinutesIndex = cursor.getColumnIndex("discount_minutes");
                int discountPercentIndex = cursor.getColumnIndex("discount_percent");
                int isForbiddenIndex = cursor.getColumnIndex("forbidden");
                int timestampIndex = cursor.getColumnIndex("timestamp");

                DestinationRate.Builder rateBuilder = new DestinationRate.Builder();
                rateBuilder.setDestinationNumber(cursor.getString(destinationNumberIndex));
                // The rate type comes from the argument rather than the row, since the row was
                // selected by that type.
                rateBuilder.setRateType(rateType.ordinal());
                rateBuilder.setDestination(cursor.getString(destinationIndex));
                rateBuilder.setCountry(cursor.getString(countryIndex));
                rateBuilder.setCountryCode(cursor.getString(countryCodeIndex));
                rateBuilder.setRegion(cursor.getString(regionIndex));
                rateBuilder.setPrice(cursor.getString(priceIndex));
                rateBuilder.setDiscountMinutes(cursor.getString(discountMinutesIndex));
                rateBuilder.setDiscountPercent(cursor.getString(discountPercentIndex));
                // Only a stored 1 reads as forbidden, matching the 1 or 0 that updateRates writes.
                rateBuilder.setForbidden(cursor.getInt(isForbiddenIndex) == 1);
                rateBuilder.setTimestamp(cursor.getLong(timestampIndex));

                rate = rateBuilder.build();
            }

            cursor.close();
        }

        return rate;
    }

    public DestinationRate getCallRate(String destinationNumber) {
        return getRate(destinationNumber, DestinationRate.RateType.RATE_TYPE_CALL);
    }

    public DestinationRate getSmsRate(String destinationNumber) {
        return getRate(destinationNumber, DestinationRate.RateType.RATE_TYPE_SMS);
    }

    public ContactEntry getExtension(String id) {
        String whereClause = "extension = ? ";
        // A null id becomes an empty string, so the bound argument is never null.
        final String[] whereArgs = { id == null? "" : id};
        String orderBy = "extension ASC";

        ContactEntry result = null;
        Cursor cursor = DatabaseHelper.getInstance().query(
                "extensions",
                CallStateReporter.EXTENSION_COLUMNS,
                whereClause,
                whereArgs,
                null,
                null,
                orderBy,
                null
        );

        if (cursor != null) {
            ExtensionCursor extensionCursor = new ExtensionCursor(cursor);

            // All matching rows are read, but only the first by ascending extension is returned;
            // the result is null when none match.
            List<ContactEntry> list = readExtensions(extensionCursor);
            if (list.size() > 0) {
                result = list.get(0);
            }
            cursor.close();
        }

        return  result;
    }

    public List<ContactEntry> searchExtensions(String filter) {
        List<ContactEntry> list = null;
        String whereClause = null;


        // A null filter leaves the where clause null, so every extension is returned.
        if (filter != null) {
            // The filter is passed through DatabaseHelper.escape and wrapped as '%' || filter ||
            // '%'. It can therefore match anywhere in the lowercased first or last name or in the
            // extension.
            String phrase = " LIKE '%' || '" + DatabaseHelper.escape(filter) + "' || '%'";


            whereClause = " ( " +
                    "( lower(first_name) " + phrase + ")" +
                    " OR ( lower(last_name) " + phrase + ")" +
                    " OR ( extension" + phrase + ")" +
                    " ) ";
        }

        final String[] whereArgs = null;
        String orderBy = "extension ASC";

        Cursor cursor = DatabaseHelper.getInstance().query(
                "extensions",
                CallStateReporter.EXTENSION_COLUMNS,
                whereClause,
                whereArgs,
                null,
                null,
                orderBy,
                null
        );

        if (cursor != null) {
            ExtensionCursor extensionCursor = new ExtensionCursor(cursor);

            list = readExtensions(extensionCursor);
            cursor.close();
        }

        // Returns an empty list rather than null when the query yields no cursor.
        if (list == null) {
            list = new ArrayList<ContactEntry>();
        }

        return list;
    }

    private List<ContactEntry> readExtensions(ExtensionCursor extensionCursor) {
        ArrayList<ContactEntry> entries = new ArrayList<>();
        if (extensionCursor != null && extensionCursor.moveToFirst()) {
            do {
                // Each row maps back to a ContactEntry: extension to id, email to photo URL,
                // mobile_number to phone number and enabled to primary, and touchCount receives
                // the row id.
                ContactEntry contact = new ContactEntry();
                contact.touchCount(extensionCursor.getId());
                contact.setId(extensionCursor.getExtension());
                contact.setFirstName(extensionCursor.getFirstName());
                contact.setLastName(extensionCursor.getLastName());
                contact.setPhoneNumber(extensionCursor.getMobileNumber());
                contact.setPhotoUrl(extensionCursor.getEmail());
                contact.setPrimary(extensionCursor.isEnabled());
                entries.add(contact);
            } while (extensionCursor.moveToNext());
        }

        return entries;
    }

    public List<Message2> refreshConversationsByType(MessageCategory type) {
        // Builds one row per contact_did among messages of this category that meet
        // CallStateReporter's new-status clause, with groups ordered by their newest
        // server_timestamp.
        String whereClause = " WHERE ( m.contact_did IS NOT NULL ) "
                + " AND m." + CallStateReporter.NEW_STATUS_CLAUSE
                + " AND m.type == " + type.ordinal();

        return queryMessages("SELECT m._id, m.server_timestamp, m.body, m.translated, "
                + "m.direction, m.type, "
                + "m.from_did, m.to_did, m.contact_did, "
                + "m.status "
                + " FROM message m "
                + whereClause
                + " GROUP BY m.contact_did "
                + " ORDER BY MAX(m.server_timestamp) DESC ");
    }

    public Cursor getMessageCursorByNumber(String phoneNumber) {
        // Returns null when the number has no lastNineDigits key; otherwise the caller owns the
        // cursor and must close it.
        String lastNineDigits = PhoneNumberHelper.lastNineDigits(phoneNumber);

        if (!TextUtils.isEmpty(lastNineDigits)) {
            String[] whereArgs = {lastNineDigits};
            final Cursor cursor = DatabaseHelper.getInstance().query(
                    "message",
                    CallStateReporter.MESSAGE_SUMMARY_COLUMNS,
                    CallStateReporter.CONTACT_SMS_WHERE,
                    whereArgs,
                    null,
                    null,
                    null,
                    null
            );

            return cursor;
        }

        return null;
    }

    public Cursor getContactsCursor() {
        VoxoxApp app = VoxoxApp.getInstance();
        // Without READ_CONTACTS the method returns null instead of querying, so callers must
        // handle null.
        if (!EasyPermissions.hasPermissions(app, Manifest.permission.READ_CONTACTS)) {
            return null;
        }

        ContentResolver contentResolver = app.getContentResolver();
        // Only visible contacts that have a phone number are returned, sorted by contact id so the
        // rows of one contact sit together. The caller closes the cursor.
        Cursor cursor = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                CONTACT_PHONE_PROJECTION,
                ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP + "=1 AND " + ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "=1",
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID);

        return cursor;
    }

    /**
     * Whether the device contact with the given id is starred.
     */
    public boolean isContactStarred(String contactId)
    {
        ContentResolver cr = VoxoxApp.getInstance().getContentResolver();
        String[] projection = {
                ContactsContract.Contacts.STARRED
        };
        String selection = ContactsContract.Contacts._ID + " = " + contactId;
        Cursor cursor = cr.query(
                ContactsContract.Contacts.CONTENT_URI,
                projection,
                selection,
                null,
                null);

        // True only when a row exists and its STARRED value is above zero; a missing contact or a
        // null cursor gives false.
        boolean starred = cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0;
        return starred;
    }

    public MessageStatus getMessageStatus(String remoteId, MessageCategory type) {
        String[] columns = {"status"};

        String whereClause = "message_id = ?";
        whereClause += " AND type = " + type.ordinal();
        String[] whereArgs = {remoteId};

        String limit = "1";

        // UNKNOWN is returned when no row has this id and category.
        MessageStatus result = MessageStatus.UNKNOWN;
        Cursor cursor = DatabaseHelper.getInstance().query(
                "message",
                columns,
                whereClause,
                whereArgs,
                null,
                null,
                null,
                limit);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("status");
                int ordinal = cursor.getInt(columnIndex);
                // The stored ordinal is turned back into a status through
                // Message2.statusFromOrdinal.
                result = Message2.statusFromOrdinal(ordinal);
                cursor.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    public Message2 getMessageById(String remoteId, MessageCategory messageCategory) {
        Message2 message = null;
        // An empty or null id returns null without querying.
        if (!TextUtils.isEmpty(remoteId)) {
            String whereClause = "message_id = ? " +
                    " AND type = ? ";
            String []whereArgs = {remoteId, String.valueOf(messageCategory.ordinal())};
            String limit = "1";
            Cursor cursor = DatabaseHelper.getInstance()
                    .query("message", CallStateReporter.MESSAGE_COLUMNS, whereClause, whereArgs, null, null, null, limit);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // Only the first matching row is read, and buildMessage may itself return
                    // null.
                    message = ContactMapper.buildMessage(new CommunicationCursor(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return message;
    }

    public Message2 getMessageByTimestamp(long timestamp) {
        // Looks up by the local timestamp key, which putMessageValues writes from the received
        // time.
        String whereClause = "timestamp=" + timestamp;

        String limit = "1";

        Cursor cursor = DatabaseHelper.getInstance().query(
                "message",
                CallStateReporter.MESSAGE_COLUMNS,
                whereClause,
                null /* whereArgs */,
                null,
                null,
                null,
                limit);

        Message2 message = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                message = ContactMapper.buildMessage(new CommunicationCursor(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return message;
    }

    public boolean saveMessage(Message2 message)  {
        String contentUri = null;
        // For non-audio messages contentUri stays null and duration stays -1, and both values are
        // still written.
        int duration = -1;
        if (message.isAudio()){
            MessageRecord audioMessage = (MessageRecord) message;
            contentUri = audioMessage.getFileName();
            duration = audioMessage.getCount();
        }


        boolean updated = false;
        // Three paths: a row with the same message_id and category is updated; an SMS whose local
        // timestamp is already stored gets the server id attached; anything else is inserted. Only
        // the insert path returns true.
        if (messageExists(message.getCategory(), message.getSubject())) {
            // update
            ContentValues values = new ContentValues();
            putMessageValues(values, message);
            values.put("duration", duration);
            // A NEW status does not overwrite the stored one, so a message that was read or
            // deleted locally keeps that state when it is saved again.
            if (!message.isNew()) {
                values.put("status", message.getStatus().ordinal());
            }

            String whereClause = "message_id = ? AND type = ? ";
            String []whereArgs = {message.getSubject(), Integer.toString(message.getCategory().ordinal())};
            DatabaseHelper.getInstance().update("message", values, whereClause, whereArgs);
        } else {
            // Matches a stored SMS by its received time when its message_id did not match, and
            // fills in the server id, send time and status without rewriting the other columns.
            if (message.isSms() && isSmsStored(message.getReceivedTime())) {
                ContentValues values = new ContentValues();
                values.put("message_id", message.getSubject());
                values.put("server_timestamp", message.getSendTime());
                values.put("status", message.getStatus().ordinal());
                values.put("duration", duration);

                String whereClause = "timestamp = ? " +
                        " AND type = ? ";

                String []whereArgs = { String.valueOf(message.getReceivedTime()), Integer.toString(message.getCategory().ordinal())};
                DatabaseHelper.getInstance().update("message", values, whereClause, whereArgs);
            } else {
                // insert
                ContentValues values = new ContentValues();
                putMessageValues(values, message);
                values.put("status", message.getStatus().ordinal());
                values.put("duration", duration);

                values.put("file_local", contentUri);
                // The read and delivered columns both start at the received time.
                values.put("read", message.getReceivedTime());
                values.put("delivered", message.getReceivedTime());

                // Audio messages also store the extension flag, dialed name, dialed number and
                // caller name, taken from the MessageRecord.
                if (message.isAudio()) {
                    MessageRecord messageRecord = ((MessageRecord)message);
                    values.put("is_extension", messageRecord.isContentVisible());
                    values.put("dialed_name", messageRecord.getDialedName());
                    values.put("dialed_number", messageRecord.getDialedNumber());
                    values.put("from_name", messageRecord.getFromName());
                }
                long localId = DatabaseHelper.getInstance().insert("message", values);
                onMessageInserted(message, localId);

                // A message that is neither inbound nor outbound is inserted but not tracked.
                if (message.isInbound()) {
                    MixpanelTracker.getInstance().trackMessageReceived(message);
                } else if (message.isOutbound()) {
                    MixpanelTracker.getInstance().trackMessageSent(message);
                }

                updated = true;
            }
        }

        return updated;
    }

    private void onMessageInserted(Message2 message, long localId) {

    }

    private void putMessageValues(ContentValues values, Message2 message) {
        // Every message is written with thread_id 1.
        values.put("thread_id", 1);
        values.put("direction", message.getDirection().ordinal());
        values.put("type", message.getCategory().ordinal());

        // Addresses are stored reduced to a plus sign and digits, while contact_did uses the
        // lastNineDigits key of the display address, which the conversation queries group by.
        String normalizedFrom = PhoneNumberHelper.stripToPlusAndDigits(message.getFromAddress());
        values.put("from_did", normalizedFrom);

        String normalizedTo = PhoneNumberHelper.stripToPlusAndDigits(message.getToAddress());
        values.put("to_did", normalizedTo);

        String contactDid = PhoneNumberHelper.lastNineDigits(message.getDisplayAddress());
        values.put("contact_did", contactDid);

        values.put("body", message.getBody());
        // timestamp holds the received time and is the key used by the timestamp-based update and
        // delete methods; server_timestamp holds the send time and is used for ordering.
        values.put("timestamp", message.getReceivedTime());
        values.put("message_id", message.getSubject());
        values.put("server_timestamp", message.getSendTime());
    }

    public Cursor getMessagesCursor(MessageCategory type, int maxSize) {
        // A maxSize of zero or less means no limit.
        String limit = (maxSize > 0) ? String.valueOf(maxSize) : null;
        String queryString = "type=" + type.ordinal();

        // ALL selects only the RECORDCALLS and VOICEMAIL categories, not every category.
        if (type == MessageCategory.ALL) {
            queryString = "( type=" + MessageCategory.RECORDCALLS.ordinal() +
                    " OR type=" + MessageCategory.VOICEMAIL.ordinal() + ") ";

        }

        // Rows marked DELETED are always excluded, whatever the category.
        queryString += " AND status <> " + MessageStatus.DELETED.ordinal();

        String orderBy = "server_timestamp DESC";
        Cursor cursor = DatabaseHelper.getInstance().query(
                "message",
                CallStateReporter.MESSAGE_COLUMNS,
                queryString,
                null /* whereArgs */,
                null,
                null,
                orderBy,
                limit);

        if (cursor == null) {
            return null;
        }

        // Returned wrapped in a CommunicationCursor that the caller must close.
        CommunicationCursor communicationCursor = new CommunicationCursor(cursor);
        return communicationCursor;
    }

    public Cursor getMessageCursor(MessageCategory type) {
        // A maxSize of zero means every row is returned.
        return getMessagesCursor(type, 0);
    }

    public Cursor searchContactsCursor(String filter, int limit) {
        String lastNineDigits = PhoneNumberHelper.lastNineDigits(filter);
        // When the lastNineDigits key has fewer than 3 characters, a filter of 1 character or less
        // returns null, and a longer filter is searched exactly as typed.
        if (lastNineDigits.length() < 3) {
            if (filter.length() <=1 ) {
                return null;
            }
            lastNineDigits = filter;
        }

        // The search text and the row limit bind in that order, so CONVERSATION_QUERY must have
        // two placeholders.
        String[] whereArgs = { lastNineDigits, Integer.toString(limit)};

        Cursor cursor = DatabaseHelper.getInstance().rawQuery(
                CallStateReporter.CONVERSATION_QUERY,
                whereArgs);

        if (cursor != null) {
            // The caller owns the returned SmsCursor and must close it.
            return new SmsCursor(cursor);
        }

        return null;
    }

    public int countMissedCalls() {
        String queryString = "SELECT count() " +
                " FROM call" +
                " WHERE type = ? AND new = ? AND blocked = ? AND uid NOT NULL ";
        // Counts calls matching the three values in MISSED_CALL_ARGS that also have a uid.
        return DatabaseHelper.getInstance().queryCount(queryString, MISSED_CALL_ARGS);
    }

    public void saveCall(SimpleCall call, Context context) {
        // An existing call is found by server uid and updated in place; otherwise a new row is
        // inserted and the log trimmed. A uid matching no row gives -1, which takes the insert
        // path.
        int localId = findCallIdByUid(call.getUid());
        if (localId > 0) {
            updateCall(call, localId);
        } else {
            insertCall(call, context);
        }
    }

    public Message2 getDraftMessage(String contactNumber) {
        String contactDid = PhoneNumberHelper.lastNineDigits(contactNumber);
        // Keys of 3 characters or fewer return null: a key of "123" returns null, while "1234" is
        // looked up.
        if (TextUtils.isEmpty(contactDid) || contactDid.length() <= 3) {
            return  null;
        }


        // At most one DRAFT row is read for the contact key, and no ordering is given.
        String whereClause = "contact_did = ? " +
                " AND status = " + MessageStatus.DRAFT.ordinal();

        String []whereArgs = { contactDid };
        String limit = "1";
        Cursor cursor = DatabaseHelper.getInstance().query("message", CallStateReporter.MESSAGE_COLUMNS, whereClause, whereArgs, null, null, null, limit);
        try {
            Message2 message = null;
            if (cursor != null && cursor.moveToFirst()) {
                CommunicationCursor communicationCursor = new CommunicationCursor(cursor);
                message = ContactMapper.buildMessage(communicationCursor);
            }
            return message;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public PhoneContactCursor getPhoneContact(String contactId) {
        VoxoxApp app = VoxoxApp.getInstance();
        ContentResolver contentResolver = app.getContentResolver();
        final String[] projection = {
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone.TYPE
        };

        final String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId;

        Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, null, null);
        // Returns every phone row of the contact wrapped in a PhoneContactCursor, or null; the
        // caller closes it.
        if (cursor != null) {
            return new PhoneContactCursor(cursor);
        }

        return null;
    }

    public boolean isExtension(String phoneNumber) {
        ContactEntry extension = getExtension(phoneNumber);
        // True only when an extension is stored with exactly this id; a null number gives false.
        return extension != null && extension.getId().equals(phoneNumber);
    }

    public PhoneNumber findPhoneNumber(String number, boolean deviceContactsReadable) {
        Cursor contactsCursor = null;
        PhoneNumber phoneNumber = null;

        // The device lookup runs only when the number has a non-empty lastNineDigits key and the
        // caller says contacts are readable.
        if (!TextUtils.isEmpty(PhoneNumberHelper.lastNineDigits(number)) && deviceContactsReadable) {
            final ContentResolver contentResolver = VoxoxApp.getInstance().getContentResolver();
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            try {
                contactsCursor = contentResolver.query(uri, PHONE_PROJECTION, null, null, null);
                if (contactsCursor != null && contactsCursor.moveToFirst()) {
                    phoneNumber = ContactMapper.phoneNumberFromCursor(number, contactsCursor);
                }
            } finally {
                if (contactsCursor != null && !contactsCursor.isClosed()) {
                    contactsCursor.close();
                }
            }
        }

        // An extension match is applied after the device lookup and replaces its result, so an
        // extension wins over a device contact with the same number.
        ContactEntry contactEntry = getExtension(number);
        if (contactEntry != null) {
            phoneNumber = ContactMapper.phoneNumberFromContact(number, contactEntry);
        }

        // fallback.
        if (phoneNumber == null) {
            // When neither source matched, a PhoneNumber is built from the number alone, so null
            // is returned only if that mapper returns null.
            phoneNumber = ContactMapper.phoneNumberFromNumber(number, false);
        }

        return phoneNumber;
    }

    public List<Message2> getConversations(String query) {
        // Produces one row per contact_did among SMS messages that are neither deleted nor drafts,
        // with groups ordered by their newest server_timestamp. A non-empty query also filters on
        // the body text.
        String selection = " WHERE"
                + " ( m.contact_did IS NOT NULL ) "
                + " AND m." + CallStateReporter.NOT_DELETED_CLAUSE
                + " AND m." + CallStateReporter.NOT_DRAFT_CLAUSE
                + " AND m.type = " + MessageCategory.SMS.ordinal() + " ";

        if (!TextUtils.isEmpty (query)) {
            // Quotes are doubled so the search text stays inside the SQL literal.
            selection += "AND m.body LIKE '%" + query.replace("'", "''") + "%'";
        }

        return queryMessages("SELECT m._id, m.server_timestamp, m.body, m.translated, "
                + "m.direction, m.type, "
                + "m.from_did, m.to_did, m.contact_did, "
                + "m.status "
                + " FROM message m "
                + selection
                + " GROUP BY m.contact_did "
                + " ORDER BY MAX(m.server_timestamp) DESC ");
    }

    public List<Message2> getInboundConversations() {
        // Works like getConversations but is limited to inbound SMS that meet the new-status
        // clause, with no text filter.
        String selection = " WHERE"
                + " ( m.contact_did IS NOT NULL ) "
                + " AND m." + CallStateReporter.NEW_STATUS_CLAUSE
                + " AND m.type = " + MessageCategory.SMS.ordinal()
                + " AND m.direction = " + MessageDirection.INBOUND.ordinal();

        return queryMessages("SELECT m._id, m.server_timestamp, m.body, m.translated, "
                + "m.direction, m.type, "
                + "m.from_did, m.to_did, m.contact_did, "
                + "m.status "
                + " FROM message m "
                + selection
                + " GROUP BY m.contact_did "
                + " ORDER BY MAX(m.server_timestamp) DESC ");
    }

    public Collection<PendingMessage> getMessageIdsByStatus(MessageStatus status) {
        ArrayList<PendingMessage> pendingMessages = new ArrayList<PendingMessage>();
        String[] columns = {"message_id", "type"};
        String whereClause = "status = " + status.ordinal();

        Cursor cursor = DatabaseHelper.getInstance().query(
                "message", columns, whereClause, null, null, null, null, null);
        if (cursor != null) {
            int indexRemoteId = cursor.getColumnIndex("message_id");
            int indexType = cursor.getColumnIndex("type");

            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String remoteId = cursor.getString(indexRemoteId);
                MessageCategory type = Message2.categoryFromOrdinal(cursor.getInt(indexType));
                // Rows without a message_id are skipped, and each kept row becomes a
                // PendingMessage with update state NA.
                if (!TextUtils.isEmpty(remoteId)) {
                    pendingMessages.add(new PendingMessage(remoteId, type, PendingMessage.UpdateState.NA));
                }
                cursor.moveToNext();
            }

            cursor.close();
        }
        return pendingMessages;
    }

    public List<Message2> queryMessages(String query) {
        List<Message2> messages = new ArrayList<Message2>();
        // Runs the given SQL as written with no arguments, so its columns must be ones
        // CommunicationCursor can read. Rows that buildMessage rejects are reported and dropped.
        Cursor cursor = DatabaseHelper.getInstance().rawQuery(query, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    CommunicationCursor communicationCursor = new CommunicationCursor(cursor);
                    Message2 message = ContactMapper.buildMessage(communicationCursor);
                    if (message != null) {
                        messages.add(message);
                    } else {
                        MixpanelTracker.getInstance().trackInvalidDeviceData(TAG,
                                "getMessagesQuery() : buildMessage() returns null",
                                "message id = " + communicationCursor.getMessageId() +
                                        " type = " + communicationCursor.getEventType());
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return messages;
    }
}
