/*
 * Immutable call-log entry that adds a uid and missed, seen, incoming and blocked flags to the
 * CallRecord fields. Instances come only from a builder. SimpleCallBaseBuilder uses a self-typed
 * generic so that setters inherited from CallRecordBuilder keep returning the concrete builder,
 * and its build() fills null to/from with empty strings before requiring a uid. Changes such as
 * withSeen copy every field into a new builder instead of mutating. Parceling appends the subclass
 * fields after the superclass's, and CREATOR reads both back and rebuilds through build().
 */
package com.belrorix.voxox.internal.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import app.util2.AppLog;

public final class SimpleCall extends CallRecord implements Parcelable {
    private final String mUid;
    private final boolean mMissed;
    private final boolean mSeen;
    private final boolean mIncoming;
    private final boolean mBlocked;


    /**
     * Protected so that construction goes through build(); the builder's private fields are
     * readable here because the builder is a nested class.
     */
    protected SimpleCall(SimpleCallBaseBuilder<?> builder) {
        super(builder);
        this.mUid = builder.uid;
        this.mMissed = builder.missed;
        this.mSeen = builder.seen;
        this.mIncoming = builder.incoming;
        this.mBlocked = builder.blocked;
    }

    public static class SimpleCallBuilder extends SimpleCallBaseBuilder<SimpleCallBuilder> {
        @Override
        protected SimpleCallBuilder self() {
            return this;
        }

        public SimpleCallBuilder() {
            super();
        }

        /**
         * Copy constructor that lists each CallRecord and SimpleCall field; a field added to
         * either class must be added here too, or withSeen will drop it.
         */
        protected SimpleCallBuilder(SimpleCall call) {
            super();
            setTo(call.getTo());
            setFrom(call.getFrom());
            setPhoneNumber(call.getPhoneNumber());
            setDatabaseId(call.getId());
            setServerTimestamp(call.getServerTimestamp());
            setLocalTimestamp(call.getLocalTimestamp());
            setDuration(call.getDuration());
            setMessageType(call.getMessageType());
            setExtension(call.isExtension());
            setFromName(call.getFromName());
            setDialedName(call.getDialedName());
            setDialedNumber(call.getDialedNumber());
            setUid(call.getUid());
            setMissed(call.isMissed());
            setSeen(call.isSeen());
            setIncoming(call.isIncoming());
            setBlocked(call.isBlocked());
        }
    }

    /**
     * T is the concrete builder type, and self() returns it so that chained calls such as
     * setUid(...).setSeen(...) keep the subclass type.
     */
    public static abstract class SimpleCallBaseBuilder<T extends SimpleCallBaseBuilder<T>> extends CallRecordBuilder<T> {
        private String uid;
        private boolean seen;
        private boolean incoming;
        private boolean missed;
        private boolean blocked;

        protected SimpleCallBaseBuilder() {
            super();
        }

        public T setUid(String uid) {
            this.uid = uid;
            return self();
        }

        public T setIncoming(boolean incoming) {
            this.incoming = incoming;
            return self();
        }

        public T setMissed(boolean missed) {
            this.missed = missed;
            return self();
        }

        public T setSeen(boolean seen) {
            this.seen = seen;
            return self();
        }

        public T setBlocked(boolean blocked) {
            this.blocked = blocked;
            return self();
        }

        public SimpleCall build() {
            // to and from are CallRecordBuilder fields; null values are replaced by "" so that a
            // call without an address still builds.
            if (to == null) {
                super.setTo("");
            }
            if (from == null) {
                super.setFrom("");
            }

            final SimpleCall simpleCall = new SimpleCall(this);
            // A null uid is not defaulted, so it logs the three values and throws
            // IllegalStateException. This also happens when a parcel carried a null uid.
            if (simpleCall.getTo() == null || simpleCall.getFrom() == null|| simpleCall.getUid() == null) {
                AppLog.error("SimpleCall", "build() : " + simpleCall.getTo() + " : " + simpleCall.getFrom() + " : " + simpleCall.getUid());
                throw new IllegalStateException();
            } else {
                return simpleCall;
            }
        }
    }

    public String getUid() {
        return mUid;
    }

    public String getPeerAddress() {
        // For an incoming call the other party is the caller in from; otherwise it is the dialed
        // to address.
        return isIncoming() ? getFrom() : getTo();
    }

    public boolean isBlocked() {
        return mBlocked;
    }

    @Override
    public boolean isIncoming() {
        return mIncoming;
    }

    @Override
    public boolean isMissed() {
        return mMissed;
    }

    public boolean isSeen() {
        return mSeen;
    }

    public SimpleCall withSeen(boolean seen) {
        // Returns a new instance with every other field copied; this object stays unchanged
        // because all its fields are final.
        return new SimpleCallBuilder(this).setSeen(seen).build();
    }

    // 1 = incoming, 2 = outgoing, 3 = missed
    public int getKind() {
        // Missed only matters for incoming calls. Incoming and missed gives 3, incoming and not
        // missed gives 1, and any outgoing call gives 2 even if its missed flag is set.
        return isIncoming() ? (isMissed() ? 3
                : 1)
                : 2;
    }

    @Override public String toString() {
        return new StringBuilder("SimpleCall {  ").append(super.toString())
               .append("{uid : ").append(getUid()).append("} ")
               .append("{Missed : ").append(isMissed()).append("} ")
               .append("{Seen : ").append(isSeen()).append("} ")
               .append("{Incoming : ").append(isIncoming()).append("} ")
               .append("{Blocked : ").append(isBlocked()).append("}  } ").toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields go first, then the five subclass fields, and CREATOR must read them in
        // this same order.
        super.writeToParcel(dest, flags);
        dest.writeString(this.mUid);
        dest.writeInt(this.mMissed ? 1 : 0);
        dest.writeInt(this.mSeen ? 1 : 0);
        dest.writeInt(this.mIncoming ? 1 : 0);
        dest.writeInt(this.mBlocked ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final static Parcelable.Creator<SimpleCall> CREATOR = new Parcelable.Creator<SimpleCall>() {
        public SimpleCall createFromParcel(Parcel inParcel) {
            // These reads must follow the exact order in which the superclass's writeToParcel
            // writes its fields, ahead of the subclass fields that follow.
            int messageType = inParcel.readInt();
            String to = inParcel.readString();
            String from = inParcel.readString();
            // This flag is true only for exactly 1, while the subclass flags below accept any
            // non-zero value.
            boolean isExtension = inParcel.readInt() == 1;
            String fromName = inParcel.readString();
            String dialedName = inParcel.readString();
            String dialedNumber = inParcel.readString();
            int databaseId = inParcel.readInt();
            long serverTimestamp = inParcel.readLong();
            long localTimestamp = inParcel.readLong();
            long duration = inParcel.readLong();
            PhoneNumber phoneNumber =  inParcel.readParcelable(PhoneNumber.class.getClassLoader());
            String uid = inParcel.readString();
            Boolean missed = inParcel.readInt() != 0;
            Boolean seen = inParcel.readInt() != 0;
            Boolean incoming = inParcel.readInt() != 0;
            Boolean blocked = inParcel.readInt() != 0;

            // Rebuilding through the builder reapplies build()'s rules, so null to/from come back
            // as "" and a null uid throws.
            return new SimpleCallBuilder().setMessageType(messageType)
                    .setTo(to)
                    .setFrom(from)
                    .setDatabaseId(databaseId)
                    .setServerTimestamp(serverTimestamp)
                    .setLocalTimestamp(localTimestamp)
                    .setDuration(duration)
                    .setPhoneNumber(phoneNumber)
                    .setExtension(isExtension)
                    .setFromName(fromName)
                    .setDialedName(dialedName)
                    .setDialedNumber(dialedNumber)
                    .setUid(uid)
                    .setMissed(missed)
                    .setSeen(seen)
                    .setIncoming(incoming)
                    .setBlocked(blocked)
                    .build();
        }

        public SimpleCall[] newArray(int size) {
            return new SimpleCall[size];
        }
    };

}
