/*
 * Wraps a cursor over communication rows and turns raw columns into typed values. The integer
 * type, direction and status columns go through Message2's ordinal converters. The resulting
 * category drives the SMS, voicemail and recording predicates and the choice of peer number. Each
 * index is resolved once at construction. A missing column reads as 0 or an empty string, and that
 * 0 is still handed to the converters.
 */
package com.belrorix.voxox.internal.cursors;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.text.TextUtils;

import com.belrorix.voxox.internal.datatypes.Message2;
import com.belrorix.voxox.internal.datatypes.Message2.MessageCategory;
import com.belrorix.voxox.internal.datatypes.Message2.MessageDirection;
import com.belrorix.voxox.internal.datatypes.Message2.MessageStatus;

/**
 * Reads communication rows; a missing column yields a default value.
 */
public final class CommunicationCursor extends CursorWrapper {
    /**
     * Resolved after the superclass constructor has wrapped the cursor; -1 marks a column this
     * result set lacks.
     */
    private final int typeColumn = getColumnIndex("type");
    private final int bodyColumn = getColumnIndex("body");
    private final int directionColumn = getColumnIndex("direction");
    private final int statusColumn = getColumnIndex("status");
    private final int messageIdColumn = getColumnIndex("message_id");
    private final int timestampColumn = getColumnIndex("timestamp");
    private final int serverTimestampColumn = getColumnIndex("server_timestamp");
    private final int fromDidColumn = getColumnIndex("from_did");
    private final int toDidColumn = getColumnIndex("to_did");
    private final int fileLocalColumn = getColumnIndex("file_local");
    private final int durationColumn = getColumnIndex("duration");
    private final int isExtensionColumn = getColumnIndex("is_extension");
    private final int dialedNameColumn = getColumnIndex("dialed_name");
    private final int dialedNumberColumn = getColumnIndex("dialed_number");
    private final int fromNameColumn = getColumnIndex("from_name");

    public CommunicationCursor(Cursor cursor) {
        super(cursor);

        getColumnIndex("_id");
    }

    private int readDirection() {
        return directionColumn > -1 ? getInt(directionColumn) : 0;
    }

    private int readStatus() {
        return statusColumn > -1 ? getInt(statusColumn) : 0;
    }

    private int readType() {
        return typeColumn > -1 ? getInt(typeColumn) : 0;
    }

    public boolean isVoicemailOrRecording() {
        // getEventType reads and converts the type column again on each call, so this can read the
        // same row value twice.
        return MessageCategory.VOICEMAIL == getEventType()|| MessageCategory.RECORDCALLS == getEventType();
    }

    public boolean isVoicemail() {
        return getEventType() == MessageCategory.VOICEMAIL;
    }

    public MessageDirection getDirection() {
        // A missing direction column passes 0 to the converter, so the caller gets whatever
        // direction Message2 maps ordinal 0 to.
        return Message2.directionFromOrdinal(readDirection());
    }

    public int getDuration() {
        return durationColumn > -1 ? getInt(durationColumn) : 0;
    }

    public String getText() {
    	// Alias for getBody; both read the same body column.
    	return getBody();
    }

    public String getBody() {
        // The empty default covers only a missing column; a present column's own value is returned
        // unchanged.
        return bodyColumn > -1 ? getString(bodyColumn) : "";
    }

    public String getDialedName() {
        return dialedNameColumn > -1 ? getString(dialedNameColumn) : "";
    }

    public String getDialedNumber() {
        return dialedNumberColumn > -1 ? getString(dialedNumberColumn) : "";
    }

    public String getFileLocal() {
        return fileLocalColumn > -1 ? getString(fileLocalColumn) : "";
    }

    public String getFromDid() {
        return fromDidColumn > -1 ? getString(fromDidColumn) : "";
    }

    public String getFromName() {
        return fromNameColumn > -1 ? getString(fromNameColumn) : "";
    }

    public String getMessageId() {
        return messageIdColumn > -1 ? getString(messageIdColumn) : "";
    }

    /**
     * Picks the other party's number from category and direction. A voicemail always gives
     * from_did. A recording gives from_did when isFromExtension holds; otherwise it gives
     * dialed_number, or to_did if that is empty. Any other category gives from_did when
     * isFromExtension holds, else to_did.
     */
    public String getPeer() {
        String peer;

        if (isVoicemail()) {
            peer = getFromDid();
        } else if (isRecording()) {
            if (isFromExtension()) {
                peer = getFromDid();
            } else {
                peer = getDialedNumber();
                // TextUtils.isEmpty is true for both null and "", so a null dialed number also
                // falls back to to_did.
                if (TextUtils.isEmpty(peer)) {
                    peer = getToDid();
                }
            }
        } else if (isFromExtension()) {
            peer = getFromDid();
        } else {
            peer = getToDid();
        }

        return peer;
    }

    public long getServerTimestamp() {
    	return serverTimestampColumn > -1 ? getLong(serverTimestampColumn) : 0;
    }

    public MessageStatus getStatus() {
        // As with direction, a missing status column sends 0 through statusFromOrdinal.
        return Message2.statusFromOrdinal(readStatus());
    }

    public long getTimestamp() {
        return timestampColumn > -1 ? getLong(timestampColumn) : 0;
    }

    public String getToDid() {
        return toDidColumn > -1 ? getString(toDidColumn) : "";
    }

    public MessageCategory getEventType() {
        return  Message2.categoryFromOrdinal(readType());
    }

    public boolean isExtension() {
        return isExtensionColumn > -1 && getInt(isExtensionColumn) > 0;
    }

    public boolean isFromExtension() {
        // Decides on the raw direction integer, not on the MessageDirection that getDirection
        // returns.
        return Message2.isInboundOrdinal(readDirection());
    }

    public boolean isRecording() {
        return getEventType() == MessageCategory.RECORDCALLS;
    }

    public boolean isSms() {
        return getEventType() == MessageCategory.SMS;
    }
}
