/*
 * Holds the column projections and SQL strings used for the message, find-me, rates, call and
 * extensions tables, as package-private constants. Status, direction and type filters are built by
 * concatenating enum ordinals. That means the stored integers must equal those ordinals, and
 * reordering those enums changes what every query matches. Query strings with ? placeholders
 * expect their bind arguments in placeholder order.
 */
package com.belrorix.voxox.internal.database;

import com.belrorix.voxox.internal.datatypes.Message2;

// Column lists and SQL fragments used by the database queries
public final class CallStateReporter {

    /**
     * Full projection for message rows. The trailing numbers give each name's index, which is also
     * its column index in a cursor queried with this array, so inserting a name shifts every later
     * index.
     */
    static final String[] MESSAGE_COLUMNS = {
            "_id",               // 0
            "direction",         // 1
            "type",              // 2
            "status",            // 3
            "from_did",          // 4
            "to_did",            // 5
            "body",              // 6
            "translated",        // 7
            "file_local",        // 8
            "thumbnail_local",   // 9
            "duration",          // 10
            "timestamp",         // 11
            "server_timestamp",  // 12
            "read",              // 13
            "delivered",         // 14
            "is_extension",      // 15
            "dialed_name",       // 16
            "dialed_number",     // 17
            "from_name",         // 18
            "message_id"         // 19
    };

    /**
     * Reduced projection with only identity and ordering fields. Its indices differ from
     * MESSAGE_COLUMNS: timestamp is 2 here but 11 there.
     */
    static final String[] MESSAGE_SUMMARY_COLUMNS = {
            "_id",               // 0
            "type",              // 1
            "timestamp",         // 2
            "server_timestamp",  // 3
            "message_id"         // 4
    };

    /**
     * Matches rows whose status is anything but the DELETED ordinal. The trailing space lets it be
     * joined directly before AND.
     */
    static final String NOT_DELETED_CLAUSE = "status" + " != " + Message2.MessageStatus.DELETED.ordinal() + " ";

    static final String NOT_DRAFT_CLAUSE = "status" + " != " + Message2.MessageStatus.DRAFT.ordinal() + " ";

    /**
     * Takes two bind arguments in order: the contact DID, then the row limit. The inner select
     * takes the newest non-deleted, non-draft SMS rows by server_timestamp, and the outer select
     * re-sorts them ascending. With 100 stored messages and a limit of 20, the result is the
     * latest 20, oldest first.
     */
    static final String CONVERSATION_QUERY =
            "SELECT * "
                    + "FROM ("
                    + "SELECT " + "_id" + ", "
                    + "direction" + ", "
                    + "status" + ", "
                    + "from_did" + ", "
                    + "to_did" + ", "
                    + "body" + ", "
                    + "timestamp" + ", "
                    + "server_timestamp" + ", "
                    + "message_id" + " "
                    + "FROM " + "message" + " "
                    + "WHERE " + "contact_did" + " = ? AND "
                    + NOT_DELETED_CLAUSE + " AND "
                    + NOT_DRAFT_CLAUSE + " AND " +
                    "type" + " = " + Message2.MessageCategory.SMS.ordinal() + " "
                    + "ORDER BY " + "server_timestamp" + " DESC "
                    + "LIMIT ? "
                    + ") "
                    + "ORDER BY " + "server_timestamp" + " ASC";

    /**
     * Takes one bind argument, the contact DID. Unlike the queries around it, this does not
     * exclude deleted or draft rows.
     */
    static final String CONTACT_SMS_WHERE =
            "contact_did" + " = ? AND " +
            "type" + " = " + Message2.MessageCategory.SMS.ordinal();

    /**
     * Takes one bind argument. It excludes deleted rows but, unlike CONVERSATION_QUERY, still
     * counts drafts.
     */
    static final String COUNT_CONTACT_MESSAGES =
            "SELECT count(*) "
                    + " FROM " + "message"
                    + " WHERE "
                    + "contact_did" + " = ? AND "
                    + NOT_DELETED_CLAUSE + " AND "
                    + "type" + " = " + Message2.MessageCategory.SMS.ordinal();

    /**
     * Takes no arguments and spans every contact, counting inbound SMS rows still in the NEW
     * status.
     */
    static final String COUNT_UNREAD_SMS =
            "SELECT count(*) "
                    + " FROM " + "message"
                    + " WHERE "
                    + "direction" + " = " + Message2.MessageDirection.INBOUND.ordinal() + " AND "
                    + "status" + " = " + Message2.MessageStatus.NEW.ordinal() + " AND "
                    + "type" + " = " + Message2.MessageCategory.SMS.ordinal();

    // Find me number TABLE
    static final String[] FIND_ME_COLUMNS = {
            "_id",                // 0
            "offnetNumber",       // 1
            "label",              // 2
            "enable",             // 3
            "priority",           // 4
            "timeout"             // 5
    };

    // Rates TABLE
    static final String[] RATE_COLUMNS = {
            "_id",                             // 0
            "number_normalized_no_exit_code",  // 1
            "destination_number",              // 2
            "rate_type",                       // 3
            "destination",                     // 4
            "country",                         // 5
            "country_code",                    // 6
            "region",                          // 7
            "price",                           // 8
            "discount_minutes",                // 9
            "discount_percent",                // 10
            "forbidden",                       // 11
            "timestamp"                        // 12
    };

    /**
     * Like the other status fragments, ends with a space so it can be joined to further
     * conditions.
     */
    static final String NEW_STATUS_CLAUSE = "status" + " = " + Message2.MessageStatus.NEW.ordinal() + " ";

    // Call TABLE
    static final String[] CALL_COLUMNS = {
            "_id",                  // 0
            "duration",             // 1
            "date",                 // 2
            "new",                  // 3
            "number",               // 4
            "contact_did",          // 5
            "type",                 // 6
            "uid",                  // 7
            "blocked",              // 8
            "is_extension",         // 9
            "dialed_name",          // 10
            "dialed_number",        // 11
            "from_name"             // 12
    };

    // Extensions Table
    static final String[] EXTENSION_COLUMNS = {
            "_id",                   // 0
            "extension",
            "first_name",
            "last_name",
            "email",
            "mobile_number",
            "enabled"
    };
}
