package com.belrorix.voxox.sip;

import android.telephony.PhoneNumberUtils;

/**
 * Normalises a phone number or SIP address into the dialable number used for contact look-ups.
 */
public final class PhoneNumberParser {

    public static final class ParsedNumber {
        public final String normalizedNumber;

        ParsedNumber(String normalizedNumber) {
            this.normalizedNumber = normalizedNumber;
        }
    }

    private PhoneNumberParser() {
    }

    public static ParsedNumber parse(String raw) {
        String user = SipUriParser.extractExtension(raw);
        return new ParsedNumber(PhoneNumberUtils.stripSeparators(user));
    }
}
