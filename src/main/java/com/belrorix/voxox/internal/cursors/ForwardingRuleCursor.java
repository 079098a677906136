/*
 * Wraps a cursor over forwarding rule rows. The constructor resolves the column indexes after
 * wrapping, and each getter falls back to a default when its column is missing.
 */
package com.belrorix.voxox.internal.cursors;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Reads call forwarding rule rows; a missing column yields a default value.
 */
public class ForwardingRuleCursor extends CursorWrapper {
    private final int enabledColumn;
    private final int labelColumn;
    private final int offnetNumberColumn;
    private final int priorityColumn;
    private final int timeoutColumn;

    public ForwardingRuleCursor(Cursor cursor) {
        super(cursor);

        getColumnIndex("_id");
        // The flag column is named "enable", not "enabled".
        this.enabledColumn = getColumnIndex("enable");
        this.labelColumn = getColumnIndex("label");
        this.offnetNumberColumn = getColumnIndex("offnetNumber");
        this.priorityColumn = getColumnIndex("priority");
        this.timeoutColumn = getColumnIndex("timeout");
    }

    public int getTimeout() {
        return this.timeoutColumn > -1 ? getInt(this.timeoutColumn) : 0;
    }

    public boolean isEnabled() {
        // Only values above zero count as enabled, so a missing column and a stored -1 both read
        // as false.
        return this.enabledColumn > -1 && getInt(this.enabledColumn) > 0;
    }

    public String getLabel() {
        return this.labelColumn > -1 ? getString(this.labelColumn) : "";
    }

    public String getOffnetNumber() {
        return this.offnetNumberColumn > -1 ? getString(this.offnetNumberColumn) : "";
    }

    public int getPriority() {
        // Defaults to -1 rather than 0, so a missing priority column reads differently from a
        // stored priority of 0.
        return this.priorityColumn > -1 ? getInt(this.priorityColumn) : -1;
    }
}
