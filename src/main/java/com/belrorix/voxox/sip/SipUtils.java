/*
 * Builds SIP URI strings from a phone number, a username, or a transport with host and port, using
 * stateless static helpers.
 */
package com.belrorix.voxox.sip;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

final class SipUtils {
    static String encodeUriUser(String value) {
        // Characters in the second argument stay as they are; everything else is percent-encoded.
        return Uri.encode(value, "&=+$,;?/-_.!~*'()");
    }

    static String hostPort(String host, int port) {
        return host + ":" + String.valueOf(port);
    }

    static String buildSipUriFromPhone(String phone, String host, int port) {
        // Separators are stripped before encoding, so "555-1234" with host "h" and port 5060 gives
        // "sip:5551234@h:5060".
        return "sip:" + encodeUriUser(PhoneNumberUtils.stripSeparators(phone)) + "@" + host + ":" + String.valueOf(port);
    }

    static String buildSipUri(String username, String host) {
        return "sip:" + username + "@" + host;
    }

    static String buildSipUriWithTransport(SipTypes.TransportType type, String host, int port) {
        return "sip:" + host + ":" + port + SipTypes.TransportType.getTransportParam(type);
    }
}
