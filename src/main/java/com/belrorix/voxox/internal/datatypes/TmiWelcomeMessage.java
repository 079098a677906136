/*
 * Immutable record of one welcome message, built through the nested Builder. It holds the subject,
 * body, a send delay split into days and time, timezone, deleted flag, timestamps and the TmiList
 * it belongs to. Values stay as Strings with no parsing or validation, so the delay fields are not
 * checked for range or format here. Tmi holds a list of these, and its toString prints each one
 * through the toString below.
 */
package com.belrorix.voxox.internal.datatypes;

public final class TmiWelcomeMessage
{
    private final String welcomeMessageId;
    private final String subject;
    private final String body;
    private final String sendDelayDays;
    private final String sendDelayTime;
    private final String timezone;
    private final String deleted;
    private final String created;
    private final String modified;
    private final TmiList tmiList;

    /**
     * Keeps the TmiList by reference. Since TmiList has only final String fields, the linked list
     * cannot change afterwards.
     */
    public TmiWelcomeMessage(Builder builder)
    {
        this.welcomeMessageId = builder.welcomeMessageId;
        this.subject = builder.subject;
        this.body = builder.body;
        this.sendDelayDays = builder.sendDelayDays;
        this.sendDelayTime = builder.sendDelayTime;
        this.timezone = builder.timezone;
        this.deleted = builder.deleted;
        this.created = builder.created;
        this.modified = builder.modified;
        this.tmiList = builder.tmiList;
    }

    @Override
    public String toString()
    {
        // String concatenation prints an unset tmiList as "null" and otherwise calls
        // TmiList.toString, so the output nests the list's full text.
        return "TmiWelcomeMessageDto: "
                + "id = + " + welcomeMessageId + ", "
                + "subject = " + subject + ", "
                + "body = " + body + ", "
                + "sendDelayDays = " + sendDelayDays + ", "
                + "sendDelayTime = " + sendDelayTime + ", "
                + "timezone = " + timezone + ", "
                + "deleted = " + deleted + ", "
                + "created = " + created + ", "
                + "modified = " + modified + ", "
                + "tmiList = " + tmiList;
    }

    public static class Builder
    {
        /**
         * All fields start as null and stay null unless set, and build requires none of them.
         */
        private String welcomeMessageId, subject, body, sendDelayDays, sendDelayTime, timezone, deleted, created, modified;
        private TmiList tmiList;

		public Builder setWelcomeMessageId(String welcomeMessageId)
		{
			this.welcomeMessageId = welcomeMessageId;
			return this;
		}

		public Builder setSubject(String subject) 
		{
			this.subject = subject;
			return this;
		}

		public Builder setBody(String body) 
		{
			this.body = body;
			return this;
		}

		public Builder setSendDelayDays(String sendDelayDays) 
		{
			this.sendDelayDays = sendDelayDays;
			return this;
		}

		public Builder setSendDelayTime(String sendDelayTime)
		{
			this.sendDelayTime = sendDelayTime;
			return this;
		}

		public Builder setTimezone(String timezone)
		{
			this.timezone = timezone;
			return this;
		}

		public Builder setDeleted(String deleted)
		{
			this.deleted = deleted;
			return this;
		}

		public Builder setCreated(String created)
		{
			this.created = created;
			return this;
		}

		public Builder setModified(String modified)
		{
			this.modified = modified;
			return this;
		}

		public Builder setTmiList(TmiList tmiList)
		{
			this.tmiList = tmiList;
			return this;
		}

		public TmiWelcomeMessage build()
		{
			return new TmiWelcomeMessage(this);
		}
	}
}
