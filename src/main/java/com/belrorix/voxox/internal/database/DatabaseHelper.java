/*
 * Wraps one SQLite database behind a process-wide helper that callers obtain through getInstance,
 * creates its five tables on first open and hands version changes to DatabaseUpgrader. Reads go
 * straight to the readable database, while insert, delete and update pass through a one-permit
 * semaphore so those writes run one at a time. A static closed flag, set by close or setClosed and
 * cleared in onCreate, makes the guarded methods return -1 or null instead of touching the
 * database. populatePhoneNumbersRates bulk-loads rate rows inside a single transaction using one
 * precompiled statement.
 */
package com.belrorix.voxox.internal.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.datatypes.DestinationRate;

import app.util2.AppLog;
import app.util2.PhoneNumberHelper;

import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Creates and updates the database schema
 */
final class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Lazily created singleton; close sets it back to null so the next getInstance builds a fresh
     * helper.
     */
    private static DatabaseHelper instance;
    /**
     * Static, so it outlives any one helper; close sets it true, and only setClosed(false) or
     * onCreate clear it, since getInstance leaves it as it is.
     */
    private static boolean closed;

    /**
     * One permit with fair ordering, so waiting writers get it in arrival order; only insert,
     * delete and update acquire it.
     */
    private final Semaphore dbLock = new Semaphore(1, true);

    private DatabaseHelper(final Context context) {
        // A higher DATABASE_VERSION than the stored one makes SQLiteOpenHelper call onUpgrade when
        // the database is next opened.
        super(
                context,
                "voxox_db",
                null,
                DatabaseUpgrader.DATABASE_VERSION);
    }

    /**
     * Doubles single quotes in the given string
     *
     * @param value the string to be escaped
     * @return escaped value
     */
    public static String escape(String value) {
        if (value == null) {
            return null;
        }
        // For example O'Brien becomes O''Brien, which can sit inside a single-quoted SQL literal.
        return value.replace("'", "''");
    }

    static DatabaseHelper getInstance() {
        if (instance == null) {
            // Built from the Context that VoxoxApp.getInstance returns.
            instance = new DatabaseHelper(VoxoxApp.getInstance());
        }
        return instance;
    }

    static void setClosed(boolean closed) {
        DatabaseHelper.closed = closed;
    }

    int queryCount(final String sql, final String[] selectionArgs) {
        if (closed) {
            return -1;
        }
        final SQLiteDatabase db = getReadableDatabase();
        // The SQL must yield one value; longForQuery reads the first column of the first row, and
        // the cast to int keeps only the low 32 bits of larger counts.
        return (int) DatabaseUtils.longForQuery(db, sql, selectionArgs);
    }

    long insert(final String tableName, final ContentValues contentValues) {
        if (closed) {
            return -1;
        }
        try {
            // An interrupt is only logged; the method still goes on to the insert.
            dbLock.acquire();
        } catch (InterruptedException e) {
            AppLog.error("Database", "insert() : InterruptedException " + e.getMessage());
        }
        final SQLiteDatabase db = getWritableDatabase();
        // Returns the new row id, or -1 if SQLite reports an error.
        final long row = db.insert(tableName, null, contentValues);
        dbLock.release();
        return row;
    }

    void clearCalls() {
        // Unlike insert, the clear methods take neither the closed check nor dbLock, and a failing
        // DELETE is swallowed, so the caller gets no sign of it.
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.execSQL("DELETE FROM  call");
        } catch (SQLException ignored) {
        }
    }

    @Override
    public void close() {
        // Set before super.close so the guarded methods stop at once; clearing instance lets
        // getInstance create a new helper later.
        closed = true;
        instance = null;
        super.close();
    }

    void clearExtensions() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.execSQL("DELETE FROM  extensions");
        } catch (SQLException ignored) {
        }
    }

    void clearRates() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.execSQL("DELETE FROM  rates");
        } catch (SQLException ignored) {
        }
    }

    int delete(final String tableName, final String whereClause, final String[] whereArgs) {
        if (closed) {
            return -1;
        }
        try {
            dbLock.acquire();
        } catch (InterruptedException e) {
            AppLog.error("Database", "delete() : InterruptedException " + e.getMessage());
        }
        final int count;
        try {
            final SQLiteDatabase db = getWritableDatabase();
            // A null whereClause deletes every row; count is the number of rows removed.
            count = db.delete(tableName, whereClause, whereArgs);
        } finally {
            // Releasing in finally returns the permit even when delete throws.
            dbLock.release();
        }
        return count;
    }

    boolean populatePhoneNumbersRates(final List<DestinationRate> rates) {

        AppLog.info("Database", "populatePhoneNumbersRates() : called");

        // Goes false if any single row fails, while the remaining rows are still inserted and
        // committed.
        boolean success = true;

        final SQLiteDatabase db = getWritableDatabase();

        try {

            // One transaction commits all rows together, which is far cheaper than a commit per
            // insert.
            db.beginTransaction();

            AppLog.info("Database", "populatePhoneNumbersRates() : begin transaction");

            // A null or empty list still commits an empty transaction and returns true.
            if (rates != null && rates.size() > 0) {

                // The statement's OR IGNORE overrides the table's ON CONFLICT REPLACE, so a row
                // matching an existing (destination_number, number_normalized_no_exit_code,
                // rate_type) is skipped and the stored row kept.
                final SQLiteStatement statement = db.compileStatement("INSERT OR IGNORE INTO rates (number_normalized_no_exit_code, destination_number, rate_type, destination, country, country_code, region, price, discount_minutes, discount_percent, forbidden, timestamp) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

                // Taken once, so every row of this batch shares the same timestamp.
                final long timestamp = System.currentTimeMillis();

                AppLog.info("Database", "populatePhoneNumbersRates() : contacts count = " + rates.size());

                for (final DestinationRate rate : rates) {

                    if (rate != null) {

                        final String destination = rate.getDestination();
                        final int rateType = rate.getRateType();
                        final String country = rate.getCountry();
                        final String countryCode = rate.getCountryCode();
                        final String region = rate.getRegion();
                        final String price = rate.getPrice();
                        final String discountMinutes = rate.getDiscountMinutes();
                        final String discountPercent = rate.getDiscountPercent();
                        final boolean forbidden = rate.isForbidden();
                        final String destinationNumber = rate.getDestinationNumber();
                        // A null result is stored as an empty string by the bind below.
                        final String normalized = PhoneNumberHelper.lastNineDigits(destinationNumber);

                        try {
                            // The statement is reused for each rate, each bind overwriting the
                            // previous row's value; Android's bindString throws on null, so a rate
                            // with a null text field lands in the catch and sets success to false.
                            statement.bindString(1, normalized != null ? normalized : "");
                            statement.bindString(2, destinationNumber != null ? destinationNumber : "");
                            statement.bindLong(3, rateType);
                            statement.bindString(4, destination);
                            statement.bindString(5, country);
                            statement.bindString(6, countryCode);
                            statement.bindString(7, region);
                            statement.bindString(8, price);
                            statement.bindString(9, discountMinutes);
                            statement.bindString(10, discountPercent);
                            // Stored as 1 or 0 in the INTEGER column.
                            statement.bindLong(11, forbidden ? 1 : 0);
                            statement.bindLong(12, timestamp);
                            statement.executeInsert();
                        } catch (Exception e) {
                            AppLog.errorWithException("Database", "populatePhoneNumbersRates() : exception occurred ", e);
                            e.printStackTrace();
                            success = false;
                        }
                    }
                }

                statement.close();
            }

            AppLog.info("Database", "populatePhoneNumbersRates() : set transaction successful");
            // Marked successful even when some rows failed, so a partial batch is still committed;
            // an exception escaping the loop skips this and the transaction rolls back.
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
            AppLog.info("Database", "populatePhoneNumbersRates() : end transaction");
        }

        AppLog.info("Database", "populatePhoneNumbersRates() : done!");

        return success;
    }

    Cursor query(final String table, final String[] columns, final String selection,
                 final String[] selectionArgs, final String groupBy, final String having,
                 final String orderBy, final String limit) {
        if (closed) {
            return null;
        }
        final SQLiteDatabase db = getReadableDatabase();
        // The caller owns the returned Cursor and must close it; null comes back while closed is
        // set.
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    Cursor rawQuery(final String sql, final String[] selectionArgs) {
        if (closed) {
            return null;
        }
        final SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(sql, selectionArgs);
    }

    /**
     * Called if database doesn't exist
     *
     * @param db SQLiteDatabase
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Runs only when the database file does not yet exist; clearing the flag lets the newly
        // created database be used.
        closed = false;
        db.execSQL("CREATE TABLE IF NOT EXISTS message (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, direction INTEGER DEFAULT 1, type INTEGER, from_did TEXT NULL, to_did TEXT NULL, contact_did TEXT NULL, is_extension INTEGER DEFAULT 0, dialed_name TEXT NULL, dialed_number TEXT NULL, from_name TEXT NULL, status INTEGER, read INTEGER, delivered INTEGER, body TEXT NULL, translated TEXT NULL, duration INTEGER, timestamp INTEGER, server_timestamp INTEGER, inbound_lang TEXT NULL, outbound_lang TEXT NULL, file_local TEXT NULL, thumbnail_local TEXT NULL, message_id TEXT NULL  )");
        db.execSQL("CREATE TABLE IF NOT EXISTS find_me_number (_id INTEGER PRIMARY KEY AUTOINCREMENT, enable TEXT NULL, offnetNumber TEXT NULL, label TEXT NULL, priority INTEGER DEFAULT 0, timeout INTEGER DEFAULT 10);");
        // With ON CONFLICT REPLACE, a plain insert through insert() for an existing key deletes
        // the old row and adds the new one with a fresh _id.
        db.execSQL("CREATE TABLE IF NOT EXISTS rates (_id INTEGER PRIMARY KEY AUTOINCREMENT, number_normalized_no_exit_code TEXT NULL, destination_number TEXT NULL, rate_type INTEGER DEFAULT 0, destination TEXT NULL, country TEXT NULL, country_code TEXT NULL, region TEXT NULL, price TEXT NULL, discount_minutes TEXT NULL, discount_percent TEXT NULL, forbidden INTEGER DEFAULT 0, timestamp INTEGER DEFAULT 0,  UNIQUE (destination_number,number_normalized_no_exit_code,rate_type) ON CONFLICT REPLACE);");
        db.execSQL("CREATE TABLE IF NOT EXISTS call (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, duration INTEGER DEFAULT 0, new INTEGER DEFAULT 0, number TEXT NULL, contact_did TEXT NULL, type INTEGER, uid TEXT NULL, blocked INTEGER DEFAULT 0, is_extension INTEGER DEFAULT 0, dialed_name TEXT NULL, dialed_number TEXT NULL, from_name TEXT NULL  );");
        // One row per extension; inserting an existing extension replaces its row.
        db.execSQL("CREATE TABLE IF NOT EXISTS extensions (_id INTEGER PRIMARY KEY AUTOINCREMENT, extension TEXT NULL, first_name TEXT NULL, last_name TEXT NULL, email TEXT NULL, mobile_number TEXT NULL, enabled INTEGER DEFAULT 0, company_user_id TEXT NULL, company_id TEXT NULL, company_user_did TEXT NULL, status_id TEXT NULL, login TEXT NULL, partner_id TEXT NULL, status_name TEXT NULL, status_code TEXT NULL,  UNIQUE (extension) ON CONFLICT REPLACE);");
    }

    /**
     * Called if database version has been upgraded
     *
     * @param db         SQLiteDatabase
     * @param oldVersion previous version of SQLite database
     * @param newVersion latest SQLite database version
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // All schema migration for version changes is left to DatabaseUpgrader.
        new DatabaseUpgrader().upgrade(db, oldVersion, newVersion);
    }

    int update(final String tableName, final ContentValues values, final String where, final String[] whereArgs) {
        if (closed) {
            return -1;
        }
        try {
            // As in delete, an interrupt is logged and the update still runs.
            dbLock.acquire();
        } catch (InterruptedException e) {
            AppLog.error("Database", "update() : InterruptedException " + e.getMessage());
        }
        final int count;
        try {
            final SQLiteDatabase db = getWritableDatabase();
            // Returns the number of rows changed; a null where updates every row.
            count = db.update(tableName, values, where, whereArgs);
        } finally {
            dbLock.release();
        }
        return count;
    }
}
