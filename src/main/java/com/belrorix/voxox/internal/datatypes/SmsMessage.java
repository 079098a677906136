/*
 * Represents an SMS on top of Message2, with builders that supply the SMS-specific defaults and
 * checks. build() forces the category to SMS, fills in a local received time when it is 0, and
 * sets status NEW when none is given. It then rejects messages that lack a concrete direction,
 * addresses or body. withStatus produces a changed copy by loading every field of this message
 * into a new Builder, instead of mutating the existing message.
 */
package com.belrorix.voxox.internal.datatypes;

public final class SmsMessage extends Message2
{
	protected SmsMessage(BaseBuilder<?> builder)
	{
		super(builder);
	}

	@Override
	public SmsMessage withStatus(MessageStatus status)
	{
		// The copy keeps the original receivedTime, because it is non-zero, and only the status
		// differs. Rebuilding runs the same validation, so a copy can fail exactly where a fresh
		// build would.
		return ((Builder) new Builder(this).setStatus(status)).build();
	}

	@Override
	public String toString()
	{
		return ("{ "
				+ "{type : " + (getCategory() != null ? getCategory().toString() : "null") + "} "
				+ "{from did : " + getFromAddress() + "} "
				+ "{to did : " + getToAddress() + "} "
				+ "{body : " + getBody() + "} "
				+ "{time stamp server : " + getSendTime() + "} "
				+ "{creation time stamp local : " + getReceivedTime() + "} "
				+ "{Id : " + getSubject() + "} "
				+ "{direction : " + (getDirection() != null ? getDirection().toString() : "null") + "} "
				+ "{status : " + (getStatus() != null ? getStatus().toString() : "null") + "} "
				+ "} ");
	}

	/**
	 * Builder to build the {@link SmsMessage}
	 */
	public static class Builder extends BaseBuilder
	{
		public Builder()
		{
		}

		@Override
		protected MessageBuilder self()
		{
			return asBuilder();
		}

		/**
		 * Copies every field that build() and the validation read, including flags and duration. A
		 * field added to Message2 must also be copied here, or withStatus will drop it.
		 */
		protected Builder(SmsMessage source)
		{
			asBuilder();
			setCategory(source.getCategory())
					.setFromAddress(source.getFromAddress())
					.setToAddress(source.getToAddress())
					.setBody(source.getBody())
					.setSubject(source.getSubject())
					.setDirection(source.getDirection())
					.setFlags(source.getFlags())
					.setSendTime(source.getSendTime())
					.setReceivedTime(source.getReceivedTime())
					.setStatus(source.getStatus())
					.setDuration(source.getDuration());
		}

		protected Builder asBuilder()
		{
			return this;
		}
	}

	protected static abstract class BaseBuilder<T extends BaseBuilder<T>> extends MessageBuilder<T>
	{
		/**
		 * Builds a new SMSMessage from the current state of the builder
		 * 
		 * @return The new message that has been created
		 */
		public SmsMessage build()
		{
			// Overrides any category that was set earlier, so this builder can only produce SMS
			// messages.
			super.setCategory(MessageCategory.SMS);
			// A received time of 0 is treated as unset and replaced with newLocalTime().
			if (receivedTime == 0)
			{
				super.setReceivedTime(newLocalTime());
			}

			if (status == null)
			{
				super.setStatus(MessageStatus.NEW);
			}

			SmsMessage m = new SmsMessage(this);
			// Validation runs on the built object. MessageDirection.ALL is rejected along with
			// null, and the exception text lists the checked values in order.
			if (m.getDirection() == null || m.getDirection() == MessageDirection.ALL || m.getFromAddress() == null || m.getToAddress() == null
					|| m.getBody() == null || m.getStatus() == null)
			{
				throw new IllegalStateException("SMSMessage build() : " + m.getDirection() + " : " + m.getFromAddress() + " : " + m.getToAddress()
						+ " : " + m.getBody() + " : " + m.getStatus());
			}
			return m;
		}
	}
}
