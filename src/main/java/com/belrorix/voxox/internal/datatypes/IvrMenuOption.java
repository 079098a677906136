/*
 * Holds one option of an IVR menu as thirteen immutable strings, built through the nested Builder.
 * Callers chain setters, each of which returns the builder, then call build(). build() passes the
 * builder to the constructor, which copies every field. Fields never set stay null, and toString
 * prints them as "null".
 */
package com.belrorix.voxox.internal.datatypes;

public class IvrMenuOption
{
	/**
	 * All thirteen fields are final, so an option cannot change after construction. Every value is
	 * a string, including the ids and the created and modified fields.
	 */
	private final String ivrMenuOptionId, ivrMenuId, name, optionKey,
	ivrActionTypeId, actionCommand, promptFileId, created, modified,
	promptFilepath, promptDisplayName, promptExtension, promptText;

	/**
	 * Copies the builder's current values, so later setter calls on the same builder do not affect
	 * options already built, and the builder can be reused for the next option.
	 */
	public IvrMenuOption(Builder builder)
	{
		this.ivrMenuOptionId = builder.ivrMenuOptionId;
		this.ivrMenuId = builder.ivrMenuId;
		this.name = builder.name;
		this.optionKey = builder.optionKey;
		this.ivrActionTypeId = builder.ivrActionTypeId;
		this.actionCommand = builder.actionCommand;
		this.promptFileId = builder.promptFileId;
		this.created = builder.created;
		this.modified = builder.modified;
		this.promptFilepath = builder.promptFilepath;
		this.promptDisplayName = builder.promptDisplayName;
		this.promptExtension = builder.promptExtension;
		this.promptText = builder.promptText;
	}

	@Override
	public String toString()
	{
		// Lists every field as name = value in declaration order, comma-separated, e.g.
		// "IvrMenuOption: ivrMenuOptionId = 7, ivrMenuId = null, ...".
		return "IvrMenuOption: "
				+ "ivrMenuOptionId = " + ivrMenuOptionId + ", "
				+ "ivrMenuId = " + ivrMenuId + ", "
				+ "name = " + name + ", "
				+ "optionKey = " + optionKey + ", "
				+ "ivrActionTypeId = " + ivrActionTypeId + ", "
				+ "actionCommand = " + actionCommand + ", "
				+ "promptFileId = " + promptFileId + ", "
				+ "created = " + created + ", "
				+ "modified = " + modified + ", "
				+ "promptFilepath = " + promptFilepath + ", "
				+ "promptDisplayName = " + promptDisplayName + ", "
				+ "promptExtension = " + promptExtension + ", "
				+ "promptText = " + promptText;
	}

	public static class Builder
	{
		/**
		 * Mutable counterparts of the option's fields, all starting as null; the matching names
		 * keep the constructor's copy one to one.
		 */
		private String
		ivrMenuOptionId, ivrMenuId, name, optionKey,
		ivrActionTypeId, actionCommand, promptFileId, created, modified,
		promptFilepath, promptDisplayName, promptExtension, promptText;

		public Builder setIvrMenuOptionId(String ivrMenuOptionId)
		{
			this.ivrMenuOptionId = ivrMenuOptionId;
			return this;
		}

		public Builder setIvrMenuId(String ivrMenuId)
		{
			this.ivrMenuId = ivrMenuId;
			return this;
		}

		public Builder setName(String name)
		{
			this.name = name;
			return this;
		}

		public Builder setOptionKey(String optionKey)
		{
			this.optionKey = optionKey;
			return this;
		}

		public Builder setIvrActionTypeId(String ivrActionTypeId)
		{
			this.ivrActionTypeId = ivrActionTypeId;
			return this;
		}

		public Builder setActionCommand(String actionCommand)
		{
			this.actionCommand = actionCommand;
			return this;
		}

		public Builder setPromptFileId(String promptFileId)
		{
			this.promptFileId = promptFileId;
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

		public Builder setPromptFilepath(String promptFilepath)
		{
			this.promptFilepath = promptFilepath;
			return this;
		}

		public Builder setPromptDisplayName(String promptDisplayName)
		{
			this.promptDisplayName = promptDisplayName;
			return this;
		}

		public Builder setPromptExtension(String promptExtension)
		{
			this.promptExtension = promptExtension;
			return this;
		}

		public Builder setPromptText(String promptText)
		{
			this.promptText = promptText;
			return this;
		}

		/**
		 * No field is required or checked, so build() on a fresh builder gives an option with
		 * every field null.
		 */
		public IvrMenuOption build()
		{
			return new IvrMenuOption(this);
		}
	}
}
