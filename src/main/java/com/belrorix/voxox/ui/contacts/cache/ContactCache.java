package com.belrorix.voxox.ui.contacts.cache;

import android.util.LruCache;

import com.belrorix.voxox.internal.datatypes.PhoneNumber;

/**
 * Keeps the most recently looked-up phone numbers, so that repeated lookups of the same
 * number don't query the contacts again.
 */
public class ContactCache {

    private static final int MAX_ENTRIES = 200;

    private final LruCache<String, PhoneNumber> entries = new LruCache<>(MAX_ENTRIES);

    public PhoneNumber get(String number) {
        return number == null ? null : entries.get(number);
    }

    public void put(String number, PhoneNumber phoneNumber) {
        if (number != null && phoneNumber != null) {
            entries.put(number, phoneNumber);
        }
    }

    protected void evictAll() {
        entries.evictAll();
    }
}
