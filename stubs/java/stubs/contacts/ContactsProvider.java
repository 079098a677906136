package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the device's contacts provider (authority com.android.contacts), which the host lacks
 * under Robolectric. It holds the contacts put in with {@link #addContact} in an in-memory database and
 * answers the parts of ContactsContract the app reads: contacts (with starred, updatable), phone rows
 * (data/phones), phone_lookup/&lt;number&gt;, raw_contacts and a contact's photo. Selections and sort
 * orders are plain SQL over these columns.
 */
public class ContactsProvider extends ContentProvider {

    public static final String AUTHORITY = ContactsContract.AUTHORITY;

    private static final int CONTACTS = 1;
    private static final int CONTACT_PHOTO = 2;
    private static final int PHONES = 3;
    private static final int PHONE_LOOKUP = 4;
    private static final int RAW_CONTACTS = 5;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contact (_id INTEGER PRIMARY KEY, display_name TEXT, starred INTEGER DEFAULT 0, photo BLOB)");
        db.execSQL("CREATE TABLE phone (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER, data3 TEXT, data4 TEXT)");
        // in_visible_group is always 1 here, whereas the real provider derives it from the
        // contact's group visibility.
        db.execSQL("CREATE VIEW contacts AS SELECT _id, display_name, starred, 1 AS in_visible_group,"
                + " EXISTS (SELECT 1 FROM phone WHERE contact_id = contact._id) AS has_phone_number FROM contact");
        db.execSQL("CREATE VIEW phones AS SELECT phone._id AS _id, contact_id, display_name, starred, 1 AS in_visible_group,"
                + " 1 AS has_phone_number, data1, data2, data3, data4, NULL AS photo_thumb_uri"
                + " FROM phone JOIN contact ON contact._id = contact_id");
        db.execSQL("CREATE VIEW lookup AS SELECT contact_id AS _id, display_name, data1 AS number, data2 AS type,"
                + " data3 AS label, data4 AS normalized_number, NULL AS photo_thumb_uri, phone._id AS phone_id"
                + " FROM phone JOIN contact ON contact._id = contact_id");
        // Each contact has exactly one raw contact whose id equals the contact id, unlike the real
        // provider, where raw contacts have their own ids and a contact may join several.
        db.execSQL("CREATE VIEW raw_contacts AS SELECT _id, _id AS contact_id, display_name FROM contact");
        return true;
    }

    /**
     * Adds a contact with its phone numbers (type mobile, normalized to E.164 when they are).
     *
     * @return the contact id
     */
    public long addContact(String name, boolean starred, String... numbers) {
        final ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("starred", starred ? 1 : 0);
        final long id = db.insert("contact", null, contact);
        for (String number : numbers) {
            final ContentValues phone = new ContentValues();
            phone.put("contact_id", id);
            phone.put("data1", number);
            phone.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            if (number.startsWith("+")) {
                phone.put("data4", PhoneNumberUtils.normalizeNumber(number));
            }
            db.insert("phone", null, phone);
        }
        notifyChange();
        return id;
    }

    private void notifyChange() {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACT_PHOTO:
                return db.rawQuery("SELECT photo AS " + ContactsContract.Contacts.Photo.PHOTO
                        + " FROM contact WHERE _id = ? AND photo IS NOT NULL", new String[]{uri.getPathSegments().get(1)});
            case PHONES:
                return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
            case RAW_CONTACTS:
                return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONE_LOOKUP:
                return lookup(uri.getLastPathSegment(), projection);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private Cursor lookup(String number, String[] projection) {
        final List<String> matches = new ArrayList<>();
        try (Cursor phones = db.rawQuery("SELECT _id, data1 FROM phone", null)) {
            while (phones.moveToNext()) {
                if (PhoneNumberUtils.compare(number, phones.getString(1))) {
                    matches.add(phones.getString(0));
                }
            }
        }
        return db.query("lookup", projection, "phone_id IN (" + String.join(",", matches) + ")", null, null, null, null);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only the contacts URI can be updated here; the real provider also updates raw contacts
        // and data rows.
        if (MATCHER.match(uri) != CONTACTS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        final int count = db.update("contact", values, selection, selectionArgs);
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, unlike the real provider, which reports MIME types for its
        // contacts and data URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts through the resolver throw here, while the real provider accepts new raw
        // contacts and data rows.
        throw new UnsupportedOperationException("Contacts are added with addContact");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes throw here, unlike the real provider, which removes contacts, raw contacts and
        // data rows.
        throw new UnsupportedOperationException("Contacts are not deleted");
    }
}
