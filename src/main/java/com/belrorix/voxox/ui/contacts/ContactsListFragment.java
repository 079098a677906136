/*
 * Loads the address book's phone entries in the background for the current search text and filter
 * mode and shows one row per contact, sorted by name, with a letter header at the start of each
 * new letter. Each load is numbered and only the latest result is applied, and only while the view
 * exists. Loads run when the fragment starts, when the search or filter changes, and whenever the
 * contacts content observer fires between onStart and onStop. A tap passes the contact id and
 * number to the parent fragment.
 */
package com.belrorix.voxox.ui.contacts;

import android.Manifest;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import app.util2.ContactPhotos;
import app.util2.PhoneNumberHelper;

import com.digi.omni.R;
import com.belrorix.voxox.internal.AvatarManager;
import com.belrorix.voxox.internal.VoxoxApp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The address-book contacts that have a phone number, all or only the starred ones, filtered by a name or
 * number search and listed by name under their phone-book letter. In the pickers a typed number can be
 * chosen as it is.
 */
public class ContactsListFragment extends ListFragment {

    /**
     * The cursor below reads these columns by index 0, 1 and 2, so the order must stay as it is.
     */
    private static final String[] PROJECTION = {
            Phone.CONTACT_ID,
            Phone.DISPLAY_NAME,
            Phone.NUMBER
    };

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted on the main looper, so loadContacts runs on the main thread just like the other
     * callers.
     */
    private final ContentObserver contactsObserver = new ContentObserver(mainHandler) {
        @Override
        public void onChange(boolean selfChange) {
            loadContacts();
        }
    };

    private String searchText;
    private ContactsListParentFragment.ContactsFilterMode filterMode = ContactsListParentFragment.ContactsFilterMode.ALL;
    private ContactsAdapter adapter;
    private ContactAvatarLoader imageLoader;
    /**
     * Increased by each load; a result is applied only while its number still equals this count.
     */
    private int loadCount;

    public ContactsListFragment() {
    }

    /**
     * When the fragment is not yet added the values are only stored and the load happens in
     * onStart.
     */
    void setSearchAndFilter(String search, ContactsListParentFragment.ContactsFilterMode mode) {
        searchText = search;
        filterMode = mode;
        if (isAdded()) {
            loadContacts();
        }
    }

    void filterContacts(String search) {
        searchText = search;
        loadContacts();
    }

    /**
     * True only when the parent fragment is a ContactsListParentFragment that reports picker mode.
     */
    private boolean isPickerMode() {
        return getParentFragment() instanceof ContactsListParentFragment
                && ((ContactsListParentFragment) getParentFragment()).isPickerMode();
    }

    private void loadContacts() {
        if (!isAdded()) {
            return;
        }
        // If load 1 finishes after load 2 has started, its number no longer equals loadCount (2),
        // so its result is dropped.
        final int load = ++loadCount;
        final boolean favoritesOnly = ContactsListParentFragment.ContactsFilterMode.FAVORITE == filterMode;
        final String search = searchText;
        // In picker mode a search that looks like a phone number is also offered as a row of its
        // own.
        final boolean offerTypedNumber = isPickerMode() && !TextUtils.isEmpty(search)
                && PhoneNumberHelper.isPhoneLike(search);
        // The query runs on the app's executor and the result is applied back on the main thread.
        VoxoxApp.getInstance().getExecutor().execute(() -> {
            final List<ContactEntry> contacts = queryContacts(favoritesOnly, search);
            if (offerTypedNumber) {
                // The typed-number row goes first, with id "-1" and an empty label, so it gets no
                // section header and no contact avatar.
                contacts.add(0, new ContactEntry("-1", search, search, ""));
            }
            mainHandler.post(() -> {
                // The view may be gone by the time the result arrives, and the adapter update
                // needs it.
                if (load == loadCount && getView() != null) {
                    onContactsLoaded(contacts);
                }
            });
        });
    }

    /**
     * Without the contacts read permission this returns an empty list rather than querying.
     */
    private static List<ContactEntry> queryContacts(boolean favoritesOnly, String search) {
        final List<ContactEntry> contacts = new ArrayList<>();
        final Context context = VoxoxApp.getInstance();
        if (!EasyPermissions.hasPermissions(context, Manifest.permission.READ_CONTACTS)) {
            return contacts;
        }

        // Only entries in visible contact groups are listed, and only starred ones for favorites.
        String selection = Phone.IN_VISIBLE_GROUP + " = 1";
        String[] selectionArgs = null;
        if (favoritesOnly) {
            selection += " AND " + Phone.STARRED + " = 1";
        }
        // The search is passed as a selection argument, matched anywhere in the name, the number
        // or the normalized number.
        if (!TextUtils.isEmpty(search)) {
            selection += " AND (" + Phone.DISPLAY_NAME + " LIKE ? OR " + Phone.NUMBER + " LIKE ? OR "
                    + Phone.NORMALIZED_NUMBER + " LIKE ?)";
            final String pattern = "%" + search + "%";
            selectionArgs = new String[]{pattern, pattern, pattern};
        }

        // Sorted by name ignoring case, which keeps each letter's rows together for the section
        // headers.
        final Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, PROJECTION, selection,
                selectionArgs, Phone.DISPLAY_NAME + " COLLATE NOCASE ASC");
        if (cursor != null) {
            try {
                // A contact with several numbers yields several rows; only the first row seen for
                // each contact id is kept.
                final Set<String> seen = new HashSet<>();
                while (cursor.moveToNext()) {
                    final String id = cursor.getString(0);
                    if (seen.add(id)) {
                        final String name = cursor.getString(1);
                        contacts.add(new ContactEntry(id, name, cursor.getString(2), getPhonebookLabel(name)));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return contacts;
    }

    /**
     * "anna" gives "A", while "1st floor" or an empty name gives "#".
     */
    private static String getPhonebookLabel(String name) {
        if (TextUtils.isEmpty(name) || !Character.isLetter(name.charAt(0))) {
            return "#";
        }
        return name.substring(0, 1).toUpperCase(Locale.getDefault());
    }

    /**
     * The empty view says "no results" during a search, otherwise it shows the empty favorites or
     * empty contacts message.
     */
    private void onContactsLoaded(List<ContactEntry> contacts) {
        adapter.clear();
        adapter.addAll(contacts);

        final TextView emptyView = getView().findViewById(android.R.id.empty);
        if (!TextUtils.isEmpty(searchText)) {
            emptyView.setText(R.string.label_no_results);
        } else if (ContactsListParentFragment.ContactsFilterMode.FAVORITE == filterMode) {
            emptyView.setText(R.string.info_empty_state_favorites);
        } else {
            emptyView.setText(R.string.info_empty_state_contacts);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentActivity activity = requireActivity();
        // Avatars are built from the contact's id, parsed as an int, and its name, in the colored
        // style; rows sized by the list's preferred item height.
        imageLoader = new ContactAvatarLoader(activity, ContactPhotos.getListPreferredItemHeight(activity),
                AvatarManager.INSTANCE.getContactAvatar(AvatarManager.AvatarStyle.WithColor)) {
            @Override
            protected Bitmap loadBitmap(Object data) {
                final ContactEntry contact = (ContactEntry) data;
                return AvatarManager.INSTANCE.getContactAvatarById(Integer.parseInt(contact.getId()),
                        contact.getName(), AvatarManager.AvatarStyle.WithColor);
            }
        };
        adapter = new ContactsAdapter(activity, new ArrayList<>());
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts_list, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        requireContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                true, contactsObserver);
        loadContacts();
    }

    @Override
    public void onStop() {
        super.onStop();

        requireContext().getContentResolver().unregisterContentObserver(contactsObserver);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final ContactEntry contact = adapter.getItem(position);
        final ContactsListParentFragment parent = (ContactsListParentFragment) getParentFragment();
        if (parent != null) {
            // The id is parsed as a long, so the typed-number row passes -1 together with the
            // typed text as its number.
            parent.onContactClicked(Long.parseLong(contact.getId()), contact.getNumber());
        }
    }

    private class ContactsAdapter extends ArrayAdapter<ContactEntry> {

        ContactsAdapter(Context context, List<ContactEntry> contacts) {
            super(context, R.layout.contacts_list_item, contacts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.contacts_list_item, parent, false);
            }
            final ContactEntry contact = getItem(position);
            // A header is shown when the label differs from the previous row's: "Al" then "Anna"
            // shows it for "Al" only, and "Bob" after them shows it again.
            final String label = contact.getPhonebookLabel();
            final boolean newSection = !TextUtils.isEmpty(label)
                    && (position == 0 || !label.equals(getItem(position - 1).getPhonebookLabel()));

            final TextView header = view.findViewById(R.id.ContactsList_section_header);
            header.setText(label);
            // Visibility is set on every bind because recycled rows keep the previous row's state.
            header.setVisibility(newSection ? View.VISIBLE : View.GONE);
            ((TextView) view.findViewById(R.id.ContactsList_name)).setText(contact.getName());

            final ImageView avatar = view.findViewById(R.id.ContactsList_avatar);
            // Only real contacts with positive ids load an avatar; the typed-number row passes
            // null to the loader.
            if (Long.parseLong(contact.getId()) > 0) {
                imageLoader.loadImage(contact, avatar);
            } else {
                imageLoader.loadImage(null, avatar);
            }
            return view;
        }
    }
}
