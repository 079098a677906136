/*
 * Wraps a cursor over extension rows and gives typed getters for the current row. Each column
 * index is resolved once when the wrapper is built. Any column the result set lacks gives 0, false
 * or an empty string.
 */
package com.belrorix.voxox.internal.cursors;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Reads extension rows; a missing column yields a default value.
 */
public class ExtensionCursor extends CursorWrapper {
    /**
     * Runs after super(cursor), so the lookup sees the wrapped cursor; -1 means the column was not
     * selected.
     */
    private final int idColumn = getColumnIndex("_id");
    private final int extensionColumn = getColumnIndex("extension");
    private final int firstNameColumn = getColumnIndex("first_name");
    private final int lastNameColumn = getColumnIndex("last_name");
    private final int mobileNumberColumn = getColumnIndex("mobile_number");
    private final int emailColumn = getColumnIndex("email");
    private final int enabledColumn = getColumnIndex("enabled");

    public ExtensionCursor(Cursor cursor) {
        super(cursor);
    }

    private int readEnabled() {
        return enabledColumn > -1 ? getInt(enabledColumn) : 0;
    }


    public int getId() {
        return idColumn > -1 ? getInt(idColumn) : 0;
    }

    public String getLastName() {
        return lastNameColumn > -1 ? getString(lastNameColumn) : "";
    }

    public String getMobileNumber() {
        return mobileNumberColumn > -1 ? getString(mobileNumberColumn) : "";
    }

    public String getEmail() {
        return emailColumn > -1 ? getString(emailColumn) : "";
    }

    public String getExtension() {
        return extensionColumn > -1 ? getString(extensionColumn) : "";
    }

    public String getFirstName() {
        return firstNameColumn > -1 ? getString(firstNameColumn) : "";
    }

    public boolean isEnabled() {
        // Any nonzero value is enabled. A missing column reads as 0 and so means disabled, while a
        // stored -1 counts as enabled.
        return readEnabled() != 0;
    }

}
