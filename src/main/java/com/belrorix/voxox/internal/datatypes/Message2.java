/*
 * Models one stored message whose fields are fixed at construction, and converts its direction,
 * status and category to and from the integer ordinals and string codes used for storage and
 * display. Each subclass supplies a builder extending MessageBuilder; the protected constructor
 * copies that builder's fields and fills defaults for a missing status, send time or received
 * time. newLocalTime gives out strictly increasing fallback received times across threads. The
 * display helpers read localized strings through the application instance, and the audio text
 * helpers cast the message to MessageRecord.
 */
package com.belrorix.voxox.internal.datatypes;

import android.content.Context;
import android.text.TextUtils;

import com.digi.omni.R;
import com.belrorix.voxox.internal.MessagesManager;
import com.belrorix.voxox.internal.VoxoxApp;

import java.util.concurrent.atomic.AtomicLong;

/**
 * All fields are final and have no setters, so a status change goes through the abstract
 * withStatus, which returns a Message2.
 */
public abstract class Message2
{
    /**
     * directionFromOrdinal never yields ALL, since it maps ordinal 2 to OUTBOUND; isInboundOrdinal
     * does decode 2 as ALL.
     */
    public enum MessageDirection
    {
        INBOUND,
        OUTBOUND,
        ALL
    }

    /***
     * NOTE: Statuses are mapped from and to their ordinals, so the order of this enum is important.
     */
    public enum MessageStatus
    {
        /*
         * PLEASE PLEASE DO NOT TOUCH THE ORDER OF THIS ENUM
         */
        NEW,
        READ,
        PENDING,
        PENDING_WIFI,
        SCHEDULED,
        INTRANSITION,
        SENT,
        FAILED,
        RETRY,
        UPLOADING,
        DELIVERED,
        TRANSLATING,
        ARCHIVED,
        DRAFT,
        DELETED,
        READ_LOCALLY,
        PLACE_HOLDER_1,
        PLACE_HOLDER_2,
        PLACE_HOLDER_3,
        PLACE_HOLDER_4,
        PLACE_HOLDER_5,
        PLACE_HOLDER_6,
        UNKNOWN,
        ALL
    }

    /**
     * Only SMS, VOICEMAIL, FAX and RECORDCALLS have string codes in categoryToCode and
     * categoryFromCode; categoryFromOrdinal also recognizes ALL.
     */
    public enum MessageCategory
    {
        ALL,
        SMS,
        CHAT,
        VOICEMAIL,
        FAX,
        RECORDCALLS,
        PLACE_HOLDER,
        PLACE_HOLDER_1,
        PLACE_HOLDER_2,
        UNKNOWN
    }

    /**
     * Only 0 gives INBOUND; every other value, including negatives and 2 (ALL), gives OUTBOUND.
     */
    public static MessageDirection directionFromOrdinal(int ordinal)
    {
        return ordinal == 0
                ? MessageDirection.INBOUND
                : MessageDirection.OUTBOUND;
    }

    /**
     * Compares against each listed status's ordinal() instead of indexing values(), so an
     * out-of-range number returns UNKNOWN rather than throwing. TRANSLATING, the placeholders,
     * UNKNOWN and ALL are not listed and also return UNKNOWN: 6 gives SENT, but 11 (TRANSLATING)
     * gives UNKNOWN.
     */
    public static MessageStatus statusFromOrdinal(int ordinal)
    {
        MessageStatus rtnVal;

        if (MessageStatus.NEW.ordinal() == ordinal)
        {
            rtnVal = MessageStatus.NEW;
        }
        else if (MessageStatus.READ.ordinal() == ordinal)
        {
            rtnVal = MessageStatus.READ;
        }
        else if (MessageStatus.READ_LOCALLY.ordinal() == ordinal)
        {
            rtnVal = MessageStatus.READ_LOCALLY;
        }
        else if (MessageStatus.PENDING.ordinal() == ordinal)
        {
            rtnVal = MessageStatus.PENDING;
        }
        else if (MessageStatus.PENDING_WIFI.ordinal() == ordinal)
        {
            rtnVal = MessageStatus.PENDING_WIFI;
        }
        else if (MessageStatus.INTRANSITION.ordinal() == ordinal)
        {
            rtnVal = MessageStatus.INTRANSITION;
        }
        else if (MessageStatus.SENT.ordinal() == ordinal)
        {
            rtnVal = MessageStatus.SENT;
        }
        else if (MessageStatus.FAILED.ordinal() == ordinal)
        {
            rtnVal = MessageStatus.FAILED;
        }
        else if (MessageStatus.RETRY.ordinal() == ordinal)
        {
            rtnVal = MessageStatus.RETRY;
        }
        else if (MessageStatus.UPLOADING.ordinal() == ordinal)
        {
            rtnVal = MessageStatus.UPLOADING;
        }
        else if (MessageStatus.SCHEDULED.ordinal() == ordinal)
        {
            rtnVal = MessageStatus.SCHEDULED;
        }
        else if (MessageStatus.DELIVERED.ordinal() == ordinal)
        {
            rtnVal = MessageStatus.DELIVERED;
        }
        else if (MessageStatus.ARCHIVED.ordinal() == ordinal)
        {
            rtnVal = MessageStatus.ARCHIVED;
        }
        else if (MessageStatus.DRAFT.ordinal() == ordinal)
        {
            rtnVal = MessageStatus.DRAFT;
        }
        else if (MessageStatus.DELETED.ordinal() == ordinal)
        {
            rtnVal = MessageStatus.DELETED;
        }
        else
        {
            rtnVal = MessageStatus.UNKNOWN;
        }

        return rtnVal;
    }

    /**
     * Recognizes ALL, SMS, FAX, RECORDCALLS and VOICEMAIL. Every other ordinal, for example 2
     * (CHAT), 6 to 8 (the placeholders) or an out-of-range value, maps to UNKNOWN.
     */
    public static MessageCategory categoryFromOrdinal(int ordinal)
    {
        MessageCategory rtnVal;

        if (MessageCategory.ALL.ordinal() == ordinal)
        {
            rtnVal = MessageCategory.ALL;
        }
        else if (MessageCategory.SMS.ordinal() == ordinal)
        {
            rtnVal = MessageCategory.SMS;
        }
        else if (MessageCategory.FAX.ordinal() == ordinal)
        {
            rtnVal = MessageCategory.FAX;
        }
        else if (MessageCategory.RECORDCALLS.ordinal() == ordinal)
        {
            rtnVal = MessageCategory.RECORDCALLS;
        }
        else if (MessageCategory.VOICEMAIL.ordinal() == ordinal)
        {
            rtnVal = MessageCategory.VOICEMAIL;
        }
        else
        {
            rtnVal = MessageCategory.UNKNOWN;
        }

        return rtnVal;
    }

    /**
     * Provides the code mapped to a given status.
     *
     * @param status the status to be converted to a code.
     * @return the corresponding code to the status, -1 if there is not a code for that status.
     */
    public static String statusToCode(final MessageStatus status)
    {
        final String statusString;

        // READ and READ_LOCALLY share code "2". Any status outside these groups gets the string
        // "-1" instead of an exception, unlike categoryToCode, which throws.
        if (status == MessageStatus.READ || status == MessageStatus.READ_LOCALLY)
        {
            statusString = "2";
        }
        else if (status == MessageStatus.NEW)
        {
            statusString = "1";
        }
        else if (status == MessageStatus.ARCHIVED)
        {
            statusString = "3";
        }
        else if (status == MessageStatus.DELETED)
        {
            statusString = "4";
        }
        else
        {
            statusString = "-1";
        }

        return statusString;
    }

    /**
     * Fetches the corresponding category for the given code
     *
     * @param code the code to be converted to a category.
     * @return the corresponding category for the given code.
     * @throws IllegalStateException if nothing matches.
     */
    public static MessageCategory categoryFromCode(final String code)
    {
        final MessageCategory messageCategory;

        // The comparison is written as "1".equals(code), so a null code matches nothing and
        // reaches the exception rather than throwing NullPointerException. categoryToCode gives
        // back the same code for each of these four categories, for example SMS to "4" and "4" to
        // SMS.
        if ("1".equals(code))
        {
            messageCategory = MessageCategory.VOICEMAIL;
        }
        else if ("2".equals(code))
        {
            messageCategory = MessageCategory.FAX;
        }
        else if ("3".equals(code))
        {
            messageCategory = MessageCategory.RECORDCALLS;
        }
        else if ("4".equals(code))
        {
            messageCategory = MessageCategory.SMS;
        }
        else
        {
            throw new IllegalStateException();
        }

        return messageCategory;
    }

    /**
     * Provides the code mapped to a given category.
     *
     * @param cat the category to be converted to a code.
     * @return the corresponding code to the category.
     * @throws IllegalStateException if the category has no code.
     */
    public static String categoryToCode(final MessageCategory cat)
    {
        final String categoryCode;

        if (cat == MessageCategory.SMS)
        {
            categoryCode = "4";
        }
        else if (cat == MessageCategory.VOICEMAIL)
        {
            categoryCode = "1";
        }
        else if (cat == MessageCategory.FAX)
        {
            categoryCode = "2";
        }
        else if (cat == MessageCategory.RECORDCALLS)
        {
            categoryCode = "3";
        }
        else
        {
            // ALL, CHAT, the placeholders, UNKNOWN and a null category all end here.
            throw new IllegalStateException();
        }

        return categoryCode;
    }

    private final MessageCategory category;
    private final String body;
    private final long duration;
    private final MessageDirection direction;
    private final String fromAddress;
    private final int flags;
    private final boolean hasContent;
    private final long receivedTime;
    private final long sendTime;
    private final MessageStatus status;
    private final String subject;
    private final String toAddress;

    // The local time is the message's key in the database: messages built in the same millisecond get distinct ones
    private static final AtomicLong lastLocalTime = new AtomicLong();

    /**
     * Atomically takes the larger of the last value plus one and the wall clock, so each call
     * returns a value above the one before. Example: last is 1000 and the clock reads 1000, giving
     * 1001; another call in that millisecond gives 1002; a clock reading of 1005 gives 1005.
     */
    protected static long newLocalTime()
    {
        return lastLocalTime.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
    }

    /**
     * The builder's primitive fields start at 0 and its object fields at null, so here 0 and null
     * mean "not set".
     */
    protected Message2(MessageBuilder<?> builder)
    {
        this.category = builder.category;
        this.fromAddress = builder.fromAddress;
        this.toAddress = builder.toAddress;
        this.body = builder.body;
        this.subject = builder.subject;
        this.direction = builder.direction;
        this.status = builder.status == null ? MessageStatus.NEW : builder.status;
        this.flags = builder.flags;
        // An unset send time becomes two seconds after construction. An explicit 0 can never be
        // stored, because it cannot be told apart from unset.
        this.sendTime = builder.sendTime == 0 ? System.currentTimeMillis() + 2000 : builder.sendTime;
        // An unset received time takes a unique value from newLocalTime, so two messages built in
        // the same millisecond get t and t+1.
        this.receivedTime =
                builder.receivedTime == 0 ? newLocalTime() : builder.receivedTime;
        this.duration = builder.duration;
        this.hasContent = builder.hasContent;
    }

    /**
     * Only audio messages get a header, and they must be MessageRecord instances or the cast
     * throws ClassCastException. A voicemail shows the caller's name. A recorded call shows the
     * other party: the dialed name when outbound, the caller's name otherwise. Every other message
     * gets an empty string.
     */
    private String buildHeaderText()
    {
        String messageHeader = "";

        if (this.isAudio())
        {
            final MessageRecord record = (MessageRecord) this;

            if (this.isVoicemail())
            {
                messageHeader = record.getFromName();
            }
            else if (this.isRecordCall())
            {
                messageHeader = this.isOutbound()
                        ? record.getDialedName()
                        : record.getFromName();
            }
        }

        return messageHeader;
    }

    /**
     * Gets the SMS message body custom contents, based on the category.
     * <p/>
     * <p>For example, if the category is {@link MessageCategory#RECORDCALLS}, a
     * localized string describing the recording type will be returned.</p>
     *
     * @param body     the SMS message body.
     * @param category the category of the message.
     * @return a customized SMS message body depending on the message category.
     */
    public static String getDisplayBody(String body, MessageCategory category)
    {
        // Only SMS keeps the body as it is. Recording, voicemail and fax swap it for a localized
        // label naming the type, and any other category, null included, returns an empty string.
        String content;

        if (MessageCategory.SMS == category)
        {
            content = body;
        }
        else if (MessageCategory.RECORDCALLS == category)
        {
            content = VoxoxApp.getInstance().getString(R.string.info_msg_type_recording);
        }
        else if (MessageCategory.VOICEMAIL == category)
        {
            content = VoxoxApp.getInstance().getString(R.string.info_msg_type_voicemail);
        }
        else if (MessageCategory.FAX == category)
        {
            content = VoxoxApp.getInstance().getString(R.string.info_msg_type_fax);
        }
        else
        {
            content = "";
        }

        return content;
    }

    /**
     * Uses the application instance as the Context for the string lookups.
     */
    public static String statusLabelForOrdinal(final int ordinal)
    {
        return statusLabelForContext(VoxoxApp.getInstance(), ordinal);
    }

    /**
     * NEW returns the literal "New" without a localized resource. READ_LOCALLY shares READ's label
     * and RETRY shares FAILED's. Statuses with no branch, such as SCHEDULED, DELIVERED, ARCHIVED
     * or DRAFT, get the unknown label.
     */
    public static String statusLabelForContext(Context context, int ordinal)
    {
        String label;

        if (MessageStatus.NEW.ordinal() == ordinal)
        {
            label = "New";
        }
        else if (MessageStatus.READ.ordinal() == ordinal ||
                MessageStatus.READ_LOCALLY.ordinal() == ordinal)
        {
            label = context.getString(R.string.message_read_status);
        }
        else if (MessageStatus.PENDING.ordinal() == ordinal)
        {
            label = context.getString(R.string.message_pending_status);
        }
        else if (MessageStatus.PENDING_WIFI.ordinal() == ordinal)
        {
            label = context.getString(R.string.message_pending_wifi_status);
        }
        else if (MessageStatus.INTRANSITION.ordinal() == ordinal)
        {
            label = context.getString(R.string.message_sending_status);
        }
        else if (MessageStatus.SENT.ordinal() == ordinal)
        {
            label = context.getString(R.string.message_sent_status);
        }
        else if (MessageStatus.FAILED.ordinal() == ordinal)
        {
            label = context.getString(R.string.message_failed_status);
        }
        else if (MessageStatus.RETRY.ordinal() == ordinal)
        {
            label = context.getString(R.string.message_failed_status);
        }
        else if (MessageStatus.UPLOADING.ordinal() == ordinal)
        {
            label = context.getString(R.string.message_uploading_status);
        }
        else if (MessageStatus.DELETED.ordinal() == ordinal)
        {
            label = context.getString(R.string.message_deleted_status);
        }
        else
        {
            label = context.getString(R.string.message_unknown_status);
        }

        return label;
    }

    /**
     * Builds an outbound SMS in DRAFT status, using sendTimeMillis as the received time. The send
     * time stays unset, so the constructor sets it to two seconds after now.
     */
    public static Message2 newDraft(PhoneNumber number,
                                    String fromNumber,
                                    long sendTimeMillis,
                                    String body)
    {
        return ((SmsMessage.Builder) new SmsMessage.Builder()
                .setStatus(MessageStatus.DRAFT)
                .setDirection(MessageDirection.OUTBOUND)
                .setReceivedTime(sendTimeMillis)
                .setFromAddress(fromNumber)
                .setToAddress(number.getNumber())
                .setBody(body))
                .build();
    }

    /**
     * Looks up a stored message by its time through MessagesManager and copies only its body into
     * a new outbound SMS. Status falls back to NEW, and both times are assigned fresh by the
     * constructor rather than taken from messageTime.
     */
    public static Message2 newOutbound(String fromAddress,
                                       String toAddress,
                                       long messageTime)
    {
        Message2 message = MessagesManager.INSTANCE
                .getMessage(messageTime);

        return ((SmsMessage.Builder) new SmsMessage.Builder()
                .setDirection(MessageDirection.OUTBOUND)
                .setFromAddress(fromAddress)
                .setToAddress(toAddress)
                .setBody(message.getBody()))
                .build();
    }

    /**
     * Indexes values() directly, so ordinal must lie in 0 to 2 or ArrayIndexOutOfBoundsException
     * is thrown. Here 2 decodes to ALL and returns false.
     */
    public static boolean isInboundOrdinal(final int ordinal)
    {
        return isInboundDirection(MessageDirection.values()[ordinal]);
    }

    public static boolean isInboundDirection(final MessageDirection direction)
    {
        return MessageDirection.INBOUND == direction;
    }

    public boolean isInbound()
    {
        return isInboundDirection(direction);
    }

    public boolean isOutbound()
    {
        return MessageDirection.OUTBOUND == direction;
    }

    public boolean isRecordCall()
    {
        return MessageCategory.RECORDCALLS == category;
    }

    public boolean isSms()
    {
        return MessageCategory.SMS == category;
    }

    public boolean isDeleted()
    {
        return MessageStatus.DELETED == status;
    }

    public boolean isFailed()
    {
        return MessageStatus.FAILED == status;
    }

    public boolean isNew()
    {
        return MessageStatus.NEW == status;
    }

    public boolean isPending()
    {
        return MessageStatus.PENDING == status;
    }

    /**
     * NEW, RETRY and SCHEDULED count as queued; PENDING and PENDING_WIFI do not.
     */
    public boolean isQueued()
    {
        return MessageStatus.NEW == this.status
                || MessageStatus.RETRY == this.status
                || MessageStatus.SCHEDULED == this.status;
    }

    public boolean isSent()
    {
        return MessageStatus.SENT == status;
    }

    public boolean isUploading()
    {
        return MessageStatus.UPLOADING == status;
    }

    public boolean isAudio()
    {
        return MessageCategory.VOICEMAIL == category
                || MessageCategory.RECORDCALLS == category;
    }

    public boolean isVoicemail()
    {
        return MessageCategory.VOICEMAIL == category;
    }

    public abstract Message2 withStatus(MessageStatus status);

    public String getBody()
    {
        return body;
    }

    public long getDuration()
    {
        return duration;
    }

    public MessageDirection getDirection()
    {
        return direction;
    }

    /**
     * With visible content, joins the header and body text with " - ". For a non-audio message
     * both parts are empty, so the result is just " - ".
     */
    public String getSummary()
    {
        String summary;

        if (isContentVisible())
        {
            summary = buildHeaderText() + " - " + buildBodyText();
        }
        else
        {
            summary = "";
        }

        return summary;
    }

    /**
     * Gets the body text of an audio message.
     *
     * @return The body text of the message; empty if it is not an audio message.
     */
    public String buildBodyText()
    {
        // Mirrors buildHeaderText but returns numbers instead of names: a voicemail gives the
        // sender's address, and a recorded call gives the dialed number when outbound or the
        // sender's address otherwise. It needs the same MessageRecord cast.
        String messageBody = "";

        if (this.isAudio())
        {
            final MessageRecord record = (MessageRecord) this;

            if (this.isVoicemail())
            {
                messageBody = record.getFromAddress();
            }
            else if (this.isRecordCall())
            {
                messageBody = isOutbound()
                        ? record.getDialedNumber()
                        : record.getFromAddress();
            }
        }

        return messageBody;
    }

    public String getFromAddress()
    {
        return fromAddress;
    }

    public int getFlags()
    {
        return flags;
    }

    public long getReceivedTime()
    {
        return receivedTime;
    }

    public String getSubject()
    {
        return subject;
    }

    public MessageCategory getCategory()
    {
        return category;
    }

    /**
     * Any direction other than INBOUND, including ALL or null, shows the to-address.
     */
    public String getDisplayAddress()
    {
        return isInbound() ? getFromAddress() : getToAddress();
    }

    /**
     * Prefers the audio body text and falls back to the counterpart's address when that is empty,
     * which is always the case for a non-audio message.
     */
    public String getDisplayLabel()
    {
        String summary = buildBodyText();

        if (TextUtils.isEmpty(summary))
        {
            summary = getDisplayAddress();
        }

        return summary;
    }

    public long getSendTime()
    {
        return sendTime;
    }

    public MessageStatus getStatus()
    {
        return status;
    }

    /**
     * status is never null here, because the constructor replaces a null status with NEW.
     */
    public String getStatusText()
    {
        return statusLabelForOrdinal(status.ordinal());
    }

    public String getToAddress()
    {
        return toAddress;
    }

    public boolean isContentVisible()
    {
        return hasContent;
    }

    public boolean isFax()
    {
        return MessageCategory.FAX == category;
    }

    /**
     * The self-bounded type T lets every setter return the concrete subclass builder, so chained
     * calls keep the subclass's own setters available. Category, duration, receivedTime and status
     * are protected so that subclasses can read or preset them.
     */
    public static abstract class MessageBuilder<T extends MessageBuilder<T>>
    {
        protected MessageCategory category;
        protected long duration;
        private MessageDirection direction;
        private String body;
        private String fromAddress;
        private int flags;
        private boolean hasContent;
        protected long receivedTime;
        private long sendTime;
        protected MessageStatus status;
        private String subject;
        private String toAddress;

        protected MessageBuilder()
        {

        }

        public T setBody(final String bodyV)
        {
            this.body = bodyV;
            return self();
        }

        /**
         * Each subclass supplies the value that every setter returns, keeping the chain typed as
         * T.
         */
        protected abstract T self();

        public T setDuration(long durationV)
        {
            this.duration = durationV;
            return self();
        }

        public T setDirection(final MessageDirection directionV)
        {
            this.direction = directionV;
            return self();
        }

        public T setFromAddress(final String fromAddressV)
        {
            this.fromAddress = fromAddressV;
            return self();
        }

        public T setFlags(int flagsV)
        {
            this.flags = flagsV;
            return self();
        }

        public T setHasContent(boolean hasContentV)
        {
            this.hasContent = hasContentV;
            return self();
        }

        public T setReceivedTime(long receivedTimeV)
        {
            this.receivedTime = receivedTimeV;
            return self();
        }

        public T setSubject(String subjectV)
        {
            this.subject = subjectV;
            return self();
        }

        public T setSendTime(long sendTimeV)
        {
            this.sendTime = sendTimeV;
            return self();
        }

        public T setStatus(final MessageStatus statusV)
        {
            this.status = statusV;
            return self();
        }

        public T setToAddress(final String toAddressV)
        {
            this.toAddress = toAddressV;
            return self();
        }

        public T setCategory(final MessageCategory categoryV)
        {
            this.category = categoryV;
            return self();
        }
    }
}
