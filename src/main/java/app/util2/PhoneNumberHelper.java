/*
 * Normalizes, validates and formats phone number strings with libphonenumber, using the
 * upper-cased session value from SessionManager.getSessionPhone as the default region for numbers
 * without a leading plus. Most parsing goes through parseNumber, which first reads the digits as
 * an international number by prepending '+', then falls back to the session country.
 * parseFromString, getCountryCallingCode, getNationalNumber and getCountryIsoCode all build on
 * that path. Display formatting picks international or national style from where the parsed
 * country code came from. Digit-only helpers such as lastNineDigits supply the key for number
 * comparison and for de-duplicating a contact's phone rows read from the contacts provider.
 */
package app.util2;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Patterns;

import com.digi.omni.R;
import com.belrorix.voxox.internal.CallData;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.datatypes.PhoneNumber;
import com.belrorix.voxox.internal.datatypes.PhoneNumberInfo2;
import com.belrorix.voxox.utils.sip.PhoneFormats;

import java.util.ArrayList;
import java.util.HashMap;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Static helpers only; the parsing helpers fetch the PhoneNumberUtil singleton on each call rather
 * than keeping it.
 */
public final class PhoneNumberHelper {
    /**
     * Strips everything except '+' and digits, then parses with the session country as region, so
     * a number with a leading plus is read by its own country code instead. Any parse failure
     * yields false, as does a parsed number that is not valid.
     */
    public static boolean isValidForDefaultCountry(String number) {
        String defaultCountry = SessionManager.INSTANCE.getSessionPhone().toUpperCase();
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String digits = stripToPlusAndDigits(number);
        boolean valid = false;
        try {
            return phoneUtil.isValidNumber(phoneUtil.parseAndKeepRawInput(digits, defaultCountry));
        } catch (NumberParseException ignored) {
            return valid;
        }
    }

    /**
     * Uses Android's loose phone pattern, which accepts digits mixed with common separators and a
     * leading plus; a null argument throws NullPointerException from matcher.
     */
    public static boolean isPhoneLike(String number) {
        return Patterns.PHONE.matcher(number).matches();
    }

    // Maps letters to their phone keypad digits; characters without a keypad digit are dropped.
    public static String toKeypadDigits(String text) {
        StringBuilder sb = new StringBuilder();
        // Null or empty input gives an empty string.
        if (!TextUtils.isEmpty(text)) {
            String trim = text.trim();
            // A leading "call" in any letter case is cut off, so "Call 1-800-FLOWERS" becomes
            // "18003569377": the space and dashes are dropped and F,L,O,W,E,R,S map to
            // 3,5,6,9,3,7,7.
            if (trim.toLowerCase().startsWith("call")) {
                trim = trim.substring(4);
            }
            // The plus is kept only when it is the very first character after that cut; any later
            // '+' falls into the default branch and is dropped.
            if (trim.startsWith("+")) {
                sb.append("+");
            }
            for (char c : trim.toLowerCase().toCharArray()) {
                switch (c) {
                    case '0':
                        sb.append("0");
                        break;
                    case '1':
                        sb.append("1");
                        break;
                    case '2':
                        sb.append("2");
                        break;
                    case '3':
                        sb.append("3");
                        break;
                    case '4':
                        sb.append("4");
                        break;
                    case '5':
                        sb.append("5");
                        break;
                    case '6':
                        sb.append("6");
                        break;
                    case '7':
                        sb.append("7");
                        break;
                    case '8':
                        sb.append("8");
                        break;
                    case '9':
                        sb.append("9");
                        break;
                    default:
                        // Letters follow the standard keypad grouping, with p-s and w-z mapping
                        // four letters each; spaces, punctuation and any other character produce
                        // nothing.
                        switch (c) {
                            case 'a':
                            case 'b':
                            case 'c':
                                sb.append("2");
                                break;
                            case 'd':
                            case 'e':
                            case 'f':
                                sb.append("3");
                                break;
                            case 'g':
                            case 'h':
                            case 'i':
                                sb.append("4");
                                break;
                            case 'j':
                            case 'k':
                            case 'l':
                                sb.append("5");
                                break;
                            case 'm':
                            case 'n':
                            case 'o':
                                sb.append("6");
                                break;
                            case 'p':
                            case 'q':
                            case 'r':
                            case 's':
                                sb.append("7");
                                break;
                            case 't':
                            case 'u':
                            case 'v':
                                sb.append("8");
                                break;
                            case 'w':
                            case 'x':
                            case 'y':
                            case 'z':
                                sb.append("9");
                                break;
                            default:
                                break;
                        }
                        break;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Reads the digits as international first (a plus is prepended if missing) and only if that is
     * not a valid number re-parses them against the session country. Both attempts require
     * isValidNumber, so a syntactically fine but invalid number yields null.
     */
    private static Phonenumber.PhoneNumber parseNumber(PhoneNumberUtil phoneUtil, String number) {
        Phonenumber.PhoneNumber parseForUnknownCountry = parseForUnknownCountry(phoneUtil, number);
        return parseForUnknownCountry == null ? parseWithDefaultCountry(phoneUtil, number) : parseForUnknownCountry;
    }

    /**
     * Compares only the trailing nine digits after all non-digits are removed, so "+1 (555)
     * 123-4567" and "5551234567" match because both reduce to "551234567". A null or digitless
     * first argument never matches, and a null second argument compares unequal.
     */
    public static boolean isSameNumber(String first, String second) {
        String lastNineDigits = lastNineDigits(first);
        if (!TextUtils.isEmpty(lastNineDigits)) {
            return lastNineDigits.equals(lastNineDigits(second));
        }
        return false;
    }

    /**
     * Only the part before the first ',' or '#' is formatted; the rest is re-appended unchanged at
     * the end. Empty or null input returns an empty string.
     */
    public static String formatForDisplay(String number) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        String tag = "PhoneNumberUtils";
        // The limit of 2 keeps everything after the first separator together in the second
        // element, including further ',' or '#' characters.
        String[] split = number.split("[,#]", 2);
        String mainPart = split[0];
        String formatted = null;
        if (isPhoneLike(mainPart)) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            String stripToPlusAndDigits = stripToPlusAndDigits(mainPart);
            // Returns the calling code when the digits, read with a plus, form a valid number, and
            // -1 otherwise.
            int guessCountryCode = guessCountryCode(phoneUtil, stripToPlusAndDigits);
            Phonenumber.PhoneNumber parseWithDefaultCountry = parseWithDefaultCountry(phoneUtil, stripToPlusAndDigits);
            if (parseWithDefaultCountry != null) {
                // The style depends on how the session-country parse obtained its country code, as
                // recorded by parseAndKeepRawInput.
                switch (parseWithDefaultCountry.getCountryCodeSource()) {
                    case FROM_NUMBER_WITH_PLUS_SIGN:
                        formatted = phoneUtil.format(parseWithDefaultCountry, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                        break;
                    case FROM_NUMBER_WITHOUT_PLUS_SIGN:
                    // For numbers read without a plus, international style is used only when the
                    // plus-prefixed guess gives a valid number with the same country code; e.g.
                    // parsed code 1 and guess 1 gives international, while a guess of -1 or any
                    // other code gives national style.
                    case FROM_DEFAULT_COUNTRY:
                        if (parseWithDefaultCountry.getCountryCode() == guessCountryCode) {
                            formatted = phoneUtil.format(parseWithDefaultCountry, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                        } else {
                            formatted = phoneUtil.format(parseWithDefaultCountry, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                        }
                        break;
                    // Numbers dialled with an international access prefix are passed through as
                    // the full original input.
                    case FROM_NUMBER_WITH_IDD:
                        formatted = number;
                        break;
                    default:
                        break;
                }
            } else if (guessCountryCode > 0) {
                try {
                    formatted = phoneUtil.format(phoneUtil.parse("+" + stripToPlusAndDigits, null), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                } catch (NumberParseException ignored) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("formatNumberForDisplay() : ");
                    sb.append((String) null);
                    sb.append(" could not be parsed");
                    AppLog.debug("PhoneNumberUtils", sb.toString());
                }
            }
        }
        // If nothing could be formatted, the original input is returned as is; otherwise the
        // separator suffix is re-attached.
        if (TextUtils.isEmpty(formatted)) {
            formatted = number;
        } else if (split.length > 1) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append(formatted);
            // Taking the substring from the main part's length keeps the separator itself, so
            // "5551234567,22" regains ",22" after the formatted main part.
            sb2.append(number.substring(mainPart.length()));
            formatted = sb2.toString();
        }
        StringBuilder sb3 = new StringBuilder();
        sb3.append("formatNumberForDisplay(): converted ");
        sb3.append(number);
        sb3.append(" to ");
        sb3.append(formatted);
        AppLog.info(tag, sb3.toString());
        return formatted;
    }

    /**
     * Builds a fresh PhoneFormats from the phoneformats XML resource on each call and looks up the
     * given key; getCountryIsoCode passes a '+'-prefixed calling code here.
     */
    public static PhoneFormats.CountryInfo getPhoneFormatInfo(String countryCode) {
        return new PhoneFormats(VoxoxApp.getInstance().getApplicationContext().getResources().getXml(R.xml.phoneformats)).getCountryInfo(countryCode);
    }

    /**
     * Passes the session value as is, not upper-cased as the parse helpers do.
     */
    public static String getLocalCountryFormat() {
        return formatForCountry(SessionManager.INSTANCE.getSessionPhone());
    }

    /**
     * Parses the phoneformats XML resource anew on every call.
     */
    public static String formatForCountry(String country) {
        return new PhoneFormats(VoxoxApp.getInstance().getResources().getXml(R.xml.phoneformats)).getCountryFormat(country);
    }

    /**
     * Produces a string such as "+44" from the parsed country code, or an empty string when
     * parseFromString finds no valid number.
     */
    public static String getCountryCallingCode(String number) {
        Phonenumber.PhoneNumber parseFromString = parseFromString(number);
        if (parseFromString != null) {
            return "+" + parseFromString.getCountryCode();
        }
        return "";
    }

    /**
     * libphonenumber keeps the national number as a long, so leading zeros are lost; when the
     * number is flagged with an Italian leading zero they are restored from
     * getNumberOfLeadingZeros, e.g. national 612345678 with one zero gives "0612345678". An
     * unparseable number gives an empty string.
     */
    public static String getNationalNumber(String number) {
        String nationalNumber;
        Phonenumber.PhoneNumber parseFromString = parseFromString(number);
        String leadingZeros = "";
        if (parseFromString != null) {
            if (parseFromString.isItalianLeadingZero()) {
                int zeroCount = parseFromString.getNumberOfLeadingZeros();
                for (int i = 0; i < zeroCount; i++) {
                    leadingZeros = leadingZeros + "0";
                }
            }
            nationalNumber = leadingZeros + parseFromString.getNationalNumber();
        } else {
            nationalNumber = leadingZeros;
        }
        return nationalNumber;
    }

    /**
     * Looks the number up in CallData; if found, its best number (or the input when that is empty)
     * is formatted for display, and if not found the input is returned unformatted.
     */
    public static String getDisplayNumber(String number) {
        PhoneNumber findPhoneNumber = CallData.INSTANCE.findPhoneNumber(number);
        String bestNumber;
        if (findPhoneNumber != null) {
            bestNumber = findPhoneNumber.getBestNumber();
            if (TextUtils.isEmpty(bestNumber)) {
                bestNumber = number;
            }
        } else {
            bestNumber = null;
        }
        return bestNumber != null ? formatForDisplay(bestNumber) : number;
    }

    /**
     * Returns the E.164 form only for a valid number; parse errors and invalid numbers both give
     * null. The country is upper-cased before use, so it must not be null.
     */
    public static String toE164(String number, String country) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String e164 = null;
        try {
            Phonenumber.PhoneNumber parsed = phoneUtil.parse(number, country.toUpperCase());
            if (phoneUtil.isValidNumber(parsed)) {
                e164 = phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
        } catch (NumberParseException ignored) {
        }
        return e164;
    }

    /**
     * The region is derived from the calling code alone, and getRegionCodeForCountryCode returns
     * the main region for codes shared by several regions (for code 1 that is "US"). Parse errors
     * and invalid numbers give null.
     */
    public static String getRegionForNumber(String number, String country) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String region = null;
        try {
            Phonenumber.PhoneNumber parsed = phoneUtil.parse(number, country.toUpperCase());
            if (phoneUtil.isValidNumber(parsed)) {
                region = phoneUtil.getRegionCodeForCountryCode(parsed.getCountryCode());
            }
        } catch (NumberParseException ignored) {
        }
        return region;
    }

    /**
     * Maps the parsed calling code, written as e.g. "+44", to the code of the matching
     * phoneformats entry and upper-cases it; an unparseable number gives an empty string.
     */
    public static String getCountryIsoCode(String number) {
        Phonenumber.PhoneNumber parseFromString = parseFromString(number);
        if (parseFromString != null) {
            return getPhoneFormatInfo("+" + parseFromString.getCountryCode()).getCode().toUpperCase();
        }
        return "";
    }

    /**
     * Keeps only digits and, when more than 15 remain, the last 15; a 17-digit result loses its
     * first two digits. Null input returns null.
     */
    public static String trimToFifteenDigits(String number) {
        if (number == null) {
            return null;
        }
        String replaceAll = number.replaceAll("[^0-9]", "");
        int length = replaceAll.length();
        if (length > 15) {
            replaceAll = replaceAll.substring(replaceAll.length() - 15);
        }
        return replaceAll;
    }

    /**
     * Null input returns null; '+' is kept wherever it appears, not just at the start.
     */
    public static String stripToPlusAndDigits(String number) {
        if (number == null) {
            return null;
        }
        return number.replaceAll("[^+0-9]", "");
    }

    /**
     * Null input returns null; all non-digit characters, including '+', are removed.
     */
    public static String stripToDigits(String number) {
        if (number == null) {
            return null;
        }
        return number.replaceAll("[^0-9]", "");
    }

    /**
     * Keeps only digits; nine or fewer are returned whole, so "12-34" gives "1234". This is the
     * equality key for isSameNumber and the de-duplication key in getContactPhoneNumbers.
     */
    public static String lastNineDigits(String number) {
        if (number == null) {
            return null;
        }
        String replaceAll = number.replaceAll("[^0-9]", "");
        return replaceAll.length() > 9 ? replaceAll.substring(replaceAll.length() - 9) : replaceAll;
    }

    /**
     * Uses the upper-cased session value as the region for formatToE164.
     */
    public static String formatForDefaultCountry(String number) {
        return formatToE164(number, SessionManager.INSTANCE.getSessionPhone().toUpperCase());
    }

    /**
     * Non-phone-like input is returned unchanged, suffix included. A main part that already starts
     * with '+' is returned as stripped digits without validation and without its ','/'#' suffix.
     * Otherwise it tries the given country, then an international reading, and falls back to the
     * stripped digits when neither is valid.
     */
    public static String formatToE164(String number, String country) {
        String plus = "+";
        String[] split = number.split("[,#]", 2);
        String mainPart = split[0];
        if (!isPhoneLike(mainPart)) {
            return number;
        }
        String stripToPlusAndDigits = stripToPlusAndDigits(mainPart);
        if (stripToPlusAndDigits.startsWith(plus, 0)) {
            return stripToPlusAndDigits;
        }
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber parseWithCountry = parseWithCountry(phoneUtil, stripToPlusAndDigits, country);
        if (parseWithCountry == null) {
            parseWithCountry = parseForUnknownCountry(phoneUtil, stripToPlusAndDigits);
        }
        return parseWithCountry != null ? phoneUtil.format(parseWithCountry, PhoneNumberUtil.PhoneNumberFormat.E164) : stripToPlusAndDigits;
    }

    /**
     * A null region forces the digits to carry their own country code, so a plus is prepended when
     * missing. On success the country code source is set to FROM_NUMBER_WITH_PLUS_SIGN even when
     * the plus was added here.
     */
    private static Phonenumber.PhoneNumber parseForUnknownCountry(PhoneNumberUtil phoneUtil, String number) {
        Phonenumber.PhoneNumber parsed;
        String tag = "PhoneNumberUtils";
        String plus = "+";
        try {
            parsed = phoneUtil.parse(!number.startsWith(plus, 0) ? plus + number : number, null);
            if (!phoneUtil.isValidNumber(parsed)) {
                AppLog.debug(tag, "getPhoneNumberForUnknownCountry() : " + number + " could not be parsed into valid number");
                return null;
            }
        } catch (NumberParseException ignored) {
            AppLog.debug(tag, "getPhoneNumberForUnknownCountry() : " + number + " could not be parsed");
            return null;
        }
        parsed.setCountryCodeSource(Phonenumber.PhoneNumber.CountryCodeSource.FROM_NUMBER_WITH_PLUS_SIGN);
        return parsed;
    }

    /**
     * Cuts the input at the first character outside the allowed digits, plus sign and separators,
     * so "5551234ext9" keeps only "5551234"; the remaining part must still look like a phone
     * number after stripping, or null is returned.
     */
    public static Phonenumber.PhoneNumber parseFromString(String number) {
        String[] split = number.split("[^+.()0-9- ]", 2);
        String mainPart = split[0];
        String stripToPlusAndDigits = stripToPlusAndDigits(mainPart);
        if (isPhoneLike(stripToPlusAndDigits)) {
            return parseNumber(PhoneNumberUtil.getInstance(), stripToPlusAndDigits);
        }
        AppLog.debug("PhoneNumberUtils", "getPhoneNumberObjectFromString(): " + number + " is not a valid phone number");
        return null;
    }

    /**
     * Uses the upper-cased session value as the region.
     */
    private static Phonenumber.PhoneNumber parseWithDefaultCountry(PhoneNumberUtil phoneUtil, String number) {
        return parseWithCountry(phoneUtil, number, SessionManager.INSTANCE.getSessionPhone().toUpperCase());
    }

    /**
     * parseAndKeepRawInput also records the country code source that formatForDisplay switches on;
     * invalid numbers and parse errors both give null.
     */
    private static Phonenumber.PhoneNumber parseWithCountry(PhoneNumberUtil phoneUtil, String number, String country) {
        AppLog.info("PhoneNumberUtils", "getPhoneNumberUsingDefaultCountry() : default country = " + country);
        try {
            Phonenumber.PhoneNumber parsed = phoneUtil.parseAndKeepRawInput(number, country);
            if (phoneUtil.isValidNumber(parsed)) {
                return parsed;
            }
            return null;
        } catch (NumberParseException ignored) {
            return null;
        }
    }

    /**
     * Projection for the contacts phone query: data1 is the number, data4 the normalized number,
     * data3 the custom label and data2 the type code.
     */
    private static final String[] PHONE_DATA_COLUMNS = {"data1", "data4", "data3", "data2"};

    /**
     * Unlike isValidForDefaultCountry, the raw input is parsed without stripping and the region is
     * used exactly as passed.
     */
    public static boolean isValidInCountry(String number, String country) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        boolean valid = false;
        try {
            return phoneUtil.isValidNumber(phoneUtil.parse(number, country));
        } catch (NumberParseException ignored) {
            return valid;
        }
    }

    /**
     * Counts every character, separators included, so "1-2-3" with five characters passes.
     */
    public static boolean hasMinimumLength(String number) {
        return number.length() >= 5;
    }

    /**
     * Queries the contacts provider for the contact's phone rows and keeps only the first row per
     * last-nine-digits key, so one number stored in two formats appears once. Because values come
     * from a HashMap, the list order is unspecified. A null or empty id, or a null cursor, yields
     * an empty list.
     */
    public static ArrayList<PhoneNumberInfo2> getContactPhoneNumbers(String contactId) {
        HashMap hashMap = new HashMap();
        if (!TextUtils.isEmpty(contactId)) {
            Cursor query = VoxoxApp.getInstance().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_DATA_COLUMNS, "contact_id = ?", new String[]{contactId}, null);
            if (query != null) {
                try {
                    if (query.moveToFirst()) {
                        do {
                            String number = query.getString(query.getColumnIndex("data1"));
                            String normalizedNumber = query.getString(query.getColumnIndex("data4"));
                            int type = query.getInt(query.getColumnIndex("data2"));
                            String label = query.getString(query.getColumnIndex("data3"));
                            // Rows without a custom label get the localized name of their phone
                            // type.
                            if (TextUtils.isEmpty(label)) {
                                label = VoxoxApp.getInstance().getResources().getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type));
                            }
                            String lastNineDigits = lastNineDigits(number);
                            if (!hashMap.containsKey(lastNineDigits)) {
                                PhoneNumberInfo2.PhoneNumberInfoBuilder phoneNumberInfoBuilder = new PhoneNumberInfo2.PhoneNumberInfoBuilder();
                                phoneNumberInfoBuilder.setRawNumber(number);
                                phoneNumberInfoBuilder.setDisplayNumber(normalizedNumber);
                                phoneNumberInfoBuilder.setExtension(label);
                                hashMap.put(lastNineDigits, phoneNumberInfoBuilder.build());
                            }
                        } while (query.moveToNext());
                    }
                } finally {
                    // Closing in finally releases the cursor even when a column read throws.
                    query.close();
                }
            }
        }
        return new ArrayList<>(hashMap.values());
    }

    /**
     * Returns the calling code when the digits, read with a leading plus, form a valid number;
     * parse failures and invalid numbers give -1.
     */
    private static int guessCountryCode(PhoneNumberUtil phoneUtil, String number) {
        String withPlus;
        boolean valid;
        String plus = "+";
        Phonenumber.PhoneNumber parsed = null;
        if (!number.startsWith(plus)) {
            withPlus = plus + number;
        } else {
            withPlus = number;
        }
        try {
            parsed = phoneUtil.parse(withPlus, null);
            valid = phoneUtil.isValidNumber(parsed);
        } catch (NumberParseException e) {
            valid = false;
            StringBuilder sb = new StringBuilder();
            sb.append("guessCountryCodeForNumber() : ");
            sb.append(number);
            sb.append(" could not be parsed: ");
            sb.append(e.getMessage());
            AppLog.debug("PhoneNumberUtils", sb.toString());
        }
        if (valid) {
            return parsed.getCountryCode();
        }
        return -1;
    }

    /**
     * Drops as many leading characters as the local country format string has and returns the rest
     * only when exactly three characters remain; e.g. with a two-character format, "12345" gives
     * "345". Otherwise, or when the number is no longer than the format, the input is returned.
     */
    public static String stripDefaultPrefix(String number) {
        String localCountryFormat = getLocalCountryFormat();
        if (number.length() <= localCountryFormat.length()) {
            return number;
        }
        String substring = number.substring(localCountryFormat.length());
        if (3 == substring.length()) {
            return substring;
        }
        return number;
    }
}
