/*
 * Shows one device contact's details (name, avatar and a list of its numbers), read from a
 * contact-details cursor that is opened on each start and closed on stop. Starting needs
 * read-contacts permission and a positive contact id with at least one cursor row; otherwise the
 * activity finishes. After loading, it checks whether any number lacks a current rate and, if so,
 * asks for a rates update; while resumed, a local broadcast receiver reloads the cursor into the
 * adapter when that update completes. Menu actions open the system contact editor or flip the
 * contact's starred flag in a background task, each gated by the matching contacts permission.
 */
package com.belrorix.voxox.ui.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.digi.omni.R;
import com.belrorix.voxox.internal.AvatarManager;
import com.belrorix.voxox.internal.CallData;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.database.DatabaseManager;
import com.belrorix.voxox.internal.cursors.PhoneContactCursor;
import com.belrorix.voxox.internal.datatypes.DestinationRate;
import com.belrorix.voxox.sip.SipCallsStateMachine;
import com.belrorix.voxox.ui.adapters.ContactDetailsAdapter;
import com.belrorix.voxox.ui.messages.UniversalMessagingActivity;

import app.util2.AppLog;
import app.util2.AppUtils;
import app.util2.BitmapHelper;
import app.util2.ContactIntents;
import app.util2.ContactIntents.ContactIntentOptions;
import app.util2.MixpanelTracker;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class ContactDetailsActivity extends AppCompatActivity implements CallerIdDialogFragment.OnUserSelectCallerIdListener,
        EasyPermissions.PermissionCallbacks, ContactDetailsAdapter.ContactDetailsListener {

    /**
     * Log tag, also used as the fragment tag when the caller-id dialog is shown.
     */
    private static final String TAG = "ContactDetailsActivity";

    private View avatarLayout;
    private ImageView avatarView;
    /**
     * Initials avatar, kept across stop and start and rebuilt only when null or after an edit, so
     * returning to the screen reuses it.
     */
    private Bitmap avatarBitmap;
    private ImageView fullAvatarView;
    /**
     * Image for the full-size view, filled on the first avatar tap; once set, later taps reuse it
     * and never reload.
     */
    private Bitmap fullAvatarBitmap;
    private TextView contactNameView;
    private ListView contactsList;
    private ContactDetailsAdapter contactsAdapter;
    /**
     * Replaced on each start and each rates update and closed in onStop; getContactName and
     * refreshRatesIfRequired both move its position, so no code may rely on where it was left.
     */
    private PhoneContactCursor contactCursor;
    private int contactId;
    /**
     * Starred state read in onStart; toggleFavorite flips it before the background write, and
     * onCreateOptionsMenu uses it to pick the icon.
     */
    private boolean favorite;
    /**
     * Set when the editor is launched so the next onStart rebuilds the initials avatar from the
     * possibly changed name.
     */
    private boolean editPending;

    private final BroadcastReceiver ratesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action must match the one added to the filter in onResume, or the receiver never
            // fires.
            if ("com.belrorix.voxox.internal.DatabaseManager.CONTACTS_RATES_UPDATE_COMPLETE".equals(intent.getAction())) {
                AppLog.debug(TAG, "mRatesChangedReceiver.onReceive() : called");
                onRatesUpdated();
            }
        }
    };

    private void openContactEditor(int contactId) {
        editPending = true;
        ContactIntentOptions.ContactIntentBuilder builder = new ContactIntentOptions.ContactIntentBuilder();
        builder.setOperationType(ContactIntentOptions.OperationType.EDIT);
        builder.setContactId(contactId);
        // Request code 1000 is what onActivityResult checks before reloading contacts after the
        // editor returns.
        builder.setRequestCode(1000);

        ContactIntents.launch(this, builder.build());
    }

    private String getContactName() {
        String contactName = null;
        // Walks rows from the first until one has a non-empty display name; rows "" then "Ann"
        // give "Ann". If every row is empty, the last row's value is returned, and with no cursor
        // or no rows the result is null.
        if (contactCursor != null && contactCursor.moveToFirst()) {
            do {
                contactName = contactCursor.getDisplayName();
            } while (TextUtils.isEmpty(contactName) && contactCursor.moveToNext());
        }
        return contactName;
    }

    private Bitmap loadAvatarBitmap(Context context) {
        return BitmapHelper.loadBitmap(context, contactId);
    }

    private Bitmap loadInitialsAvatar(String name) {
        return AvatarManager.INSTANCE.getContactAvatarById(contactId, name, AvatarManager.AvatarStyle.WithColorForContactDetails);
    }

    private void showFullAvatar(View v) {
        avatarLayout.setVisibility(View.GONE);
        fullAvatarView.setVisibility(View.VISIBLE);
        // Loaded lazily on the first tap only. When no photo bitmap is found, the field takes the
        // initials avatar, which onStart has already put into the full view, so nothing else needs
        // setting.
        if (fullAvatarBitmap == null) {
            Bitmap bitmap = loadAvatarBitmap(this);
            if (bitmap != null) {
                fullAvatarBitmap = bitmap;
                fullAvatarView.setImageBitmap(fullAvatarBitmap);
            } else {
                fullAvatarBitmap = avatarBitmap;
            }
        }
    }

    private void hideFullAvatar(View v) {
        avatarLayout.setVisibility(View.VISIBLE);
        fullAvatarView.setVisibility(View.GONE);
    }

    /**
     * Handles onClick events for the edit menu option.
     * Requests the read contacts permission if it has not been granted, otherwise opens the contacts editor.
     */
    private void onEditContactRequested() {
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
            String rational = getString(R.string.info_rational_read_contacts_permissions);
            // Request code 5002 is matched in onPermissionsGranted, which opens the editor once
            // the user grants access.
            EasyPermissions.requestPermissions(this, rational, 5002, Manifest.permission.READ_CONTACTS);
        } else {
            openContactEditor(contactId);
        }
    }

    private void onRatesUpdated() {
        // Rows are re-queried rather than refreshed in place; if the contact no longer returns any
        // row, the screen closes.
        contactCursor = CallData.INSTANCE.getContactDetails(String.valueOf(contactId));
        if (contactCursor== null || contactCursor.getCount() <= 0) {
            finish();
        } else {
            contactsAdapter.changeCursor(contactCursor);
            contactsAdapter.notifyDataSetChanged();
        }
    }

    private void refreshRatesIfRequired() {
        // Scanning stops at the first number whose rate is missing or expired, so one stale number
        // triggers a single update for the whole contact. The normalized number is preferred, with
        // the raw number used when it is empty.
        if (contactCursor != null && contactCursor.moveToFirst()) {
            boolean rateRequired = false;
            do {
                String phone = contactCursor.getNormalizedNumber();
                if (TextUtils.isEmpty(phone)) {
                    phone = contactCursor.getNumber();
                }
                DestinationRate account = CallData.INSTANCE.getAccount(phone);
                if (account == null || (account.isExpired())) {
                    rateRequired = true;
                }
            } while (!rateRequired && contactCursor.moveToNext());

            if (rateRequired) {
                // Completion arrives as the broadcast handled by ratesChangedReceiver, which
                // reloads the list.
                CallData.INSTANCE.updatePhoneRates(VoxoxApp.getInstance(), contactId);
            } else {
                AppLog.debug(TAG, "refreshRatesIfRequired() : NOT required");
            }
        }
    }

    /**
     * Handles onClick events for the favorite menu option.
     * Checks if the write contacts permission has been granted and requests it if needed.
     */
    private void toggleFavorite(MenuItem menuItem) {
        boolean hasPermissions = true;
        // If the permission is missing, it is requested and then checked again at once; toggling
        // goes ahead only when that second check already reports the grant.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_CONTACTS)) {
            String rational = getString(R.string.info_rational_write_contacts_permissions);
            EasyPermissions.requestPermissions(this, rational, 5003, Manifest.permission.WRITE_CONTACTS);
            if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_CONTACTS)) {
                hasPermissions = false;
            }
        }

        if (hasPermissions) {
            // The icon flips immediately, but the task works out the stored value on its own from
            // the contact's saved state, not from this field.
            favorite = !favorite;
            int iconId = favorite ? R.drawable.contact_favorite_active : R.drawable.contact_favorite;
            menuItem.setIcon(iconId);
            new FavoriteToggleTask(contactId).execute();
        }
    }

    @Override
    public void onNumberLongPressed(String number) {

        // A long press offers a caller-id choice for the number; the result returns through
        // onCallerIdSelected, which places the call.
        DialogFragment fragment = CallerIdDialogFragment.newInstance(number, 1, null);
        if (!isFinishing()) {
            fragment.show(getSupportFragmentManager(), TAG);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> denied) {
        AppLog.debug(TAG, "onPermissionsDenied() :" + requestCode + ":" + denied.size());
        // Each denied permission is tracked together with whether it was permanently denied; if
        // any was, the settings dialog is shown because the system prompt will no longer appear.
        for (String permission : denied) {
            if (EasyPermissions.permissionPermanentlyDenied(this, permission)) {
                MixpanelTracker.getInstance().trackPermission(permission, false, true);
            } else {
                MixpanelTracker.getInstance().trackPermission(permission, false, false);
            }
        }

        if (EasyPermissions.somePermissionPermanentlyDenied(this, denied)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /**
     * Static nested class, so the task holds no reference to the activity; it uses the application
     * instance's content resolver.
     */
    private static class FavoriteToggleTask extends AsyncTask<Void, Void, Boolean> {
        final int contactId;

        FavoriteToggleTask(int contactId) {
            this.contactId = contactId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The new STARRED value is the inverse of what isSavedNumber reports now; a contact
            // reported as saved (true) is written 0, otherwise 1.
            boolean favorite = CallData.INSTANCE.isSavedNumber(String.valueOf(contactId));
            int rowsUpdated = 0;
            try {
                ContentValues values = new ContentValues();
                values.put(Contacts.STARRED, (favorite ? 0 : 1));
                // Only the Contacts row whose _ID equals contactId is updated; the task returns
                // true when at least one row changed.
                rowsUpdated = VoxoxApp.getInstance().getContentResolver().update(Contacts.CONTENT_URI, values, Contacts._ID + " = ?", new String[]{String.valueOf(contactId)});
            } catch (IllegalArgumentException exception) {
            }

            return (rowsUpdated > 0);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.debug(TAG, "onActivityResult() : requestCode = " + requestCode + ", resultCode = " + resultCode);

        // Any result from the editor other than cancel reloads the app's contact data; editPending
        // then makes onStart rebuild the avatar.
        if (requestCode == 1000 && resultCode != Activity.RESULT_CANCELED) {
            DatabaseManager.INSTANCE.reloadContacts();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_details);

        // A missing extra gives -1, so both a missing and a non-positive id lead to finish().
        contactId = getIntent().getIntExtra("AndroidId", -1);

        if (contactId <= 0) {
            finish();
        }

        avatarLayout = findViewById(R.id.ContactDetails_mainAvatarView);
        avatarView = findViewById(R.id.ContactDetails_avatar);
        fullAvatarView = findViewById(R.id.ContactDetails_fullAvatarView);
        contactNameView = findViewById(R.id.ContactDetails_contactName);
        contactsList = findViewById(R.id.ContactDetails_list);

        // Taps switch between the small avatar and the full-size image.
        avatarView.setOnClickListener(view -> showFullAvatar(view));
        fullAvatarView.setOnClickListener(view -> hideFullAvatar(view));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Empty title with a back-arrow icon; selecting it arrives as android.R.id.home in
            // onOptionsItemSelected.
            AppUtils.showActionBarMessage(this, "", R.drawable.ic_keyboard_arrow_left_gray_24dp);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getApplicationContext(), R.color.white)));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = new MenuInflater(this);
        menuInflater.inflate(R.menu.contacts_detail_options_menu, menu);
        MenuItem editContactItem = menu.findItem(R.id.edit_contact_icon);
        editContactItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem favoriteContactItem = menu.findItem(R.id.favorite_contact_icon);
        // Reflects the value loaded in onStart when the menu is built; later changes set the icon
        // directly in toggleFavorite.
        if (favorite) {
            favoriteContactItem.setIcon(R.drawable.contact_favorite_active);
        }
        favoriteContactItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.edit_contact_icon: {
                onEditContactRequested();
                handled = true;
                break;
            }
            case R.id.favorite_contact_icon: {
                toggleFavorite(item);
                handled = true;
                break;
            }
            // The home arrow and item id 0 both close the screen.
            case android.R.id.home:
            case 0: {
                finish();
                handled = true;
                break;
            }
        }

        // Ids not matched above fall through to the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Paired with registration in onResume, so rate updates reload the list only while the
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ratesChangedReceiver);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands results to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belrorix.voxox.internal.DatabaseManager.CONTACTS_RATES_UPDATE_COMPLETE");

        LocalBroadcastManager.getInstance(this).registerReceiver(ratesChangedReceiver, filter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Without read access no details can be shown, so the screen closes instead.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
            CallData phoneContactHelper = CallData.INSTANCE;
            contactCursor = phoneContactHelper.getContactDetails(String.valueOf(contactId));
            if (contactCursor != null && contactCursor.getCount() > 0) {
                favorite = phoneContactHelper.isSavedNumber(String.valueOf(contactId));

                String contactName = getContactName();
                contactNameView.setText(contactName);

                // Rebuilt after an edit so a renamed contact gets matching initials.
                if (avatarBitmap == null || editPending) {
                    editPending = false;
                    avatarBitmap = loadInitialsAvatar(contactName);
                }
                avatarView.setImageBitmap(avatarBitmap);
                fullAvatarView.setImageBitmap(avatarBitmap);
                // A new adapter is created on each start because onStop closed the previous
                // cursor.
                contactsAdapter = new ContactDetailsAdapter(this, this, contactCursor, 0);
                contactsList.setAdapter(contactsAdapter);

                refreshRatesIfRequired();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Closed on every stop; onStart opens a fresh cursor when the screen returns.
        if (contactCursor != null) {
            contactCursor.close();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        AppLog.debug(TAG, "onPermissionsGranted() : permissions = " + perms.toString());

        for (String permission : perms) {
            MixpanelTracker.getInstance().trackPermission(permission, true, false);
        }

        // Call permissions (code 5001) are passed on to SipCallsStateMachine with the granted
        // list.
        if (5001 == requestCode) {
            SipCallsStateMachine.INSTANCE.onCallPermissionsGranted(this, perms);
        }

        if (5002 == requestCode) {
            openContactEditor(contactId);
        }
    }

    @Override
    public void onMessageClicked(String phone) {
        Intent intent = new Intent(this, UniversalMessagingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ContactPhoneNumber", phone);
        intent.putExtra("PopupKeypad", true);
        startActivity(intent);
    }

    @Override
    public void onCallClicked(String phone) {
        // Keeps the part before the first ',' or '#', so "5551234,22#" dials "5551234".
        String[] parts = phone.split("[,#]", 2);
        String number = parts[0];
        SipCallsStateMachine.INSTANCE.callWithListener(this, number, MixpanelTracker.CallSource.CONTACT_DETAILS_NUMBER_LIST_CALL_BUTTON);
    }

    @Override
    public void onCallerIdSelected(String callerId, String number) {
        // Only the number matters here; the chosen callerId is not read in this method.
        if (!TextUtils.isEmpty(number)) {
            onCallClicked(number);
        }
    }
}
