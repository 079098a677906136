/*
 * Models one call-log entry (a voice call, a voicemail or a recorded call) as a set of final
 * fields filled by a self-typed builder, and it can be written to and rebuilt from an Android
 * Parcel. The integer message type decides the kind: isCall, isVoicemail and isRecordedCall test
 * it, and getCallType, getIconResId, getSubtitle and the private resolveName branch on those
 * tests. Direction comes from isIncoming and isMissed, which return false in this class, so every
 * call here counts as outgoing unless a subclass overrides them. Display text is assembled from
 * the stored names, the PhoneNumber and localized app strings.
 */
package com.belrorix.voxox.internal.datatypes;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.util2.AppUtils;
import com.digi.omni.R;
import com.belrorix.voxox.internal.VoxoxApp;

/**
 * This class contains a combined representation of a voice call and a voicemail or recorded call.
 * Both the voice call and voicemail/recorded call contain some of the same information but also
 * have different information.
 */
public class CallRecord implements Parcelable {
    /**
     * Has the same value that isCall compares against, but isCall uses a literal, while
     * isVoicemail and isRecordedCall compare against MessageCategory ordinals, so the type codes
     * depend on that enum's declaration order.
     */
    public static final int MESSAGE_TYPE_CALL = 2;

    private final String mTo;
    private final String mFrom;
    private final long mServerTimestamp;
    private final long mLocalTimestamp;
    private final long mDuration;
    private final int mMessageType;
    private final int mDatabaseId;
    /**
     * toString labels this as the remote phone number; it may be null, and getDisplayName and
     * getSubtitle both check for that.
     */
    private final PhoneNumber mPhoneNumber;
    private final boolean mExtension;
    private final String mFromName;
    private final String mDialedNumber;
    private final String mDialedName;

    public enum CallRecordType {
        UNKNOWN,    // Unknown Type
        CALL,       // Normal voice Call
        VOICEMAIL,  // Voicemail Type
        RECORDEDCALL     // Recorded Call Type
    }

    /**
     * Copies every builder field once. Fields the builder never set keep Java defaults (null, 0 or
     * false).
     */
    protected CallRecord(CallRecordBuilder<?> builder) {
        this.mTo = builder.to;
        this.mFrom = builder.from;
        this.mPhoneNumber = builder.phoneNumber;
        this.mDatabaseId = builder.databaseId;
        this.mServerTimestamp = builder.serverTimestamp;
        this.mLocalTimestamp = builder.localTimestamp;
        this.mDuration = builder.duration;
        this.mMessageType = builder.messageType;
        this.mExtension = builder.extension;
        this.mFromName = builder.fromName;
        this.mDialedName = builder.dialedName;
        this.mDialedNumber = builder.dialedNumber;
    }

    /**
     * Each setter returns self(), typed as the concrete subclass T, so a chain such as
     * setTo(..).setDuration(..) keeps the subclass type and can still reach that subclass's own
     * setters and build method.
     */
    public static abstract class CallRecordBuilder<T extends CallRecordBuilder<T>> {
        protected String to;
        protected String from;
        private long serverTimestamp;
        private long localTimestamp;
        private long duration;
        private int messageType;
        private int databaseId;
        private PhoneNumber phoneNumber;
        protected String fromName;
        protected String dialedNumber;
        protected String dialedName;
        protected boolean extension;

        protected CallRecordBuilder() {}

        public T setTo(String to) {
            this.to = to;
            return self();
        }
        public T setFrom(String from) {
            this.from = from;
            return self();
        }
        public T setServerTimestamp(long serverTimestamp) {
            this.serverTimestamp = serverTimestamp;
            return self();
        }
        public T setLocalTimestamp(long localTimestamp) {
            this.localTimestamp = localTimestamp;
            return self();
        }
        public T setDuration(long duration) {
            this.duration = duration;
            return self();
        }
        public T setMessageType(int messageType) {
            this.messageType = messageType;
            return self();
        }
        public T setDatabaseId(int databaseId) {
            this.databaseId = databaseId;
            return self();
        }
        public T setPhoneNumber(PhoneNumber phoneNumber) {
            this.phoneNumber = phoneNumber;
            return self();
        }
        public T setExtension(boolean extension) {
            this.extension = extension;
            return self();
        }
        public T setDialedName(String dialedName) {
            this.dialedName = dialedName;
            return self();
        }
        public T setDialedNumber(String dialedNumber) {
            this.dialedNumber = dialedNumber;
            return self();
        }
        public T setFromName(String fromName) {
            this.fromName = fromName;
            return self();
        }

        protected abstract T self();
    }

    /**
     * Only VOICEMAIL and RECORDEDCALL have a category mapping; CALL and UNKNOWN both fall through
     * to UNKNOWN. A null argument throws NullPointerException when the switch runs.
     */
    public static Message2.MessageCategory toCallLogType(CallRecordType callRecordType) {
        Message2.MessageCategory result = Message2.MessageCategory.UNKNOWN;
        switch (callRecordType) {
            case VOICEMAIL:
                result = Message2.MessageCategory.VOICEMAIL;
                break;
            case RECORDEDCALL:
                result = Message2.MessageCategory.RECORDCALLS;
                break;
        }

        return result;
    }

    /**
     * Picks the caller's name for missed or incoming calls, voicemails and incoming recordings,
     * and the dialed name otherwise. With this class's isIncoming and isMissed both false, a call
     * or a recorded call resolves to getDialedName. The result can be null if the chosen name was
     * never set.
     */
    private String resolveName() {
        if (isCall()) {
            if (isMissed() || isIncoming())
                return getFromName();
            else
                return getDialedName();
        } else if (isVoicemail()) {
            return getFromName();
        } else if (isRecordedCall()) {
            if (isIncoming())
                return getFromName();
            else
                return getDialedName();
        } else {
            return "";
        }
    }

    /**
     * Returns false in this class, which makes isOutgoing true and sends resolveName and
     * getSubtitle down their outgoing branches; a subclass must override it to report incoming
     * calls.
     */
    public boolean isIncoming() {
        return false;
    }

    public boolean isMissed() {
        return false;
    }

    /**
     * Defined as the negation of isIncoming, so a missed call that is not also reported as
     * incoming counts as outgoing here.
     */
    public boolean isOutgoing() {
        return !isIncoming();
    }

    public boolean isRecordedCall() {
        return Message2.MessageCategory.RECORDCALLS.ordinal() == getMessageType();
    }

    public boolean isVoicemail() {
        return Message2.MessageCategory.VOICEMAIL.ordinal() == getMessageType();
    }

    /**
     * The tests run in the order call, voicemail, recorded call, and the first match wins; a type
     * matching none of them gives UNKNOWN.
     */
    public CallRecordType getCallType() {
        if (isCall()) {
            return CallRecordType.CALL;
        }
        if (isVoicemail()) {
            return CallRecordType.VOICEMAIL;
        }
        if (isRecordedCall()) {
            return CallRecordType.RECORDEDCALL;
        }

        return CallRecordType.UNKNOWN;
    }

    public int getId() {
        return mDatabaseId;
    }

    public String getDialedName() {
        return mDialedName;
    }

    public String getDialedNumber() {
        return mDialedNumber;
    }

    /**
     * An extension uses resolveName. Otherwise a missing number gives the localized unknown text,
     * a matching number gives its display form, and any other number gives its best number.
     */
    public String getDisplayName() {
        String result = "";
        PhoneNumber p = getPhoneNumber();
        if (isExtension()) {
            result = resolveName();
        } else if (p == null) {
            result = VoxoxApp.getInstance().getString(R.string.info_unknown);
        } else if (p.isNumberMatching()) {
            result = p.getDisplayNumber();
        } else {
            result = p.getBestNumber();
        }

        // Falls back to the best number when the chosen text is empty or null. With no phone
        // number the result stays as it was, so an extension with no number and no name can return
        // null or an empty string.
        if (TextUtils.isEmpty(result)) {
            if (p != null) {
                result = p.getBestNumber();
            }
        }
        return result;
    }

    public long getDuration() {
        return mDuration;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getFromName() {
        return mFromName;
    }

    /**
     * Zero means no icon. Calls get an icon only when outgoing, which in this class is every call.
     */
    public int getIconResId() {
        if (isCall()) {
            if (isOutgoing()) {
                return R.drawable.list_item_outgoing_call;
            }
            return 0;
        }
        if (isVoicemail()) {
            return R.drawable.list_item_voicemail;
        }
        if (isRecordedCall()) {
            return R.drawable.list_item_recorded_call;
        }
        return 0;
    }

    public long getLocalTimestamp() {
        return mLocalTimestamp;
    }

    public PhoneNumber getPhoneNumber() {
        return mPhoneNumber;
    }

    public long getServerTimestamp() {
        return mServerTimestamp;
    }

    public String getTo() {
        return mTo;
    }

    @Override public String toString() {
        final StringBuilder sb = new StringBuilder();
        // The whole text is built by string concatenation and appended in one call; the
        // StringBuilder only wraps that single string.
        sb.append("CallRecord { {to : " + getTo() + "} {from : " + getFrom() + "} "
                        + "{isExtension : " + isExtension() + "} {fromName : " + getFromName()
                        + "} {dialedName : " + getDialedName() + "} {dialedNumber : "+getDialedNumber()+"} "
                        + "{remote Phone Number : " + getPhoneNumber()+"} {DB id : "
                        + getId() + "} {server timestamp : " + getServerTimestamp()
                        + "} {local timestamp : " + getLocalTimestamp() + "} {Duration : "
                        + getDuration() + "} {message type : " + getMessageType()
               + "}  } ");
        return sb.toString();
    }

    public int getMessageType() {
        return mMessageType;
    }

    /**
     * Builds "type - label or number - duration", and skips any empty part. For example, an
     * incoming call whose number has the label "Mobile" gives the incoming text, then " - Mobile",
     * then " - " and the formatted duration.
     */
    public String getSubtitle(Context context) {
        int resourceId = 0;
        String subtitle = "";
        boolean isDisplayDuration = true;
        if (isCall()) {
            if (isMissed()) {
                resourceId = R.string.info_call_type_missed;
                // Missed calls show no duration, even when a nonzero duration is stored.
                isDisplayDuration =  false;
            } else if (isIncoming()) {
                resourceId = R.string.info_call_type_incoming;
            } else {
                resourceId = R.string.info_call_type_outgoing;
            }
        } else if (isVoicemail()) {
            resourceId = R.string.info_call_type_voicemail;
        } else if (isRecordedCall()) {
            resourceId = R.string.info_call_type_recording;
        }

        // An unknown type leaves resourceId at 0, so the subtitle starts empty and the first part
        // added after it still gets a " - " prefix.
        if (resourceId > 0) {
            subtitle = context.getResources().getString(resourceId);
        }

        PhoneNumber remotePhoneNumber = getPhoneNumber();
        if (remotePhoneNumber != null) {
            String label = remotePhoneNumber.getLabel();
            if (!TextUtils.isEmpty(label)) {
                subtitle += (" - " + label);
            } else {
                String numberLabel = remotePhoneNumber.getFormattedNumber();
                if (!TextUtils.isEmpty(numberLabel)) {
                    subtitle += (" - " + numberLabel);
                }
            }
        }

        if (isDisplayDuration) {
            String durationString = AppUtils.formatDuration(getDuration());
            // When there is neither a type nor a number, the duration stands alone, with no
            // separator in front.
            if (TextUtils.isEmpty(subtitle)) {
                subtitle = durationString;
            } else {
                subtitle += (" - " + durationString);
            }
        }
        return subtitle;
    }

    // Message type 2 marks a plain voice call
    public boolean isCall() {
        return 2 == getMessageType();
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in CallRecord(Parcel) field for field, or
        // every value read after the first mismatch is wrong.
        dest.writeInt(this.mMessageType);
        dest.writeString(this.mTo);
        dest.writeString(this.mFrom);
        // The boolean is written as the int 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(this.mExtension ? 1 : 0);
        dest.writeString(this.mFromName);
        dest.writeString(this.mDialedName);
        dest.writeString(this.mDialedNumber);
        dest.writeInt(this.mDatabaseId);
        dest.writeLong(this.mServerTimestamp);
        dest.writeLong(this.mLocalTimestamp);
        dest.writeLong(this.mDuration);
        // The nested PhoneNumber is written with its own class name, so writing a null number is
        // allowed and it reads back as null.
        dest.writeParcelable(this.mPhoneNumber, flags);
    }

    public boolean isExtension() {
        return mExtension;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them: type, to, from, extension flag,
     * names, dialed number, database id, the two timestamps, duration, then the phone number.
     */
    protected CallRecord(Parcel in) {
        this.mMessageType = in.readInt();
        this.mTo = in.readString();
        this.mFrom = in.readString();
        this.mExtension = in.readInt() == 1;
        this.mFromName = in.readString();
        this.mDialedName = in.readString();
        this.mDialedNumber = in.readString();
        this.mDatabaseId = in.readInt();
        this.mServerTimestamp = in.readLong();
        this.mLocalTimestamp = in.readLong();
        this.mDuration = in.readLong();
        // Passing PhoneNumber's class loader lets the nested Parcelable be found when the parcel
        // is read in another process.
        this.mPhoneNumber = in.readParcelable(PhoneNumber.class.getClassLoader());
    }

    /**
     * Always rebuilds a plain CallRecord. Whatever subclass wrote the parcel, the result uses this
     * class's isIncoming and isMissed, both of which return false.
     */
    public static final Parcelable.Creator<CallRecord> CREATOR
            = new Parcelable.Creator<CallRecord>() {
        public CallRecord createFromParcel(Parcel source) {
            return new CallRecord(source);
        }

        public CallRecord[] newArray(int size) {
            return new CallRecord[size];
        }
    };
}
