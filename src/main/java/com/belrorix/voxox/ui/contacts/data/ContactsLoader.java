package com.belrorix.voxox.ui.contacts.data;

import com.belrorix.voxox.ui.contacts.cache.ContactCache;

/**
 * The app-wide cache of contacts found by phone number.
 */
public class ContactsLoader extends ContactCache {

    /**
     * Forgets every cached contact, e.g. after the database was cleared.
     */
    public void reset() {
        evictAll();
    }

    /**
     * Frees the cached contacts while the app is in the background; the contacts may be
     * edited meanwhile, so they are looked up again on return.
     */
    public void release() {
        evictAll();
    }
}
