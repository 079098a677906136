/*
 * Parses a phone number once in the constructor and derives its region code, country display name
 * and dial code from the result.
 */
package com.belrorix.voxox.internal.datatypes;

import android.text.TextUtils;

import java.util.Locale;

import app.util2.PhoneNumberHelper;

/**
 * Information on a phone number: region code, dial code and country name.
 */
public final class PhoneNumberInfo {
    private final String phoneNumber;
    private String countryName, regionCode, dialCode;

    public PhoneNumberInfo(final String number) {
        phoneNumber = number;
        com.google.i18n.phonenumbers.Phonenumber.PhoneNumber aPhoneNumber = PhoneNumberHelper.parseFromString(number);
        // When parsing fails, all derived fields stay null; when no region is found, the country
        // name and dial code stay null, so isCountryKnown returns false.
        if ( aPhoneNumber != null ) {
            final com.google.i18n.phonenumbers.PhoneNumberUtil util = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
            regionCode = util.getRegionCodeForNumber(aPhoneNumber);
            if ( !TextUtils.isEmpty(regionCode) ) {
                countryName = new Locale("", regionCode).getDisplayCountry();
                // A char plus a String gives text, so country code 44 becomes +44.
                dialCode = '+' + String.valueOf(aPhoneNumber.getCountryCode());
            }
        }
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getDialCode() {
        return dialCode;
    }

    public boolean isCountryKnown() {
        return !TextUtils.isEmpty(countryName);
    }
}
