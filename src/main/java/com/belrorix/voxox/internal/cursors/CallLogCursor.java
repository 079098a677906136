/*
 * Wraps a cursor over call log rows and gives each field a typed getter. Column indexes are looked
 * up once, when the wrapper is built. Each getter then tests its index for -1, so a result set
 * without a column gives 0, false or an empty string and no error. Getters read the current row,
 * so the caller positions the cursor first.
 */
package com.belrorix.voxox.internal.cursors;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Reads call log rows; a missing column yields a default value.
 */
public class CallLogCursor extends CursorWrapper {
    /**
     * Field initializers run after super(cursor) returns, so these lookups see the wrapped
     * cursor's columns. getColumnIndex returns -1 for a column the query did not select.
     */
    private final int numberColumn = getColumnIndex("number");
    private final int typeColumn = getColumnIndex("type");
    private final int idColumn = getColumnIndex("_id");
    private final int dateColumn = getColumnIndex("date");
    private final int durationColumn = getColumnIndex("duration");
    private final int newColumn = getColumnIndex("new");
    private final int uidColumn = getColumnIndex("uid");
    private final int blockedColumn = getColumnIndex("blocked");
    private final int isExtensionColumn = getColumnIndex("is_extension");
    private final int dialedNameColumn = getColumnIndex("dialed_name");
    private final int dialedNumberColumn = getColumnIndex("dialed_number");
    private final int fromNameColumn = getColumnIndex("from_name");

    public CallLogCursor(Cursor cursor) {
        super(cursor);
    }

    private int readBlocked() {
        // isBlocked treats any nonzero stored value as blocked, so 2 or -1 both read as true.
        return blockedColumn > -1 ? getInt(blockedColumn) : 0;
    }

    private int readNew() {
        return newColumn > -1 ? getInt(newColumn) : 0;
    }

    public long getDuration() {
        return durationColumn > -1 ? getLong(durationColumn) : 0;
    }

    public String getFromName() {
        // The empty string covers only a missing column; a present column's value is returned as
        // stored.
        return fromNameColumn > -1 ? getString(fromNameColumn) : "";
    }

    public int getId() {
        return idColumn > -1 ? getInt(idColumn) : 0;
    }

    public int getCallType() {
        return typeColumn > -1 ? getInt(typeColumn) : 0;
    }

    public String getDialedName() {
        return dialedNameColumn > -1 ? getString(dialedNameColumn) : "";
    }

    public String getDialedNumber() {
        return dialedNumberColumn > -1 ? getString(dialedNumberColumn) : "";
    }

    public String getNumber() {
        return numberColumn > -1 ? getString(numberColumn) : "";
    }

    public long getDate() {
        return dateColumn > -1 ? getLong(dateColumn) : 0;
    }

    public String getUid() {
    	return uidColumn > -1 ? getString(uidColumn) : "";
    }

    public boolean isBlocked() {
        return readBlocked() != 0;
    }

    public boolean isExtension() {
        // Unlike isBlocked and isNew, only a value above zero counts here, so a stored -1 reads as
        // false.
        return isExtensionColumn > -1 && getInt(isExtensionColumn) > 0;
    }

    public boolean isNew() {
        return readNew() != 0;
    }
}
