/*
 * Wraps a cursor over SMS rows and gives the text, addresses, timestamps and message id. Direction
 * and status integers are converted through Message2's ordinal converters. Indexes are resolved
 * once at construction. A missing column reads as 0 or an empty string, and a missing direction or
 * status column still passes 0 to its converter. Getters read whichever row the cursor is on.
 */
package com.belrorix.voxox.internal.cursors;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.belrorix.voxox.internal.datatypes.Message2;
import com.belrorix.voxox.internal.datatypes.Message2.MessageDirection;
import com.belrorix.voxox.internal.datatypes.Message2.MessageStatus;

/**
 * Reads SMS rows; a missing column yields a default value.
 */
public class SmsCursor extends CursorWrapper {
    /**
     * Field initializers run after super(cursor), so the wrapped cursor is already in place; -1
     * marks an absent column.
     */
    private final int directionColumn = getColumnIndex("direction");
    private final int statusColumn = getColumnIndex("status");
    private final int fromDidColumn = getColumnIndex("from_did");
    private final int toDidColumn = getColumnIndex("to_did");
    private final int bodyColumn = getColumnIndex("body");
    private final int timestampColumn = getColumnIndex("timestamp");
    private final int serverTimestampColumn = getColumnIndex("server_timestamp");
    private final int messageIdColumn = getColumnIndex("message_id");

    public SmsCursor(Cursor cursor) {
        super(cursor);
    }

    private int readDirection() {
        return directionColumn > -1 ? getInt(directionColumn) : 0;
    }

    private int readStatus() {
        return statusColumn > -1 ? getInt(statusColumn) : 0;
    }

    public String getFromDid() {
        return fromDidColumn > -1 ? getString(fromDidColumn) : "";
    }

    public String getMessageId() {
        return messageIdColumn > -1 ? getString(messageIdColumn) : "";
    }

    public long getServerTimestamp() {
        // Read from its own column, separate from getTimestamp; the two values are not compared or
        // merged here.
        return serverTimestampColumn > -1 ? getLong(serverTimestampColumn) : 0;
    }

    public String getText() {
    	// Alias for getBody; both read the body column.
    	return getBody();
    }

    public String getBody() {
        return bodyColumn > -1 ? getString(bodyColumn) : "";
    }

    public MessageDirection getDirection() {
        return Message2.directionFromOrdinal(readDirection());
    }

    public MessageStatus getStatus() {
        return Message2.statusFromOrdinal(readStatus());
    }

    public long getTimestamp() {
        return timestampColumn > -1 ? getLong(timestampColumn) : 0;
    }

    public String getToDid() {
        return toDidColumn > -1 ? getString(toDidColumn) : "";
    }
}
