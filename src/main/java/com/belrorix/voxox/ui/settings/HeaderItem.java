/*
 * A section-header row of a settings list that carries only its title text.
 */
package com.belrorix.voxox.ui.settings;

public class HeaderItem extends SettingsItem {

	private final String title;

	public HeaderItem(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public boolean isHeader() {
		return true;
	}
}
