/*
 * A settings row whose title, detail text and enabled flag are public final fields fixed at
 * construction.
 */
package com.belrorix.voxox.ui.settings;

public class PreferenceItem extends SettingsItem {

	public final String title;
	public final String detail;
	public final boolean enabled;

	public PreferenceItem(String title, String detail, boolean enabled) {
		this.title = title;
		this.detail = detail;
		this.enabled = enabled;
	}
}
