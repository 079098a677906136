package com.belrorix.voxox.ui.contacts.data;

import androidx.lifecycle.MutableLiveData;

import com.belrorix.voxox.ui.contacts.ContactEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the address-book contacts shown in the contacts list.
 */
public class ContactsRepository {

    private final MutableLiveData<List<ContactEntry>> contacts = new MutableLiveData<>();

    /**
     * Drops the loaded contacts, e.g. when the home screen is closed or the account data is removed.
     */
    public void clear() {
        contacts.postValue(new ArrayList<>(0));
    }
}
