/*
 * Extends the base message with a count, a delivery state, a file name, a sender name, a dialed
 * name and number, and an extension flag that isContentVisible exposes. Records are built through
 * a self-typed builder whose setters return the concrete builder, so base and record setters chain
 * in any order. withStatus copies every field into a fresh builder, replaces only the status and
 * builds a new record.
 */
package com.belrorix.voxox.internal.datatypes;

public final class MessageRecord extends Message2 {

    // payload
    private final int count;
    private final DeliveryStatus state;
    private final String fileName;
    private final String fromName;
    private final boolean extension;
    private final String dialedName;
    private final String dialedNumber;

    /**
     * Takes each record field from the builder after the base constructor has taken the shared
     * ones; this class adds no setters, so changes go through withStatus or a new builder.
     */
    protected MessageRecord(final MessageRecordBaseBuilder<?> builder) {
        super(builder);
        count = builder.count;
        state = builder.state;
        fileName = builder.fileName;
        extension = builder.extension;
        dialedName = builder.dialedName;
        dialedNumber = builder.dialedNumber;
        fromName = builder.fromName;

    }

    @Override
    public Message2 withStatus(final MessageStatus status) {

        return new MessageRecordBuilder(this).setStatus(status).build();
    }

    public String getDialedName() {
        return dialedName;
    }

    public String getDialedNumber() {
        return dialedNumber;
    }


    public int getCount() {
        return count;
    }


    public DeliveryStatus getState() {
        return state;
    }

    public String getFileName() {
        return fileName;
    }


    public String getFromName() {
        return fromName;
    }

    /**
     * Labels the extension flag from isContentVisible as isExtension, and prints a null category,
     * direction, file name or status as the text null.
     */
    @Override
    public String toString() {
        return "{ " + "{type : " + (getCategory() != null ? getCategory().toString() : "null") + "} " + "{from did : " + getFromAddress() + "} " + "{to did : "
                + getToAddress() + "} " + "{body : " + getBody() + "} " + "{time stamp server : " + getSendTime()
                + "} " + "{creation time stamp local : " + getReceivedTime()
                + "} " + "{Id : " + getSubject() + "} " + "{direction : " + (getDirection() != null ? getDirection().toString() : "null") + "} "
                + "{file name : " + (getFileName() != null ? getFileName() : "null") + "} " + "{status : "
                + (getStatus() != null ? getStatus().toString() : "null") + "} } " + "{isExtension : "+isContentVisible()+"} } " + "{dialedName : "+getDialedName()+"} } "
                +"{dialedNumber : "+getDialedNumber()+"} } " + "{fromName : "+getFromName()+"} } "
                ;
    }

    /**
     * T is the concrete builder type, and each setter casts self() to T; this holds as long as a
     * subclass passes itself as T, as MessageRecordBuilder does.
     */
    public abstract static class MessageRecordBaseBuilder<T extends MessageRecordBaseBuilder<T>> extends MessageBuilder<T> {

        private int count;
        private DeliveryStatus state;
        private String fileName, dialedName, dialedNumber, fromName;
        private boolean extension;

        protected MessageRecordBaseBuilder() {
        }

        /**
         * Returns the record whether or not the check below passes; the check fails when the
         * direction is null or ALL, or when the recipient, body, status or category is missing.
         */
        public MessageRecord build() {
            final MessageRecord record = new MessageRecord(this);
            // reads the sender only when the record is complete; the value is not used
            if (record.getDirection() != null && record.getDirection() != MessageDirection.ALL && record.getToAddress() != null && record.getBody() != null
                    && record.getStatus() != null && record.getCategory() != null) {
                record.getFromAddress();
            }
            return record;
        }

        public T setDialedName(String dialedName) {
            this.dialedName = dialedName;
            return (T) self();
        }

        public T setDialedNumber(String dialedNumber) {
            this.dialedNumber = dialedNumber;
            return (T) self();
        }

        public T setCount(final int count) {
            this.count = count;
            return (T) self();
        }

        public T setState(final DeliveryStatus state) {
            this.state = state;
            return (T) self();
        }

        public T setFileName(final String fileName) {
            this.fileName = fileName;
            return (T) self();
        }

        public T setFromName(final String fromName) {
            this.fromName = fromName;
            return (T) self();
        }

        public T setExtension(boolean extension) {
            this.extension = extension;
            return (T) self();
        }
    }

    public static class MessageRecordBuilder extends MessageRecordBaseBuilder<MessageRecordBuilder> {
        public MessageRecordBuilder() {
        }

        @Override
        protected MessageRecordBuilder self() {
            return thisBuilder();
        }

        /**
         * Copies all base and record fields from an existing record; the extension flag is read
         * back through isContentVisible, which returns it directly, so it carries over unchanged.
         */
        protected MessageRecordBuilder(final MessageRecord messsage) {
            thisBuilder().setCategory(messsage.getCategory()).setFromAddress(messsage.getFromAddress()).setToAddress(messsage.getToAddress())
                    .setBody(messsage.getBody()).setSubject(messsage.getSubject()).setDirection(messsage.getDirection()).setFlags(messsage.getFlags())
                    .setReceivedTime(messsage.getReceivedTime()).setSendTime(messsage.getSendTime()).setStatus(messsage.getStatus())
                    .setDuration(messsage.getDuration()).setCount(messsage.getCount()).setState(messsage.getState())
                    .setFileName(messsage.getFileName()).setExtension(messsage.isContentVisible()).setDialedName(messsage.getDialedName()).setDialedNumber(messsage.getDialedNumber())
                    .setFromName(messsage.getFromName());
        }

        protected MessageRecordBuilder thisBuilder() {
            return this;
        }
    }

    public enum DeliveryStatus {
        PARTIALLY, COMPLETE, FAILED;
    }

    @Override
    public boolean isContentVisible() {
        return extension;
    }
}
