package com.belrorix.voxox.sip;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a SIP address such as {@code "Name" <sip:user@host:port;params>} into its display name and user part.
 */
public final class SipUriParser {

    private static final Pattern ADDRESS = Pattern.compile("\\s*(?:\"?([^\"<]*?)\"?\\s*<)?(?:sips?:)?([^@>;]*).*", Pattern.DOTALL);

    public static final class ParsedUri {
        public final String displayName;
        public final String number;

        ParsedUri(String displayName, String number) {
            this.displayName = displayName;
            this.number = number;
        }
    }

    private SipUriParser() {
    }

    public static ParsedUri parse(String uri) {
        Matcher matcher = ADDRESS.matcher(uri == null ? "" : uri);
        matcher.matches();
        return new ParsedUri(emptyIfNull(matcher.group(1)).trim(), emptyIfNull(matcher.group(2)).trim());
    }

    /**
     * @return the display name of the address, or its user part when it has none
     */
    public static String getDisplayName(String remoteContact) {
        ParsedUri parsed = parse(remoteContact);
        return TextUtils.isEmpty(parsed.displayName) ? parsed.number : parsed.displayName;
    }

    public static String extractExtension(String remoteContact) {
        return parse(remoteContact).number;
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }
}
