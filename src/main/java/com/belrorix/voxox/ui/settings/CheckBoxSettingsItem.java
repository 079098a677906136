/*
 * A preference row shown with a check box, always created enabled.
 */
package com.belrorix.voxox.ui.settings;

public class CheckBoxSettingsItem extends PreferenceItem {

	public CheckBoxSettingsItem(String title, String description) {
		super(title, description, true);
	}

	@Override
	public boolean isCheckBox() {
		return true;
	}
}
