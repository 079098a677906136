/*
 * Mutable holder for one selectable entry with a title, a description and a checked flag; only
 * setChecked changes the flag, and toString shows all three values for logging.
 */
package com.belrorix.voxox.internal.datatypes;

public class ChoiceItem {
    /**
     * Starts false, so a new item shows as unselected.
     */
    private boolean checked = false;
    private String title;
    private String description;

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(final boolean checked) {
        this.checked = checked;
    }

    public void setDescription(final String description) {
        this.description = description;
    }


    public void setTitle(final String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "is checked = " + checked + ", title = " + title + ", description = " + description;
    }

}
