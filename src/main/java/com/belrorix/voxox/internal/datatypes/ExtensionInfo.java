/*
 * Immutable record of one extension, filled through the nested ExtensionInfoBuilder: callers chain
 * its setters, then call build(), whose constructor copies every builder field into final fields.
 * Only the company user id, the joined full name and the department flag can be read through
 * getters; the other values appear only in toString. Any field a caller never sets keeps the Java
 * default, which is null for strings, false for booleans and 0 for ints.
 */
package com.belrorix.voxox.internal.datatypes;

/**
 * <b> Construction of an Extensions list call builder objects to construct populated objects.</b> Ensures immutable
 * objects.
 */
@SuppressWarnings("unused")
public final class ExtensionInfo {

    private final String companyUserId;
    private final boolean enabled;
    private final String firstName;
    private final String lastName;
    private final String dialedNumber;
    private final String offnetNumber;

    private final boolean isDept;
    private final int abbreviatedDialingId;
    private final int statusId;
    private final int mobileAppEnabled;

    private final int followMeGroupId;
    private final int dnd;
    private final int followMeGroupCount;

    /**
     * Copies each builder field once and keeps no reference to the builder, so later setter calls
     * on that builder do not change an ExtensionInfo that was already built.
     */
    public ExtensionInfo(ExtensionInfoBuilder builder) {
        statusId = builder.statusId;
        enabled = builder.enabled;
        isDept = builder.isDept;
        companyUserId = builder.companyUserId;
        firstName = builder.firstName;
        lastName = builder.lastName;
        mobileAppEnabled = builder.mobileAppEnabled;
        abbreviatedDialingId = builder.abbreviatedDialingId;
        dialedNumber = builder.dialedNumber;
        followMeGroupId = builder.followMeGroupId;
        dnd = builder.dnd;
        followMeGroupCount = builder.followMeGroupCount;
        offnetNumber = builder.offnetNumber;
    }

    public String getCompanyUserId() {
        return companyUserId;
    }

    /**
     * Joins first and last name with one space; string concatenation turns a missing name into the
     * text null, so first name Ann with no last name gives Ann null.
     */
    @SuppressWarnings("unused")
    public String getFullName() {
        return firstName + " " + lastName;
    }

    /**
     * Returns the flag set by setDept, or false when the builder never set it.
     */
    public boolean isDept() {
        return isDept;
    }


    @Override
    public String toString() {
        // Puts all thirteen fields on one line for logs and debugging.
        return "Extensions: statusId = + " + statusId + ", enabled = " + enabled + ", " +
                "isDept = " + isDept + ", companyUserId = " + companyUserId + ", " +
                "firstName = " + firstName + ", lastName = " + lastName + ", mobileAppEnabled = " + mobileAppEnabled +
                ", abbreviatedDialingId = " + abbreviatedDialingId + ", " + "dialedNumber = " + dialedNumber +
                ", followMeGroupId = " + followMeGroupId + ", dnd = " + dnd + ", followMeGroupCount = " + followMeGroupCount + ", offnetNumber = " + offnetNumber;
    }

    /**
     * <b> Construction of an Extensions list call builder objects to construct populated objects.</b> With a  builder
     * we can construct nicely immutable objects.
     */
    public static class ExtensionInfoBuilder {
        /**
         * Builder state starts at Java defaults and build copies it unchanged; no setter checks or
         * rejects its argument.
         */
        private String companyUserId, firstName, lastName;
        private String dialedNumber, offnetNumber;
        private boolean isDept, enabled;

        private int followMeGroupId, dnd, followMeGroupCount, abbreviatedDialingId;
        private int statusId, mobileAppEnabled;

        /**
         * Each call makes a fresh ExtensionInfo from the current values, so one builder can
         * produce several objects, for example when only setStatusId changes between two build
         * calls.
         */
        public ExtensionInfo build() {
            return new ExtensionInfo(this);
        }

        /**
         * Every setter stores its argument and returns this builder, so calls can be chained
         * before build.
         */
        public ExtensionInfoBuilder setStatusId(final int statusId) {
            this.statusId = statusId;
            return this;
        }

        public ExtensionInfoBuilder setAbbreviatedDialingId(final int abbreviatedDialingId) {
            this.abbreviatedDialingId = abbreviatedDialingId;
            return this;
        }

        public ExtensionInfoBuilder setCompanyUserId(final String companyUserId) {
            this.companyUserId = companyUserId;
            return this;
        }

        public ExtensionInfoBuilder setDialedNumber(final String dialedNumber) {
            this.dialedNumber = dialedNumber;
            return this;
        }

        public ExtensionInfoBuilder setDnd(final int dnd) {
            this.dnd = dnd;
            return this;
        }

        public ExtensionInfoBuilder setEnabled(final boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public ExtensionInfoBuilder setFirstName(final String firstName) {
            this.firstName = firstName;
            return this;
        }

        public ExtensionInfoBuilder setFollowMeGroupCount(final int followMeGroupCount) {
            this.followMeGroupCount = followMeGroupCount;
            return this;
        }

        public ExtensionInfoBuilder setFollowMeGroupId(final int followMeGroupId) {
            this.followMeGroupId = followMeGroupId;
            return this;
        }

        /**
         * Sets the department flag that isDept reads back.
         */
        public ExtensionInfoBuilder setDept(final boolean dept) {
            isDept = dept;
            return this;
        }

        public ExtensionInfoBuilder setLastName(final String lastName) {
            this.lastName = lastName;
            return this;
        }

        public ExtensionInfoBuilder setMobileAppEnabled(final int mobileAppEnabled) {
            this.mobileAppEnabled = mobileAppEnabled;
            return this;
        }

        public ExtensionInfoBuilder setOffnetNumber(final String offnetNumber) {
            this.offnetNumber = offnetNumber;
            return this;
        }
    }
}
