package com.belrorix.voxox.internal.datatypes;

/**
 * A caller ID the account may present: the number and its name.
 */
public class CallerIdEntry {
    private final String number;
    private final String label;

    public CallerIdEntry(String number, String label) {
        this.number = number;
        this.label = label;
    }

    public String getNumber() {
        return number;
    }

    public String getLabel() {
        return label;
    }
}
