/*
 * Immutable record of a list with its join keyword, subscriber counts, company and send status,
 * filled in through the nested Builder and read back mainly through toString. Every value is kept
 * as a String, including the counts, so no number parsing happens here. The welcome messages list
 * is the same instance the builder held, not a copy, so later changes to that list show through
 * the built Tmi.
 */
package com.belrorix.voxox.internal.datatypes;

import java.util.ArrayList;
import java.util.List;

public final class Tmi
{
	private final String tmiListId;
	private final String companyId;
	private final String listName;
	private final String tmiKeywordId;
	private final String joinKeyword;
	private final String subscriberCount;
	private final String manualSubscriberCount;
	private final String companyName;
	private final String sendStatus;
	private final List<TmiWelcomeMessage> welcomeMessages;

	/**
	 * Takes every value from the builder as it stands at call time. Building twice from one
	 * builder gives two Tmi objects that share one welcomeMessages list.
	 */
	public Tmi(Builder builder)
	{
		this.tmiListId = builder.tmiListId;
		this.companyId = builder.companyId;
		this.listName = builder.listName;
		this.tmiKeywordId = builder.tmiKeywordId;
		this.joinKeyword = builder.joinKeyword;
		this.subscriberCount = builder.subscriberCount;
		this.manualSubscriberCount = builder.manualSubscriberCount;
		this.companyName = builder.companyName;
		this.sendStatus = builder.sendStatus;
		this.welcomeMessages = builder.welcomeMessages;
	}

	public String getListName()
	{
		return listName;
	}

	public String getTmiListId()
	{
		return tmiListId;
	}

	@Override
	public String toString()
	{
		// welcomeMessages is never null here, because the builder starts with an empty list and
		// ignores null. Its elements print through their own toString.
		return "Tmi: "
				+ "tmiListId = + " + tmiListId + ", "
				+ "companyId = " + companyId + ", "
				+ "listName = " + listName + ", "
				+ "tmiKeywordId = " + tmiKeywordId + ", "
				+ "joinKeyword = " + joinKeyword + ", "
				+ "subscriberCount = " + subscriberCount + ", "
				+ "manualSubscriberCount = " + manualSubscriberCount + ", "
				+ "companyName = " + companyName + ", "
				+ "sendStatus = " + sendStatus + ", "
				+ welcomeMessages.toString();
	}

	public static class Builder
	{
		private String tmiListId, companyId, listName, tmiKeywordId, joinKeyword, subscriberCount, manualSubscriberCount, companyName, sendStatus;
		/**
		 * Starts as an empty list so that a Tmi built without setWelcomeMessages still has a
		 * non-null list.
		 */
		private List<TmiWelcomeMessage> welcomeMessages = new ArrayList<>();

		public Builder setTmiListId(String tmiListId)
		{
			this.tmiListId = tmiListId;
			return this;
		}

		public Builder setCompanyId(String companyId)
		{
			this.companyId = companyId;
			return this;
		}

		public Builder setListName(String listName)
		{
			this.listName = listName;
			return this;
		}

		public Builder setTmiKeywordId(String tmiKeywordId)
		{
			this.tmiKeywordId = tmiKeywordId;
			return this;
		}

		public Builder setJoinKeyword(String joinKeyword)
		{
			this.joinKeyword = joinKeyword;
			return this;
		}

		public Builder setSubscriberCount(String subscriberCount)
		{
			this.subscriberCount = subscriberCount;
			return this;
		}

		public Builder setManualSubscriberCount(String manualSubscriberCount)
		{
			this.manualSubscriberCount = manualSubscriberCount;
			return this;
		}

		public Builder setCompanyName(String companyName)
		{
			this.companyName = companyName;
			return this;
		}

		public Builder setSendStatus(String sendStatus)
		{
			this.sendStatus = sendStatus;
			return this;
		}

		public Builder setWelcomeMessages(List<TmiWelcomeMessage> welcomeMessages)
		{
			// A null argument keeps the current list instead of clearing it, which preserves the
			// non-null list that toString relies on.
			if (welcomeMessages != null)
			{
				this.welcomeMessages = welcomeMessages;
			}
			return this;
		}

		public Tmi build()
		{
			return new Tmi(this);
		}
	}
}
