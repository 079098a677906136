package com.belrorix.voxox.ui.settings;

/**
 * A row of a settings list: a section header, a preference, a preference with a switch, or a button.
 */
public abstract class SettingsItem {

	public boolean isHeader() {
		return false;
	}

	public boolean isCheckBox() {
		return false;
	}

	public boolean isButton() {
		return false;
	}
}
