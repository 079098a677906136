/*
 * Holds a contact's details in mutable fields that are set one by one through setters. Equality
 * and hashing use only the id, so entries with equal ids compare equal whatever their other fields
 * hold, and two entries with null ids are equal.
 */
package com.belrorix.voxox.internal.datatypes;

public class ContactEntry {
    private String id, firstName, lastName, extra, phoneNumber, status, photoUrl, note, type, countryCode;
    private String label, number;
    private boolean primary;


    public void setNote(String note) {
        this.note = note;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getNumber() {
        return number;
    }
    public String getLabel() {
        return label;
    }
    /**
     * Joins the two names with one space and no null checks, so a missing part prints as the text
     * null; firstName Ann with lastName null gives "Ann null".
     */
    public String getFullName() {
        return firstName + " " + lastName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public boolean isPrimary() {
        return primary;
    }

    /**
     * Accepts any ContactEntry subclass and compares only the ids, in line with hashCode below.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContactEntry)) return false;
        String otherId = ((ContactEntry) o).getId();
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, consistent with equals treating two null ids as equal.
        return id == null ? 0 : id.hashCode();
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getExtra() {
        return extra;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getStatus() {
        return status;
    }

    public String getNote() {
        return note;
    }

    public String getType() {
        return type;
    }

    public String getCountryCode() {
        return countryCode;
    }


    public void setNumber(final String number) {
        this.number = number;
    }

    public void setLabel(final String label) {
        this.label = label;

    }
    public void touchNote(String note) {

    }

    public void touchCount(int count) {

    }
    public void setPhotoUrl(final String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setPrimary(final boolean primary) {
        this.primary = primary;
    }

    /**
     * Changing the id of an entry already stored in a hash-based collection changes its hash code,
     * so the collection can no longer find it.
     */
    public void setId(final String id) {
        this.id = id;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public void setExtra(final String extra) {
        this.extra = extra;
    }

    public void setPhoneNumber(final String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setStatus(final String status) {
        this.status = status;
    }
}
