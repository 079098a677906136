/*
 * Builds the call history from two database sources, call log rows and voicemail or recorded-call
 * messages. Each cursor row becomes a SimpleCall or VoicemailOrRecordedCall record, matched to a
 * contact through CallData and kept only if it passes a case-insensitive search text.
 * loadCallsByFilter picks the source for the chosen filter; for ALL it merges both lists newest
 * first and trims the result to the requested count. Other methods change the seen state, marking
 * calls read in the database and queuing a background status update through WorkScheduler, and
 * they drive the calls repository and missed-call notifications. The enum has no fields; shared
 * state lives in the DatabaseManager, SessionManager and CallsRepository singletons.
 */
package com.belrorix.voxox.internal;

import android.content.Context;
import android.provider.CallLog;
import android.text.TextUtils;

import androidx.work.Data;

import com.belrorix.voxox.internal.database.DatabaseManager;
import com.belrorix.voxox.internal.cursors.CallLogCursor;
import com.belrorix.voxox.internal.cursors.CommunicationCursor;
import com.belrorix.voxox.internal.datatypes.CallRecord;
import com.belrorix.voxox.internal.datatypes.Message2;
import com.belrorix.voxox.internal.datatypes.PhoneNumber;
import com.belrorix.voxox.internal.datatypes.SimpleCall;
import com.belrorix.voxox.internal.datatypes.VoicemailOrRecordedCall;
import com.belrorix.voxox.ui.calldetails.CallsHistoryFragment;
import com.belrorix.voxox.ui.calldetails.CallsRepository;
import com.belrorix.voxox.workers.WorkScheduler;

import app.util2.AppLog;
import app.util2.LocaleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Loads the call history and keeps track of which calls have been seen.
 */

public enum CallHistoryManager {
    /**
     * Single enum constant, so every caller uses the same instance and the manager itself holds no
     * state.
     */
    INSTANCE;


    /**
     * Merges two CallRecord lists into a new list. Sorts the new list by timestamp.
     *
     * @param callRecordsOne CallRecord list one.
     * @param callNotesTwo   CallRecord list two.
     * @return New merged and sorted list.
     */
    private List<CallRecord> mergeAndLimit(List<CallRecord> callRecordsOne, List<CallRecord> callNotesTwo,
            final int itemsCount) {
        // Presizes the list to both inputs together, so two lists of 3 and 4 records give a
        // capacity of 7 before sorting.
        final List<CallRecord> combinedCallRecords = new ArrayList<>(callRecordsOne.size() + callNotesTwo.size());
        combinedCallRecords.addAll(callRecordsOne);
        combinedCallRecords.addAll(callNotesTwo);

        // Sort the combined list by server timestamp, newest first.
        Collections.sort(combinedCallRecords, new Comparator<CallRecord>() {
            @Override
            public int compare(CallRecord lhs, CallRecord rhs) {
                // The difference is taken as a long, so its sign carries the order directly.
                long diff = lhs.getServerTimestamp() - rhs.getServerTimestamp();
                // A positive difference means lhs is newer and goes first. For example, timestamps
                // 200 and 100 give a diff of 100 and a result of -1, so 200 sorts before 100.
                return (diff > 0) ? -1 : ((diff < 0) ? 1 : 0);
            }
        });
        // A count of zero or less means no limit. With 7 merged records and a count of 5, only the
        // 5 newest are returned, as a subList view backed by the combined list.
        if (combinedCallRecords.size() > itemsCount && itemsCount > 0) {
            return combinedCallRecords.subList(0, itemsCount);
        }
        return combinedCallRecords;
    }

    /**
     * Reports whether a record's contact matches the search text; the call sites run it after the
     * contact lookup.
     */
    private boolean matchesFilter(PhoneNumber phoneNumber, String filter) {
        // TextUtils.isEmpty is true for both null and "", so a missing filter lets every record
        // through, even one with no contact.
        if (TextUtils.isEmpty(filter)) {
            return true;
        }

        boolean matchesFilter = false;
        // With a non-empty filter, a record whose peer resolved to no PhoneNumber never matches.
        if (phoneNumber != null) {
            final Locale displayLocale = LocaleUtils.getDisplayLocale();
            // The filter and all three fields are lowercased with the same display locale, so the
            // substring test ignores case despite the upperCase variable names.
            final String lowerCaseFilter = filter.toLowerCase(displayLocale);
            final String upperCaseNumber = phoneNumber.getNumber().toLowerCase(displayLocale);
            final String upperCaseName = phoneNumber.getName().toLowerCase(displayLocale);
            final String upperCaseBestNumber = phoneNumber.getBestNumber().toLowerCase(displayLocale);

            // A match in any one field is enough. For example, filter "55" matches a raw number
            // "+15551234" even if the name does not contain it.
            if (upperCaseNumber.contains(lowerCaseFilter) ||
                    upperCaseName.contains(lowerCaseFilter) ||
                    upperCaseBestNumber.contains(lowerCaseFilter)) {

                matchesFilter = true;
            }
        }
        return matchesFilter;
    }


    /**
     * Moves the stored last-sync time forward, then empties the local call table and reopens the
     * database.
     */
    public void updateLastCheck() {
        final int ADDATIONAL_TIME_MS = 1000;
        final VoxoxApp application = VoxoxApp.getInstance();
        long timeStamp = SessionManager.INSTANCE.getLastSyncTime(application);
        // Only a positive stored time is advanced, by 1000 ms; zero or a negative value is left as
        // it is.
        if (timeStamp > 0) {
            SessionManager.INSTANCE.updateLastSync(application, timeStamp + ADDATIONAL_TIME_MS);
        }
        // The clear and reopen happen whether or not the sync time changed.
        DatabaseManager.INSTANCE.clearCalls();
        DatabaseManager.INSTANCE.reopenDatabase();
    }

    /**
     * Passes a count of 0 through to queryCallsLimited.
     */
    public List<CallRecord> queryCalls(String filter, String extraSql) {
        return queryCallsLimited(filter, extraSql, 0);
    }


    /**
     * Reads call log rows through DatabaseManager with the optional extra SQL and count, and
     * returns a new list in cursor order.
     */
    public List<CallRecord> queryCallsLimited(String filter, String extraSql, int itemsCount) {

        final CallLogCursor itemCursor = DatabaseManager.INSTANCE.getCallLogCursor(extraSql, itemsCount);
        final List<CallRecord> callRecords;
        // A null or empty cursor gives a fresh empty list, and no cursor is left open.
        if (itemCursor != null && itemCursor.getCount() > 0) {

            callRecords = new ArrayList<>(itemCursor.getCount());

            try {
                // The device id is read once and used as the local side of each call: it is the to
                // value for incoming and missed calls and the from value for outgoing ones.
                final String sessionDid = SessionManager.INSTANCE.getDeviceId(VoxoxApp.getInstance());

                for (itemCursor.moveToFirst(); !itemCursor.isAfterLast(); itemCursor.moveToNext()) {

                    final int callNumberTypeInt = itemCursor.getCallType();
                    final String callNumber = itemCursor.getNumber();
                    final int id = itemCursor.getId();
                    final String uid = itemCursor.getUid();
                    final long date = itemCursor.getDate();
                    final long duration = itemCursor.getDuration();
                    // The row's new flag is inverted, so a new call is built as unseen.
                    final boolean seen = !itemCursor.isNew();
                    final boolean isBlocked = itemCursor.isBlocked();
                    final boolean isExtension = itemCursor.isExtension();
                    final String fromName = itemCursor.getFromName();
                    final String dialedName = itemCursor.getDialedName();
                    final String dialedNumber = itemCursor.getDialedNumber();

                    String peer = "";
                    String to = "";
                    String from = "";
                    boolean isIncoming = false;
                    boolean isMissed = false;
                    // Any other call type leaves peer, to and from empty. Such a row gets no
                    // contact, so it is kept only when the filter is empty.
                    switch (callNumberTypeInt) {
                        case CallLog.Calls.INCOMING_TYPE: {
                            to = sessionDid;
                            from = callNumber;
                            peer = from;
                            isIncoming = true;
                            break;
                        }
                        case CallLog.Calls.OUTGOING_TYPE: {
                            // For outgoing calls the dialed number, when present, is preferred
                            // over the logged number for the contact lookup, while to still stays
                            // the logged number.
                            if (!TextUtils.isEmpty(dialedNumber)) {
                                peer = dialedNumber;
                            } else {
                                peer = callNumber;
                            }
                            to = callNumber;
                            from = sessionDid;
                            isIncoming = false;
                            break;
                        }
                        case CallLog.Calls.MISSED_TYPE: {
                            to = sessionDid;
                            from = callNumber;
                            peer = from;
                            isIncoming = true;
                            isMissed = true;
                            break;
                        }
                    }
                    PhoneNumber phoneNumber = null;
                    if (!TextUtils.isEmpty(peer)) {
                        phoneNumber = CallData.INSTANCE.findPhoneNumber(peer);
                    }

                    // Rows without a uid and blocked rows are dropped here, so setBlocked always
                    // receives false.
                    if (uid != null && matchesFilter(phoneNumber, filter) && !isBlocked) {
                        final SimpleCall message = new SimpleCall.SimpleCallBuilder().
                                setTo(to).
                                setFrom(from).
                                setFromName(fromName).
                                setDialedName(dialedName).
                                setDialedNumber(dialedNumber).
                                setPhoneNumber(phoneNumber).
                                setDatabaseId(id).
                                setServerTimestamp(date).
                                setDuration(duration).
                                setMessageType(CallRecord.MESSAGE_TYPE_CALL).
                                setExtension(isExtension).
                                setUid(uid).
                                setMissed(isMissed).
                                setSeen(seen).
                                setIncoming(isIncoming).
                                setBlocked(isBlocked).build();

                        callRecords.add(message);
                    }
                }
            } catch (Exception e) {
                //just break query if fail
            } finally {
                // The exception handler stops the loop at the first failing row, so the rows built
                // before it are still returned; finally closes the cursor on both paths.
                itemCursor.close();
            }
        } else {
            callRecords = new ArrayList<>();
        }

        return callRecords;
    }

    /**
     * Returns the missed-call count from the database, not the total of all calls.
     */
    public int getTotalCallCount() {
        return DatabaseManager.INSTANCE.countMissedCalls();
    }

    /**
     * Chooses the data source by filter tab; queryText is applied per record and itemsCount is
     * passed to each source.
     */
    public List<CallRecord> loadCallsByFilter(CallsHistoryFragment.CallsFilter filter, String queryText,
            int itemsCount) {
        final List<CallRecord> callRecords;

        switch (filter) {
            case VOICEMAIL:
                callRecords = loadVoicemailsOrRecordings(Message2.MessageCategory.VOICEMAIL,
                        queryText, itemsCount);
                break;
            case RECORDED_CALLS:
                callRecords = loadVoicemailsOrRecordings(Message2.MessageCategory.RECORDCALLS,
                        queryText, itemsCount);
                break;
            // Each source is fetched with the same count, so up to twice that many records are
            // merged before mergeAndLimit keeps the newest itemsCount.
            case ALL:
                // Get all calls
                final List<CallRecord> calls = queryCallsLimited(queryText, null, itemsCount);
                // Get voicemails and recordings
                final List<CallRecord> voicemailsAndRecordings = loadVoicemailsOrRecordings(Message2.MessageCategory.ALL,
                        queryText, itemsCount);
                //concatenate calls and recs
                callRecords = mergeAndLimit(calls, voicemailsAndRecordings, itemsCount);
                break;
            // Unrecognised filter values return an empty list after logging a warning.
            default:
                callRecords = new ArrayList<>();
                AppLog.warn("CallsHistoryManager", "Unknown HistoryFilter:");
        }
        return callRecords;
    }

    /**
     * Counts only unblocked calls, which matches queryCallsLimited dropping blocked rows.
     */
    public int getCallCount() {
        return DatabaseManager.INSTANCE.countUnblockedCalls();
    }

    /**
     * Passes a fixed SQL condition as extraSql together with an empty filter, so every matching
     * row is kept whatever its contact.
     */
    public List<CallRecord> getNewVoicemails() {
        String extraSql = "type = 3 AND new = 1 ";
        return queryCalls("", extraSql);
    }

    /**
     * Reads messages of one category, or all of them, and turns each row into a
     * VoicemailOrRecordedCall.
     */
    public List<CallRecord> loadVoicemailsOrRecordings(Message2.MessageCategory messageCategory,
            String filter, int itemsCount) {
        final List<CallRecord> history;
        // The cast assumes the messages cursor is a CommunicationCursor; the getters below depend
        // on it.
        final CommunicationCursor cursor = (CommunicationCursor)DatabaseManager.INSTANCE.getMessagesCursor(
                messageCategory, itemsCount);
        // As with call rows, a null or empty cursor gives a fresh empty list.
        if (cursor != null && cursor.getCount() > 0) {
            history = new ArrayList<>(cursor.getCount());
            try {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    final String to = cursor.getToDid();
                    final String from = cursor.getFromDid();
                    final String messageId = cursor.getMessageId();
                    final long timestamp = cursor.getTimestamp();
                    final long duration = cursor.getDuration();
                    final long serverTimestamp = cursor.getServerTimestamp();
                    final Message2.MessageCategory messageType = cursor.getEventType();
                    final Message2.MessageStatus status = cursor.getStatus();
                    final String body = cursor.getText();
                    final Message2.MessageDirection direction = cursor.getDirection();
                    final String fromName = cursor.getFromName();
                    final String dialedName = cursor.getDialedName();
                    final String dialedNumber = cursor.getDialedNumber();
                    final boolean isExtension = cursor.isExtension();

                    // The peer comes straight from the cursor, with no mapping by direction as
                    // there is for call rows.
                    final String peer = cursor.getPeer();
                    PhoneNumber phoneNumber = null;
                    if (!TextUtils.isEmpty(peer)) {
                        final CallData contactHelper = CallData.INSTANCE;
                        phoneNumber = contactHelper.findPhoneNumber(peer);
                    }
                    // Only the search text filters these records; unlike calls, there is no uid or
                    // blocked check.
                    if (matchesFilter(phoneNumber, filter)) {
                        final VoicemailOrRecordedCall call =
                                new VoicemailOrRecordedCall.VoicemailOrRecordedCallBuilder().
                                        setTo(to).
                                        setFrom(from).
                                        setPhoneNumber(phoneNumber).
                                        setServerTimestamp(serverTimestamp).
                                        setDuration(duration).
                                        setMessageType(messageType.ordinal()).
                                        setMessageId(messageId).
                                        setDirection(direction).
                                        setLocalTimestamp(timestamp).
                                        setStatus(status).
                                        setBody(body).
                                        setFromName(fromName).
                                        setDialedName(dialedName).
                                        setDialedNumber(dialedNumber).
                                        setExtension(isExtension).build();
                        history.add(call);
                    }
                }
            } catch (Exception e) {
                //just break fetching procedure if fail
            } finally {
                // A failing row ends the loop and the partial list is returned; the cursor is
                // closed either way.
                cursor.close();
            }
        } else {
            history = new ArrayList<>();
        }

        return history;
    }


    /**
     * Shows missed call notifications when VoIP calling is disabled and
     * refreshes the calls view.
     */
    public void ensureSetup() {
        // Missed-call notifications are shown only when VoIP calling is off; the refresh below
        // runs in both cases.
        if (!SessionManager.INSTANCE.isVoipCallEnabled()) {
            // Add any missed calls to the notification list.
            NotificationsGenerator callNotificationManager = new NotificationsGenerator();
            callNotificationManager.showMissedCallNotification(VoxoxApp.getInstance());
        }
        refreshCallsView();
    }


    /**
     * Asks the shared CallsRepository to reload its records.
     */
    public void refreshCallsView() {
        final CallsRepository repository = CallsRepository.INSTANCE;
        repository.reload();
    }

    /**
     * Clears the records held by the calls repository.
     */
    public void clearCallNotifications() {
        final CallsRepository repository = CallsRepository.INSTANCE;
        repository.clearRecords();
    }


    /**
     * Saves the call through DatabaseManager with the given context.
     */
    public void saveCall(Context context, SimpleCall call) {
        DatabaseManager.INSTANCE.saveCall(call, context);
    }

    /**
     * Marks the call read locally and schedules a background update of its seen state.
     *
     * @param messageId The message ID of the call to mark a seen.
     */
    public void markCallSeenRemotely(final int id, final String messageId, boolean seen) {
        // The local row is marked read by database id whatever the seen value; only the scheduled
        // work receives that value.
        final DatabaseManager databaseManager = DatabaseManager.INSTANCE;
        databaseManager.markCallRead(id);

        Data.Builder inputDataBuilder = new Data.Builder();
        // The scheduled work receives the uid under the key "setUid" and the seen flag under
        // "updateCallSeen", so these keys must stay in step with whatever reads the Data.
        inputDataBuilder.putString("setUid", messageId);
        inputDataBuilder.putBoolean("updateCallSeen", seen);

        Data inputData = inputDataBuilder.build();

        WorkScheduler.INSTANCE.scheduleUpdateCallStatus(inputData);
    }

    /**
     * Marks every unseen call in the list as seen.
     */
    public void markCallsSeen(List<CallRecord> calls) {

        // The application instance is fetched but not used below.
        final VoxoxApp application = VoxoxApp.getInstance();

        int affectedCallsCount = 0;
        for (CallRecord record : calls) {
            // Only records that report isCall are cast to SimpleCall. Voicemails and recordings
            // are skipped, and calls that are already seen trigger no update.
            if (record.isCall()) {
                SimpleCall unreadCall = (SimpleCall) record;
                if (!unreadCall.isSeen()) {
                    SimpleCall seenCall = unreadCall.withSeen(true);
                    markCallSeenRemotely(seenCall.getId(), seenCall.getUid(), seenCall.isSeen());
                    // Only missed calls are counted. For example, three unseen calls with one
                    // missed are all marked, giving a count of 1.
                    if (seenCall.isMissed()) {
                        affectedCallsCount++;
                    }
                }
            }
        }
        // Listeners are notified once, and only if at least one missed call was newly marked; a
        // batch of unseen outgoing calls is marked without a notification.
        if (affectedCallsCount > 0) {
            final DatabaseManager databaseManager = DatabaseManager.INSTANCE;
            databaseManager.notifyMessageListeners();
        }
    }

}
