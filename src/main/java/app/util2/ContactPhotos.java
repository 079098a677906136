/*
 * Loads contact photos from the Android contacts provider, either by reading a photo blob from a
 * contact's photo directory or by finding the contact's first raw contact and opening its display
 * photo as a file. Both loaders first check READ_CONTACTS on the app instance and return null when
 * the permission is missing, the id is not positive, or nothing is found. getRawContactPhoto
 * relies on the private getRawContactId lookup, which uses the ID_PROJECTION constant. A separate
 * helper turns the theme's list item height into pixels.
 */
package app.util2;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Contacts.Photo;
import android.provider.ContactsContract.RawContacts;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.belrorix.voxox.internal.VoxoxApp;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Photo loading utility methods.
 */
public final class ContactPhotos {
    /**
     * Loads the display photo of the first raw contact of a contact.
     *
     * @param contactId the ID of the contact
     * @return the photo bitmap, or null if no photo was found
     */
    static Bitmap getRawContactPhoto(Context context, long contactId) {

        // The permission is checked on the app instance, not the passed context; an id of zero or
        // less returns null without any query.
        if(EasyPermissions.hasPermissions(VoxoxApp.getInstance(), Manifest.permission.READ_CONTACTS) && contactId > 0) {
            long rawContactId = getRawContactId(context, contactId);
            // getRawContactId gives -1 when no row matches or the permission is missing, so this
            // guard skips opening the photo.
            if (rawContactId > 0) {
                Uri uri = Uri.withAppendedPath(
                        ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId),
                        RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
                // Any IOException from opening, decoding or closing is caught here and the method
                // ends by returning null.
                try {
                    AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                    FileInputStream is = null;
                    if (fd != null) {
                        try {
                            is = fd.createInputStream();
                            if (is != null) {
                                return BitmapFactory.decodeStream(is);
                            }
                        } finally {
                            // The finally block closes the stream and then the descriptor, even
                            // after decodeStream has produced the return value.
                            if (is != null) {
                                is.close();
                            }
                            fd.close();
                        }
                    }
                } catch (IOException ex) {
                }
            }
        }
        return null;
    }

    /**
     * Loads the contact's photo from its photo directory.
     *
     * @return the photo bitmap, or null if no photo was found
     */
    public static Bitmap getContactPhoto(long contactId) {

        if(EasyPermissions.hasPermissions(VoxoxApp.getInstance(), Manifest.permission.READ_CONTACTS)) {
            if (contactId > 0) {
                String[] photoDataProjection = new String[] {Photo.PHOTO };
                Uri uri = Uri.withAppendedPath(
                        ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId),
                        Photo.CONTENT_DIRECTORY);
                Cursor cursor = VoxoxApp.getInstance().getContentResolver()
                        .query(uri, photoDataProjection, null, null, null);
                // A null cursor is treated the same as a contact with no photo.
                if (cursor == null) {
                    return null;
                }
                try {
                    if (cursor.moveToFirst()) {
                        // Column 0 is Photo.PHOTO, the only column in the projection; a row whose
                        // blob is null falls through to null.
                        byte[] data = cursor.getBlob(0);
                        if (data != null) {
                            return BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                        }
                    }
                } finally {
                    // The cursor is closed here even when a bitmap is being returned.
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Returns the theme's preferred list item height in pixels.
     */
    public static int getListPreferredItemHeight(Activity activity) {

        // With resolveRefs set to true, resolveAttribute follows references so typedValue holds
        // the dimension itself.
        final TypedValue typedValue = new TypedValue();
        // Resolve list item preferred height theme attribute into typedValue
        activity.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);

        final DisplayMetrics metrics = new DisplayMetrics();
        // The display density lets getDimension scale dp to pixels, e.g. 64dp at density 2.0 gives
        // 128; the int cast drops any fraction.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Convert the dimension to pixels
        return (int) typedValue.getDimension(metrics);
    }

    private static long getRawContactId(Context context, long contactId) {

        if(EasyPermissions.hasPermissions(VoxoxApp.getInstance(), Manifest.permission.READ_CONTACTS)) {
            long rawContactId = -1;
            // No sort order is given, so when a contact has several raw contacts the provider's
            // first row is used.
            String where = ContactsContract.Data.CONTACT_ID + " = ? ";
            String[] whereParameters = new String[]{String.valueOf(contactId)};
            Cursor rawContactIdCursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                    ID_PROJECTION, where, whereParameters, null);
            if (rawContactIdCursor != null) {
                if (rawContactIdCursor.moveToFirst()) {
                    // The id is read with getInt and widened to long.
                    rawContactId = rawContactIdCursor.getInt(rawContactIdCursor.getColumnIndex(ContactsContract.RawContacts._ID));
                }
                rawContactIdCursor.close();
            }
            return rawContactId;
        }
        return -1;

    }

    private static final String[] ID_PROJECTION = {
            ContactsContract.RawContacts._ID
    };
}
