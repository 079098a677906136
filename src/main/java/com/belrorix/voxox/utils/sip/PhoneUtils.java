/*
 * Static helpers for calls that resolve a number to a display entry and pull values out of SIP
 * addresses and SIP INFO payloads. A call's number flows from addCallEntryIfPresent through
 * addContactEntry, which parses it with PhoneNumberParser, looks the normalized form up in
 * CallData, fetches an avatar from AvatarManager and appends a built DisplayNameInfo to the
 * caller's list. The remaining methods are standalone scans of raw payload text, returning null or
 * -1 when their key is missing.
 */
package com.belrorix.voxox.utils.sip;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.belrorix.voxox.internal.AvatarManager;
import com.belrorix.voxox.internal.CallData;
import com.belrorix.voxox.internal.datatypes.DisplayNameInfo;
import com.belrorix.voxox.internal.datatypes.PhoneNumber;
import com.belrorix.voxox.sip.PhoneNumberParser;
import com.belrorix.voxox.sip.SipCall;

import app.util2.AppLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class PhoneUtils {

    /**
     * A null call adds nothing; otherwise exactly one entry is appended.
     */
    public static void addCallEntryIfPresent(final ArrayList<DisplayNameInfo> entryList, final SipCall currentCall) {
        if (currentCall != null) {
            addFromCallInfo(entryList, currentCall);
        }
    }

    private static void addContactEntry(final ArrayList<DisplayNameInfo> entryList, final String number) {
        // The number is parsed and looked up twice, once here and again inside loadCallerBitmap.
        final PhoneNumber matchingContact = lookupPhoneNumber(number);
        String displayName;
        final boolean useNumber;
        // With a matching contact, the shown text is the contact's normalized number and its match
        // flag decides the phone default; without one, the raw number is shown and the phone
        // default is forced on.
        if (matchingContact != null) {
            displayName = matchingContact.getNormalizedNumber();
            useNumber = matchingContact.isNumberMatching();
        } else {
            displayName = number;
            useNumber = true;
        }

        final Bitmap photo = PhoneUtils.loadCallerBitmap(number);
        final DisplayNameInfo.DisplayNameInfoBuilder builder = new DisplayNameInfo.DisplayNameInfoBuilder();
        builder.setDisplayName(displayName);
        builder.setDefaultToPhone(useNumber);
        builder.setPhoto(photo);
        entryList.add(builder.build());
    }

    private static void addFromCallInfo(final ArrayList<DisplayNameInfo> entryList, final SipCall currentCall) {
        final String phoneNo = currentCall.getPhoneNumber();
        addContactEntry(entryList, phoneNo);
    }


    /**
     * Returns the text after the first occurrence of the delimiter, cut at the first '@'; for
     * example, "sip:1001@host" with "sip:" gives "1001". A null input, a missing delimiter, or a
     * remainder made only of '@' characters yields null, since split then drops every empty token
     * and returns an empty array; an empty remainder yields "".
     */
    private static String extractValueAfter(final String delimiter, final String phoneNo) {
        if (phoneNo != null) {
            final int receiverLength = delimiter.length();
            // The delimiter may appear anywhere in the input, not only at the start.
            final int startReceiver = phoneNo.indexOf(delimiter);
            if (startReceiver >= 0) {
                final String subJid = phoneNo.substring(startReceiver + receiverLength);
                final String[] tokens = subJid.split("@");

                if (tokens.length > 0) {
                    return tokens[0];
                }
            }
        }

        return null;
    }

    public static String getPushCallId(final String phoneNo) {
        return extractValueAfter("pushcall", phoneNo);
    }

    public static String getSipUser(final String phoneNo) {
        return extractValueAfter("sip:", phoneNo);
    }


    public static Bitmap loadCallerBitmap(final String rawPhoneNumber) {
        final PhoneNumberParser.ParsedNumber numberInfo = PhoneNumberParser.parse(rawPhoneNumber);
        final String normalizedNumber = numberInfo.normalizedNumber;
        final PhoneNumber contactNumber = CallData.INSTANCE.findPhoneNumber(normalizedNumber);
        final Bitmap photo = AvatarManager.INSTANCE.getContactAvatarForNumber(contactNumber, AvatarManager.AvatarStyle.Transparent);
        return photo;
    }

    public static PhoneNumber lookupPhoneNumber(final String rawPhoneNumber) {
        final PhoneNumberParser.ParsedNumber numberInfo = PhoneNumberParser.parse(rawPhoneNumber);
        final String normalizedNumber = numberInfo.normalizedNumber;
        final PhoneNumber contactNumber = CallData.INSTANCE.findPhoneNumber(normalizedNumber);
        return contactNumber;
    }

    /**
     * Reads exactly one character after the key, so "callRecordingOn=1" and "callRecordingOn=12"
     * both give 1. It returns -1 when the key is missing or that character does not parse as an
     * integer.
     */
    public static int getCallRecordingOn(final String sipInfoData) {
        int callRecordingOn = -1;

        final String CALL_RECORDING_ON_KEY = "callRecordingOn=";
        final int index = sipInfoData.indexOf(CALL_RECORDING_ON_KEY);
        if (index != -1) {
            final String callRecordingOnStr = sipInfoData.substring(index + CALL_RECORDING_ON_KEY.length(), index + CALL_RECORDING_ON_KEY.length() + 1);

            if (!TextUtils.isEmpty(callRecordingOnStr)) {
                try {
                    callRecordingOn = Integer.valueOf(callRecordingOnStr);
                    AppLog.debug("CallsUtils", "getSipInfoCallRecordingOnData() : callRecordingOn = " + callRecordingOn);
                } catch (final NumberFormatException e) {
                    AppLog.debugWithException("CallsUtils", "getSipInfoCallRecordingOnData()", e);
                }
            }
        }

        return callRecordingOn;
    }


    /**
     * Takes everything after the key up to the end of the input, then URL-decodes it as UTF-8, so
     * both "%20" and "+" become spaces; returns null if the key is absent.
     */
    public static String getHttpListenerId(final String sipInfoMethodData) {
        String httpListenerId = null;

        // The key is matched in its percent-encoded form, because the payload is searched before
        // any decoding.
        final String HTTP_LISTENER_ID_KEY = "Http%20listener%20started&httpListenerId=";

        final int indexOfDelimiter = sipInfoMethodData.indexOf(HTTP_LISTENER_ID_KEY);
        if (indexOfDelimiter != -1) {
            httpListenerId = sipInfoMethodData.substring(indexOfDelimiter + HTTP_LISTENER_ID_KEY.length());
            try {
                httpListenerId = URLDecoder.decode(httpListenerId, "UTF-8");
            } catch (final UnsupportedEncodingException e) {
                // keep the undecoded value
            }
        }

        AppLog.info("CallsUtils", "getSipInfoHttpListenerStartedData() : sipInfoMethodData = " + sipInfoMethodData + ", httpListenerId = " + httpListenerId);

        return httpListenerId;
    }

    /**
     * A plain substring test on the still-encoded payload; the position of the match is not used.
     */
    public static boolean isOncallMenu(final String sipInfoMethodData){
        final String PRESSING_0 = "Oncall%20Menu";
        final int indexOfDelimiter = sipInfoMethodData.indexOf(PRESSING_0);
        final boolean isOncallMenu = indexOfDelimiter!=-1;
        AppLog.debug("CallsUtils", "getSipInfoOncallMenuData() : OncallMenu = " + isOncallMenu + ", sipInfoMethodData = " + sipInfoMethodData);
        return isOncallMenu;
    }

}
