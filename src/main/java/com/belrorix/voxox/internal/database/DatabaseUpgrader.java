/*
 * Migrates the SQLite schema step by step from a stored version to the latest one; each version
 * number is the ordinal of a SchemaVersion constant. upgrade runs every step whose version is
 * above oldVersion, creating tables or adding columns, and records whether call or message data
 * must be refetched. After all schema steps, each requested reset runs once: its table is emptied,
 * a session value is zeroed and a history download is scheduled.
 */
package com.belrorix.voxox.internal.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.belrorix.voxox.internal.CallData;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.workers.WorkScheduler;

public class DatabaseUpgrader {

    // The most recently performed upgrade
    public static final int DATABASE_VERSION = SchemaVersion.HOTFIX_FOR_3_0_2.ordinal();

    /**
     * Makes adding a column idempotent, so a step that finds the column already present issues no
     * ALTER TABLE that would fail on a duplicate name.
     */
    private void addColumnIfMissing(final SQLiteDatabase db, final String tableName,
                                    final String columnName, final String type) {
        if (!columnExists(db, tableName, columnName)) {
            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + type + ";");
        }
    }

    /**
     * Probes by selecting the column. An SQLiteException, such as for an unknown column, leaves
     * the result false. A returned cursor reports whether the name is among its columns, and a
     * null cursor is taken as present.
     */
    private boolean columnExists(final SQLiteDatabase db, final String tableName, final String columnName) {
        boolean exists = false;
        final String sql = "SELECT " + columnName + " FROM " + tableName;
        try {
            final Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                exists = cursor.getColumnIndex(columnName) >= 0;
                cursor.close();
            } else {
                exists = true;
            }
        } catch (SQLiteException ignored) {
        }
        return exists;
    }

    /**
     * Steps run oldest first and are cumulative, so starting from NEW_EXTENSIONS_TABLE (5) only
     * the last three run. The HOTFIX_FOR_3_0_2 step sets both flags for any oldVersion below 8, so
     * every upgrade from an older version wipes and refetches both calls and messages.
     */
    public void upgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

        boolean resetCalls = false;
        boolean resetMessages = false;

        if (oldVersion < SchemaVersion.NEW_PHONE_NUMBER_RATES_TABLE.ordinal()) {
            db.execSQL("CREATE TABLE IF NOT EXISTS rates (_id INTEGER PRIMARY KEY AUTOINCREMENT, number_normalized_no_exit_code TEXT NULL, destination_number TEXT NULL, rate_type INTEGER DEFAULT 0, destination TEXT NULL, country TEXT NULL, country_code TEXT NULL, region TEXT NULL, price TEXT NULL, discount_minutes TEXT NULL, discount_percent TEXT NULL, forbidden INTEGER DEFAULT 0, timestamp INTEGER DEFAULT 0,  UNIQUE (destination_number,number_normalized_no_exit_code,rate_type) ON CONFLICT REPLACE);");
            CallData.INSTANCE.requestPhoneRatesFromServer(VoxoxApp.getInstance());
        }

        // Replace the old recent call table; the call history is synced again afterwards
        if (oldVersion < SchemaVersion.MOVE_CALL_TABLE_FROM_CSIPSIMPLE.ordinal()) {
            db.execSQL("DROP TABLE recent_call");
            db.execSQL("CREATE TABLE IF NOT EXISTS call (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, duration INTEGER DEFAULT 0, new INTEGER DEFAULT 0, number TEXT NULL, contact_did TEXT NULL, type INTEGER, uid TEXT NULL, blocked INTEGER DEFAULT 0, is_extension INTEGER DEFAULT 0, dialed_name TEXT NULL, dialed_number TEXT NULL, from_name TEXT NULL  );");
            resetCalls = true;
        }

        // Add table for extensions
        if (oldVersion < SchemaVersion.NEW_EXTENSIONS_TABLE.ordinal()) {
            db.execSQL("CREATE TABLE IF NOT EXISTS extensions (_id INTEGER PRIMARY KEY AUTOINCREMENT, extension TEXT NULL, first_name TEXT NULL, last_name TEXT NULL, email TEXT NULL, mobile_number TEXT NULL, enabled INTEGER DEFAULT 0, company_user_id TEXT NULL, company_id TEXT NULL, company_user_did TEXT NULL, status_id TEXT NULL, login TEXT NULL, partner_id TEXT NULL, status_name TEXT NULL, status_code TEXT NULL,  UNIQUE (extension) ON CONFLICT REPLACE);");
        }

        // Expand Calls and Messages tables to support extension dialing
        if (oldVersion < SchemaVersion.EXPAND_TABLES_FOR_EXTENSION_DIALING.ordinal()) {
            addColumnIfMissing(db, "call", "dialed_name", "TEXT NULL");
            addColumnIfMissing(db, "call", "dialed_number", "TEXT NULL");
            addColumnIfMissing(db, "call", "from_name", "TEXT NULL");
            addColumnIfMissing(db, "message", "is_extension", "INTEGER DEFAULT 0");
            addColumnIfMissing(db, "message", "dialed_name", "TEXT NULL");
            addColumnIfMissing(db, "message", "dialed_number", "TEXT NULL");
            addColumnIfMissing(db, "message", "from_name", "TEXT NULL");
            resetCalls = true;
            resetMessages = true;
        }

        if (oldVersion < SchemaVersion.HOTFIX_FOR_3_0_1.ordinal()) {
            addColumnIfMissing(db, "call", "is_extension", "INTEGER DEFAULT 0");
            resetCalls = true;
            resetMessages = true;
        }

        if (oldVersion < SchemaVersion.HOTFIX_FOR_3_0_2.ordinal()) {
            resetCalls = true;
            resetMessages = true;
        }

        // Runs after all steps so the call table exists, and clears it only once even when several
        // steps asked for it. The stored last-sync time is reset to 0 before the call history
        // download is scheduled.
        if (resetCalls) {
            db.execSQL("DELETE FROM  call");
            SessionManager.INSTANCE.updateLastSync(VoxoxApp.getInstance(), 0L);
            WorkScheduler.INSTANCE.scheduleGetCallHistory();
        }

        if (resetMessages) {
            db.execSQL("DELETE FROM  message");
            SessionManager.INSTANCE.setLastRecharge(VoxoxApp.getInstance(), 0L);
            WorkScheduler.INSTANCE.scheduleGetMessageHistory();
        }
    }

    /**
     * Declaration order defines the version numbers, with PLACE_HOLDER as 0 and HOTFIX_FOR_3_0_2
     * as 8. New versions must only be appended, because reordering would change what stored
     * versions mean.
     */
    private enum SchemaVersion {
        PLACE_HOLDER,
        INITIAL_RELEASE,
        PHONE_NUMBER_NORMALIZED_NO_EXIT_CODE_LENGTH_UPDATE,
        NEW_PHONE_NUMBER_RATES_TABLE,
        MOVE_CALL_TABLE_FROM_CSIPSIMPLE,
        NEW_EXTENSIONS_TABLE,
        EXPAND_TABLES_FOR_EXTENSION_DIALING,
        HOTFIX_FOR_3_0_1,
        HOTFIX_FOR_3_0_2
    }
}
