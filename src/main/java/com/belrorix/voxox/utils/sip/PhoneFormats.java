package com.belrorix.voxox.utils.sip;

import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import app.util2.AppLog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Countries with their ISO code and dialing code, read from an XML resource of
 * {@code <country code="us" name="United States" dialingCode="+1"/>} elements.
 */
public class PhoneFormats {

    /**
     * Sorted by name, case-insensitive, once parsing ends.
     */
    private final List<CountryInfo> countries = new ArrayList<CountryInfo>();
    /**
     * Keyed by the lower-case ISO code. With a duplicate code the map keeps the later element, and
     * the list keeps both.
     */
    private final Map<String, CountryInfo> countriesByCode = new HashMap<String, CountryInfo>();
    private int defaultPosition;

    public PhoneFormats(XmlResourceParser parser) {
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "country".equals(parser.getName())) {
                    String code = parser.getAttributeValue(null, "code");
                    String name = parser.getAttributeValue(null, "name");
                    String dialingCode = parser.getAttributeValue(null, "dialingCode");
                    // A country element missing any of the three attributes is skipped.
                    if (code != null && name != null && dialingCode != null) {
                        CountryInfo info = new CountryInfo(code.toLowerCase(Locale.US), name, dialingCode);
                        countries.add(info);
                        countriesByCode.put(info.getCode(), info);
                    }
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            AppLog.warn("PhoneFormats", "cannot read the country list: " + e);
        } finally {
            parser.close();
        }
        Collections.sort(countries, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
    }

    /**
     * @param country ISO code ("us") or dialing code ("+1")
     * @return the country, or null if there is no such country
     */
    public CountryInfo getCountryInfo(String country) {
        if (TextUtils.isEmpty(country)) {
            return null;
        }
        // Lower-cased, so "US" and "us" find the same entry.
        String key = country.trim().toLowerCase(Locale.US);
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        if (key.startsWith("+")) {
            int dialingCode;
            try {
                // "+1" gives 1. A "+" followed by text that is not a number gives null.
                dialingCode = Integer.parseInt(key.substring(1));
            } catch (NumberFormatException e) {
                return null;
            }
            // several countries share a dialing code: prefer its main country
            String region = phoneUtil.getRegionCodeForCountryCode(dialingCode);
            // The library names one main region per dialing code, e.g. 1 gives "US" and then the
            // "us" entry.
            CountryInfo info = countriesByCode.get(region.toLowerCase(Locale.US));
            if (info != null) {
                return info;
            }
            // Fallback: the first country, in name order, whose dialing code is exactly this
            // string.
            for (CountryInfo listed : countries) {
                if (listed.getDialingCode().equals(key)) {
                    return listed;
                }
            }
            // The library answers "ZZ" for an unknown code. Otherwise the country is built from
            // the library's data and is not in the list.
            return "ZZ".equals(region) ? null : createCountryInfo(region, dialingCode);
        }
        CountryInfo info = countriesByCode.get(key);
        if (info == null) {
            // The library expects an upper-case region and returns 0 when it does not know it. The
            // result then stays null.
            String region = key.toUpperCase(Locale.US);
            int dialingCode = phoneUtil.getCountryCodeForRegion(region);
            if (dialingCode > 0) {
                info = createCountryInfo(region, dialingCode);
            }
        }
        return info;
    }

    /**
     * @return the dialing code ("+1") of a country given by ISO code, or "" if it is unknown
     */
    public String getCountryFormat(String country) {
        CountryInfo info = getCountryInfo(country);
        return info != null ? info.getDialingCode() : "";
    }

    /**
     * Lists the countries for a picker: first the selected and recently used ones, then the
     * default country (at {@link #getDefaultPosition()}), then all countries by name.
     */
    public List<CountryInfo> getCountries(String defaultCountry, String selectedCountry, List<String> recentCountries) {
        // Insertion order with duplicates dropped: the selected country first, then the recent
        // ones in their order.
        Set<String> pinned = new LinkedHashSet<String>();
        if (!TextUtils.isEmpty(selectedCountry)) {
            pinned.add(selectedCountry.toLowerCase(Locale.US));
        }
        if (recentCountries != null) {
            for (String code : recentCountries) {
                if (!TextUtils.isEmpty(code)) {
                    pinned.add(code.toLowerCase(Locale.US));
                }
            }
        }
        // defaultCountry must not be null. Removing it and adding it back puts it last in the
        // pinned part.
        String defaultCode = defaultCountry.toLowerCase(Locale.US);
        pinned.remove(defaultCode);
        pinned.add(defaultCode);

        List<CountryInfo> result = new ArrayList<CountryInfo>();
        for (String code : pinned) {
            // Codes that are not in the list are dropped here, so only listed countries take a
            // position.
            CountryInfo info = countriesByCode.get(code);
            if (info != null) {
                result.add(info);
            }
        }
        // Example: selected "us", recent ["de", "us"], default "fr" gives us, de, fr and position
        // 2. If the default is not listed, this points at the last pinned country, or 0 when none
        // are pinned.
        defaultPosition = Math.max(0, result.size() - 1);
        // Pinned countries appear again in the full list below.
        result.addAll(countries);
        return result;
    }

    /**
     * Valid only after getCountries() has run.
     */
    public int getDefaultPosition() {
        return defaultPosition;
    }

    /**
     * @return "" for the pinned part of the list, then the first letters of the country names
     */
    public List<String> getSectionLetters() {
        List<String> letters = new ArrayList<String>();
        // The "" entry heads the pinned part. Letters follow in name order because the list is
        // sorted.
        letters.add("");
        for (CountryInfo info : countries) {
            String letter = info.getName().substring(0, 1).toUpperCase(Locale.getDefault());
            if (!letters.contains(letter)) {
                letters.add(letter);
            }
        }
        return letters;
    }

    private static CountryInfo createCountryInfo(String region, int dialingCode) {
        // The display name is in the device's default locale.
        String name = new Locale("", region).getDisplayCountry();
        return new CountryInfo(region.toLowerCase(Locale.US), name, "+" + dialingCode);
    }

    public static class CountryInfo {
        private final String code;
        private final String name;
        private final String dialingCode;

        CountryInfo(String code, String name, String dialingCode) {
            this.code = code;
            this.name = name;
            this.dialingCode = dialingCode;
        }

        /** @return lower-case ISO 3166 code, e.g. "us" */
        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        /** @return e.g. "+1" */
        public String getDialingCode() {
            return dialingCode;
        }
    }
}
