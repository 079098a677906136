package app.util2;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Loads contact pictures.
 */
public final class BitmapHelper {

    private BitmapHelper() {
    }

    /**
     * @return the contact's full-size photo, else its thumbnail, or null if it has none
     */
    public static Bitmap loadBitmap(Context context, long contactId) {
        Bitmap bitmap = ContactPhotos.getRawContactPhoto(context, contactId);
        if (bitmap == null) {
            bitmap = ContactPhotos.getContactPhoto(contactId);
        }
        return bitmap;
    }
}
