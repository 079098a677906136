/*
 * Immutable CallRecord for a voicemail or a recorded call, adding a message id, a direction, a
 * body and a status typed by Message2's enums. Normal construction goes through the self-typed
 * builder, whose build() defaults null to/from to empty strings. Parcel reading instead uses a
 * protected constructor that lets the superclass read its own fields and then reads the four
 * subclass fields, so it skips build()'s defaults. Enums travel as ordinals.
 */
package com.belrorix.voxox.internal.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import app.util2.AppLog;

/**
 * Holds either a voicemail or a recorded call.
 */
public final class VoicemailOrRecordedCall extends CallRecord implements Parcelable {
    private final Message2.MessageDirection direction;
    private final String body;
    private final String messageId;
    private final Message2.MessageStatus status;

    /**
     * Reached from the builder; no field is checked here, so direction and status may be null.
     */
    protected VoicemailOrRecordedCall(VoicemailOrRecordedCallBaseBuilder<?> builder) {
        super(builder);
        this.messageId = builder.messageId;
        this.direction = builder.direction;
        this.body =builder.body;
        this.status = builder.status;
    }

    public static class VoicemailOrRecordedCallBuilder extends VoicemailOrRecordedCallBaseBuilder<VoicemailOrRecordedCallBuilder> {
        @Override
        protected VoicemailOrRecordedCallBuilder self() {
            return this;
        }

        public VoicemailOrRecordedCallBuilder() {
            super();
        }

    }

    public abstract static class VoicemailOrRecordedCallBaseBuilder<T extends VoicemailOrRecordedCallBaseBuilder<T>> extends CallRecordBuilder<T> {
        private String messageId;
        private Message2.MessageDirection direction;
        private String body;
        private Message2.MessageStatus status;

        protected VoicemailOrRecordedCallBaseBuilder() {
            super();
        }

        public T setMessageId(String messageId) {
            this.messageId = messageId;
            return self();
        }

        public T setDirection(Message2.MessageDirection direction) {
            this.direction = direction;
            return self();
        }

        public T setStatus(Message2.MessageStatus status) {
            this.status = status;
            return self();
        }

        public T setBody(String body) {
            this.body = body;
            return self();
        }

        public VoicemailOrRecordedCall build() {
            if (to == null) {
                super.setTo("");
            }
            if (from == null) {
                super.setFrom("");
            }

            final VoicemailOrRecordedCall voicemailOrRecordedCall = new VoicemailOrRecordedCall(this);
            // Unlike SimpleCall's build(), no id is required: messageId, direction, body and
            // status may all stay null.
            if (voicemailOrRecordedCall.getTo() == null || voicemailOrRecordedCall.getFrom() == null) {
                AppLog.error("VoicemailOrRecordedCall", "build() : " + voicemailOrRecordedCall.getTo() + " : " + voicemailOrRecordedCall.getFrom());
                throw new IllegalStateException();
            } else {
                return voicemailOrRecordedCall;
            }
        }
    }

    public String getBody() {
        return body;
    }

    public Message2.MessageDirection getDirection() {
        return direction;
    }

    public String getMessageId() {
        return messageId;
    }

    public Message2.MessageStatus getStatus() {
        return status;
    }

    @Override
    public boolean isIncoming() {
        // Incoming only when direction is INBOUND; a null or any other direction gives false.
        return direction == Message2.MessageDirection.INBOUND;
    }

    @Override public String toString() {
        return super.toString() + "VoicemailOrRecordedCall { {message ID : " + getMessageId() + "} {direction : " + getDirection() +"} "
           + "{body : " + getBody() +  "} {status : " + getStatus() + "} ";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.messageId);
        // Enums are written as ordinals, so direction and status must be non-null here. The
        // reading side indexes values() with the same number, which relies on both sides sharing
        // the same enum constant order.
        dest.writeInt(this.direction.ordinal());
        dest.writeString(this.body);
        dest.writeInt(this.status.ordinal());
    }

    protected VoicemailOrRecordedCall(Parcel in) {
        // Mirrors writeToParcel: the superclass constructor reads its fields first, then the four
        // subclass fields are read in write order. This path bypasses build(), so to/from are kept
        // as stored.
        super(in);
        this.messageId = in.readString();
        this.direction = Message2.MessageDirection.values()[in.readInt()];
        this.body = in.readString();
        this.status = Message2.MessageStatus.values()[in.readInt()];
    }

    public static final Parcelable.Creator<VoicemailOrRecordedCall> CREATOR
            = new Parcelable.Creator<VoicemailOrRecordedCall>() {
        public VoicemailOrRecordedCall createFromParcel(Parcel source) {
            return new VoicemailOrRecordedCall(source);
        }

        public VoicemailOrRecordedCall[] newArray(int size) {
            return new VoicemailOrRecordedCall[size];
        }
    };
}
