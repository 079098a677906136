/*
 * Holds one forwarding number with a label, an enabled flag, a priority and a timeout, and is
 * created only through FindMeNumberBuilder because the constructor is protected. It has no
 * setters; each with* method fills a new builder with all five current values, replaces one of
 * them and builds a new instance, leaving the receiver unchanged. Callers must therefore keep the
 * returned object, for example by putting it into the list slot that held the old entry.
 */
package com.belrorix.voxox.internal.datatypes;

/**
 * A find-me number entry; the with* methods return modified copies.
 */
public class FindMeNumber {

    private long timeout, priority;
    private boolean enabled;
    private String label, offnetNumber;

    /**
     * Copies the five builder values and keeps no reference to the builder.
     */
    protected FindMeNumber(FindMeNumberBuilder builder) {
        timeout = builder.timeout;
        enabled = builder.enabled;
        label = builder.label;
        offnetNumber = builder.offnetNumber;
        priority = builder.priority;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLabel() {
        return label;
    }

    public String getOffnetNumber() {
        return offnetNumber;
    }

    public long getPriority() {
        return priority;
    }

    public long getTimeout() {
        return timeout;
    }


    /**
     * Copies every field except enabled, which comes from the argument; all four with* methods
     * repeat this copy pattern, so a new field must be added to each of them.
     */
    public FindMeNumber withEnabled(final boolean enabled) {
        final FindMeNumberBuilder findMeNumber = new FindMeNumberBuilder();
        findMeNumber.setEnabled(enabled);
        findMeNumber.setTimeout(timeout);
        findMeNumber.setLabel(label);
        findMeNumber.setOffnetNumber(offnetNumber);
        findMeNumber.setPriority(priority);
        return findMeNumber.build();
    }

    public FindMeNumber withLabel(final String label) {
        final FindMeNumberBuilder findMeNumber = new FindMeNumberBuilder();
        findMeNumber.setEnabled(enabled);
        findMeNumber.setTimeout(timeout);
        findMeNumber.setLabel(label);
        findMeNumber.setOffnetNumber(offnetNumber);
        findMeNumber.setPriority(priority);
        return findMeNumber.build();
    }


    public FindMeNumber withOffnetNumber(final String offnetNumber) {
        final FindMeNumberBuilder findMeNumber = new FindMeNumberBuilder();
        findMeNumber.setEnabled(enabled);
        findMeNumber.setTimeout(timeout);
        findMeNumber.setLabel(label);
        findMeNumber.setOffnetNumber(offnetNumber);
        findMeNumber.setPriority(priority);
        return findMeNumber.build();
    }

    /**
     * Takes an int that widens to the long priority field; for example withPriority(2) on an entry
     * with priority 100 returns a copy with priority 2 and the same other values.
     */
    public FindMeNumber withPriority(final int priority) {
        final FindMeNumberBuilder findMeNumber = new FindMeNumberBuilder();
        findMeNumber.setEnabled(enabled);
        findMeNumber.setTimeout(timeout);
        findMeNumber.setLabel(label);
        findMeNumber.setOffnetNumber(offnetNumber);
        findMeNumber.setPriority(priority);
        return findMeNumber.build();
    }

    @Override
    public String toString() {
        // Renders all five fields in braces for logging.
        return "FindMeNumber { " + "{offnetNumber : " + getOffnetNumber() + "} " + "{Label : " + getLabel() +
                "} " + "{Enable : " + isEnabled() + "} " + "{Priority : " + getPriority() +
                "} " + "{Timeout : " + getTimeout() + "} " +  " } ";
    }

    public static class FindMeNumberBuilder {
        private long timeout, priority;
        /**
         * Defaults: enabled is true, label and offnetNumber are empty strings rather than null,
         * and timeout and priority are 0, so a bare build() gives an enabled entry with empty
         * texts.
         */
        private boolean enabled = true;
        private String label = "", offnetNumber = "";

        public FindMeNumber build() {
            return new FindMeNumber(this);
        }

        public FindMeNumberBuilder setEnabled(final boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public FindMeNumberBuilder setLabel(final String label) {
            this.label = label;
            return this;
        }

        public FindMeNumberBuilder setOffnetNumber(final String offnetNumber) {
            this.offnetNumber = offnetNumber;
            return this;
        }

        public FindMeNumberBuilder setPriority(final long priority) {
            this.priority = priority;
            return this;
        }
        public FindMeNumberBuilder setTimeout(final long timeout) {
            this.timeout = timeout;
            return this;
        }

    }
}
