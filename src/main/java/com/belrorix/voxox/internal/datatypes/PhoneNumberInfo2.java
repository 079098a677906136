/*
 * Keeps a phone number in raw, display and normalized forms, plus an extension, built through a
 * nested builder. If no normalized form is present, build() derives one with
 * PhoneNumberHelper.formatForDisplay, preferring the display number over the raw number, and then
 * the constructor copies all four fields. The builder has no setter for the normalized form, so
 * build() is where it gets its value.
 */
package com.belrorix.voxox.internal.datatypes;

import android.text.TextUtils;

import app.util2.PhoneNumberHelper;

public final class PhoneNumberInfo2
{

    public static final class PhoneNumberInfoBuilder
    {
        private String rawNumber;
        private String displayNumber;
        private String normalizedNumber;
        private String extension;


        /**
         * With display "A" and raw "B", the normalized value is formatForDisplay("A"). With only
         * raw "B" set, it is formatForDisplay("B"). With neither set, it stays null. The result is
         * written back into the builder, so a second build() on the same builder keeps it even
         * after the display or raw number is changed.
         */
        public PhoneNumberInfo2 build()
        {
            if (TextUtils.isEmpty(normalizedNumber))
            {
                if (!TextUtils.isEmpty(displayNumber))
                {
                    normalizedNumber = PhoneNumberHelper.formatForDisplay(displayNumber);
                }
                else if (!TextUtils.isEmpty(rawNumber))
                {
                    normalizedNumber = PhoneNumberHelper.formatForDisplay(rawNumber);
                }
            }
            return new PhoneNumberInfo2(this);
        }


        public PhoneNumberInfoBuilder setDisplayNumber(String displayNumberV)
        {
            this.displayNumber = displayNumberV;
            return this;
        }


        public PhoneNumberInfoBuilder setExtension(String extensionV)
        {
            this.extension = extensionV;
            return this;
        }


        public PhoneNumberInfoBuilder setRawNumber(String rawNumberV)
        {
            this.rawNumber = rawNumberV;
            return this;
        }
    }

    private final String rawNumber;
    private final String displayNumber;
    private final String normalizedNumber;
    private final String extension;

    /**
     * This constructor is public, so a caller can pass a builder directly and skip build(); in
     * that case no normalized value is derived.
     */
    public PhoneNumberInfo2(PhoneNumberInfoBuilder aBuilder)
    {
        this.rawNumber = aBuilder.rawNumber;
        this.displayNumber = aBuilder.displayNumber;
        this.normalizedNumber = aBuilder.normalizedNumber;
        this.extension = aBuilder.extension;
    }

    /**
     * Returns null when neither a display nor a raw number was set before build().
     */
    public String getNormalizedNumber()
    {
        return normalizedNumber;
    }

    public String getDisplayNumber()
    {
        return displayNumber;
    }

    public String getExtension()
    {
        return extension;
    }

    public String getRawNumber()
    {
        return rawNumber;
    }
}
