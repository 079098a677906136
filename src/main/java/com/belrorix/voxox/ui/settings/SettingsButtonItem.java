/*
 * A settings row shown as a button; it carries only the button label.
 */
package com.belrorix.voxox.ui.settings;

public class SettingsButtonItem extends SettingsItem {

	private final String label;

	public SettingsButtonItem(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public boolean isButton() {
		return true;
	}
}
