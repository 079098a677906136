/*
 * A single shared instance that answers phone number, contact, conversation and rate lookups
 * through DatabaseManager, and starts a background service to fetch phone rates. findPhoneNumber
 * reads an in-memory contact cache first, falls back to the database and stores any hit in that
 * cache. A separate remembered contact id and number are written by setCachedContact, tested by
 * isCachedContact and reset by clearCachedContact. Most other methods pass straight through to the
 * database.
 */
package com.belrorix.voxox.internal;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.belrorix.voxox.internal.datatypes.ContactEntry;
import com.belrorix.voxox.internal.datatypes.DestinationRate;
import com.belrorix.voxox.internal.datatypes.Message2;
import com.belrorix.voxox.internal.datatypes.PhoneNumber;
import com.belrorix.voxox.internal.database.DatabaseManager;
import com.belrorix.voxox.internal.cursors.PhoneContactCursor;
import com.belrorix.voxox.ui.contacts.cache.ContactCache;
import com.belrorix.voxox.workers.UserAccountIntentService;

import app.util2.ServiceStarter;
import app.util2.PhoneNumberHelper;

import pub.devrel.easypermissions.EasyPermissions;

import java.util.ArrayList;
import java.util.List;

/**
 * The single enum constant is created when the enum is first used, and its constructor reads
 * VoxoxApp.getInstance(), so the app instance must already exist by then.
 */
public enum CallData {
    INSTANCE;

    private final ContactCache contactCache;
    /**
     * These start as 0 and null until setCachedContact runs, and neither value can match a
     * positive id.
     */
    private int cachedAndroidId;
    private String cachedNumber;

    CallData() {
        final VoxoxApp app = VoxoxApp.getInstance();
        contactCache = app.getContactsLoader();
    }

    public void setCachedContact(int id, String contactName) {
        cachedAndroidId = id;
        cachedNumber = contactName;
    }

    public PhoneNumber findPhoneNumber(String number) {
        PhoneNumber phoneNumber = contactCache.get(number);

        // Only cache misses reach the database, and the contacts permission is checked on each
        // miss so the lookup can respect it.
        if (phoneNumber == null) {
            boolean hasPermission = EasyPermissions.hasPermissions(VoxoxApp.getInstance(), Manifest.permission.READ_CONTACTS);
            phoneNumber = DatabaseManager.INSTANCE.findPhoneNumber(number, hasPermission);

            // A null result is not stored, so a number that is not found is queried again on every
            // call.
            if (phoneNumber != null) {
                contactCache.put(number, phoneNumber);
            }
        }
        return phoneNumber;
    }

    public List<ContactEntry> searchContacts(String query) {
        return DatabaseManager.INSTANCE.searchExtensions(query);
    }

    public PhoneContactCursor getContactDetails(String phone) {
        return DatabaseManager.INSTANCE.getPhoneContact(phone);
    }

    public List<Message2> getAccountNumbers(String query) {
        return DatabaseManager.INSTANCE.getConversations(query);
    }

    public Cursor getContactsCursor() {
        return DatabaseManager.INSTANCE.getContactsCursor();
    }

    public DestinationRate getAccount(String query) {
        return DatabaseManager.INSTANCE.getCallRate(query);
    }

    public DestinationRate getAccountById(String destinationId) {
        return DatabaseManager.INSTANCE.getSmsRate(destinationId);
    }

    public void requestPhoneRatesFromServer(Context context) {
        Intent intent = new Intent(context, UserAccountIntentService.class);
        intent.setAction("services.UserAccountIntentService.ACTION_GET_PHONE_RATES_FROM_SERVER");
        intent.putExtra("requestCode", UserAccountIntentService.RequestCode.INIT.ordinal());
        ServiceStarter.startService(context, intent);
    }

    public boolean isCachedContact(int id, String number) {
        // A positive id takes precedence and is matched exactly; only when it is zero or negative
        // is the number compared, by its last nine digits on both sides.
        if (id > 0) {
            return id == cachedAndroidId;
        } else if (number != null) {
            return PhoneNumberHelper.lastNineDigits(number).equals(PhoneNumberHelper.lastNineDigits(cachedNumber));
        }
        return false;
    }

    public boolean hasContactNamed(String query) {
        return DatabaseManager.INSTANCE.isExtension(query);
    }

    public boolean isSavedNumber(String query) {
        return DatabaseManager.INSTANCE.isContactStarred(query);
    }

    public void clearCachedContact() {
        // With -1 stored, the id check at the top of isCachedContact cannot succeed, because it
        // only compares ids above zero.
        cachedAndroidId = -1;
        cachedNumber = null;
    }

    public void updatePhoneRates(Context context, int id) {
        Intent intent = new Intent(context, UserAccountIntentService.class);
        intent.setAction("services.UserAccountIntentService.ACTION_GET_PHONE_RATES_FROM_SERVER");
        // The same action as requestPhoneRatesFromServer is sent; the UPDATE request code and the
        // android id extra are what tell the service to refresh one rate.
        intent.putExtra("requestCode", UserAccountIntentService.RequestCode.UPDATE.ordinal());
        intent.putExtra("getPhoneRateForAndroidId", id);
        ServiceStarter.startService(context, intent);
    }

    public void saveAccounts(ArrayList<DestinationRate> accounts) {
        DatabaseManager.INSTANCE.updateRates(accounts);
    }
}
