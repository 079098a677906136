/*
 * Immutable record of one list's id, name, engagement type, timezone, deleted flag and timestamps,
 * all held as Strings and set through the nested Builder. toString renders every field, and
 * TmiWelcomeMessage.toString includes that text when a welcome message links to a list.
 */
package com.belrorix.voxox.internal.datatypes;

public final class TmiList
{ 
    private final String listId;
    private final String listName;
    private final String engagementType;
    private final String timezone;
    private final String deleted;
    private final String modified;
    private final String created;
    
	/**
	 * Copies the builder's values as they are at this call, so later setter calls on the same
	 * builder do not change an existing TmiList.
	 */
	public TmiList(Builder builder)
	{
		this.listId = builder.listId;
		this.listName = builder.listName;
		this.engagementType = builder.engagementType;
		this.timezone = builder.timezone;
		this.deleted = builder.deleted;
		this.modified = builder.modified;
		this.created = builder.created;
	}

    @Override
    public String toString()
    {
        return "TmiList: "
                + "Id = + " + listId + ", "
                + "ListName = " + listName + ", "
                + "EngagementType = " + engagementType + ", "
                + "Timezone = " + timezone + ", "
                + "Deleted = " + deleted + ", "
                + "Modified = " + modified + ", "
                + "Created = " + created;
    }

	public static class Builder
	{
		/**
		 * Every field starts as null. A value that is never set stays null, and toString prints it
		 * as "null".
		 */
		private String listId, listName, engagementType, timezone, deleted, modified, created;

		public Builder setListId(String listId)
		{
			this.listId = listId;
			return this;
		}

		public Builder setListName(String listName)
		{
			this.listName = listName;
			return this;
		}

		public Builder setEngagementType(String engagementType)
		{
			this.engagementType = engagementType;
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

		public Builder setModified(String modified)
		{
			this.modified = modified;
			return this;
		}

		public Builder setCreated(String created)
		{
			this.created = created;
			return this;
		}

		public TmiList build()
		{
			return new TmiList(this);
		}
	}
}
