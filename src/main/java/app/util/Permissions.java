package app.util;

import android.Manifest;

/**
 * Runtime permissions the app asks for.
 */
public final class Permissions {

    /** Needed to place and answer calls. */
    public static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO
    };

    /** Calling permissions plus access to the device's contacts. */
    public static final String[] CALL_PERMISSIONS_WITH_CONTACTS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS
    };

    private Permissions() {
    }
}
