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
        d.a.d.a.n aPhoneNumber = PhoneNumberHelper.parseFromString(number);
        if ( aPhoneNumber != null ) {
            final d.a.d.a.i_2 util = d.a.d.a.i_2.t();
            regionCode = util.B(aPhoneNumber);
            if ( !TextUtils.isEmpty(regionCode) ) {
                countryName = new Locale("", regionCode).getDisplayCountry();
                dialCode = '+' + String.valueOf(aPhoneNumber.c());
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
