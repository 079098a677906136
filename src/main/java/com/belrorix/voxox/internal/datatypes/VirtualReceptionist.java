/*
 * Carries one virtual receptionist (IVR menu) configuration as string fields plus a list of menu
 * options, filled in through its Builder. build() does no validation or defaulting, so any field
 * left unset stays null in the object. The prompts list is assigned by reference from the builder,
 * so the builder, every object it builds and any outside holder of that list share the same list.
 * Only the menu id and name have getters, and toString prints all stored fields.
 */
package com.belrorix.voxox.internal.datatypes;

import java.util.List;

public class VirtualReceptionist
{
	/**
	 * All values are kept as raw strings, including counts and times, so callers must parse them
	 * themselves.
	 */
	private final String companyAccountId, ivrMenuId, companyId, name,
	promptFileId, digitalGreetingFileId, personalGreetingFileId,
	uploadGreetingFileId, ttsLanguage, faxEmail, repeatCount,
	created, modified, promptFilepath, promptDisplayName,
	promptExtension, promptText;
	/**
	 * This is the same List instance passed to Builder.setPrompts, so changes made to it elsewhere
	 * show through here.
	 */
	private final List<IvrMenuOption> prompts;

	/**
	 * Copies each builder field one for one with no checks, so nulls pass straight through.
	 */
	public VirtualReceptionist(Builder builder)
	{
		this.companyAccountId = builder.companyAccountId;
		this.ivrMenuId = builder.ivrMenuId;
		this.companyId = builder.companyId;
		this.name = builder.name;
		this.promptFileId = builder.promptFileId;
		this.digitalGreetingFileId = builder.digitalGreetingFileId;
		this.personalGreetingFileId = builder.personalGreetingFileId;
		this.uploadGreetingFileId = builder.uploadGreetingFileId;
		this.ttsLanguage = builder.ttsLanguage;
		String extraValue = builder.extraValue;
		this.faxEmail = builder.faxEmail;
		this.repeatCount = builder.repeatCount;
		this.created = builder.created;
		this.modified = builder.modified;
		this.promptFilepath = builder.promptFilepath;
		this.promptDisplayName = builder.promptDisplayName;
		this.promptExtension = builder.promptExtension;
		this.promptText = builder.promptText;
		this.prompts = builder.prompts;
	}

	public String getIvrMenuId()
	{
		return ivrMenuId;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * String.valueOf turns a missing prompts list into "null" instead of throwing.
	 */
	@Override
	public String toString()
	{
		return "VirtualReceptionist: "
				+ "companyAccountId = + " + companyAccountId + ", "
				+ "ivrMenuId = " + ivrMenuId + ", "
				+ "companyId = " + companyId + ", "
				+ "name = " + name + ", "
				+ "promptFileId = " + promptFileId + ", "
				+ "digitalGreetingFileId = " + digitalGreetingFileId + ", "
				+ "personalGreetingFileId = " + personalGreetingFileId + ", "
				+ "uploadGreetingFileId = " + uploadGreetingFileId + ", "
				+ "ttsLanguage = " + ttsLanguage + ", "
				+ "faxEmail = " + faxEmail + ", "
				+ "repeatCount = " + repeatCount + ", "
				+ "created = " + created + ", "
				+ "modified = " + modified + ", "
				+ "promptFilepath = " + promptFilepath + ", "
				+ "promptDisplayName = " + promptDisplayName + ", "
				+ "promptExtension = " + promptExtension + ", "
				+ "promptText = " + promptText + ", "
				+ String.valueOf(prompts);
	}

	/**
	 * Each setter stores its argument as given and returns this for chaining. Call order does not
	 * matter, because nothing is read until build().
	 */
	public static class Builder
	{
		private String
		companyAccountId, ivrMenuId, companyId, name,
		promptFileId, digitalGreetingFileId, personalGreetingFileId,
		uploadGreetingFileId, ttsLanguage, extraValue, faxEmail, repeatCount,
		created, modified, promptFilepath, promptDisplayName,
		promptExtension, promptText;
		private List<IvrMenuOption> prompts;

		public Builder setCompanyAccountId(String companyAccountId)
		{
			this.companyAccountId = companyAccountId;
			return this;
		}

		public Builder setIvrMenuId(String ivrMenuId)
		{
			this.ivrMenuId = ivrMenuId;
			return this;
		}

		public Builder setCompanyId(String companyId)
		{
			this.companyId = companyId;
			return this;
		}

		public Builder setName(String name)
		{
			this.name = name;
			return this;
		}

		public Builder setPromptFileId(String promptFileId)
		{
			this.promptFileId = promptFileId;
			return this;
		}

		public Builder setDigitalGreetingFileId(String digitalGreetingFileId)
		{
			this.digitalGreetingFileId = digitalGreetingFileId;
			return this;
		}

		public Builder setPersonalGreetingFileId(
				String personalGreetingFileId)
		{
			this.personalGreetingFileId = personalGreetingFileId;
			return this;
		}

		public Builder setUploadGreetingFileId(String uploadGreetingFileId)
		{
			this.uploadGreetingFileId = uploadGreetingFileId;
			return this;
		}

		public Builder setTtsLanguage(String ttsLanguage)
		{
			this.ttsLanguage = ttsLanguage;
			return this;
		}

		public Builder setExtraValue(String extraValue)
		{
			this.extraValue = extraValue;
			return this;
		}

		public Builder setFaxEmail(String faxEmail)
		{
			this.faxEmail = faxEmail;
			return this;
		}

		public Builder setRepeatCount(String repeatCount)
		{
			this.repeatCount = repeatCount;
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
		 * Stores the caller's list reference. Later changes to that list reach every receptionist
		 * built from this builder.
		 */
		public Builder setPrompts(List<IvrMenuOption> prompts)
		{
			this.prompts = prompts;
			return this;
		}

		/**
		 * Can be called repeatedly. Each result copies the current field values but shares the one
		 * prompts list.
		 */
		public VirtualReceptionist build()
		{
			return new VirtualReceptionist(this);
		}
	}
}
