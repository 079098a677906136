/*
 * Wraps a cursor over phone rows from the contacts provider, mapping its generic data columns to
 * number, normalized number, label and type. Unlike the other cursors here, these getters do not
 * test for -1, so every column they use must be in the projection. getLabel turns the stored type
 * into the platform's label text when a row has no custom label.
 */
package com.belrorix.voxox.internal.cursors;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.belrorix.voxox.internal.VoxoxApp;

/**
 * Reads phone number rows of the contacts provider.
 */
public class PhoneContactCursor extends CursorWrapper {
    private final int displayNameColumn;
    private final int numberColumn;
    private final int normalizedNumberColumn;
    private final int labelColumn;
    private final int typeColumn;

    public PhoneContactCursor(Cursor cursor) {
        super(cursor);

        getColumnIndex("_id");
        getColumnIndex("contact_id");
        this.displayNameColumn = getColumnIndex("display_name");
        // In ContactsContract phone rows, data1 is the number, data2 the type, data3 the custom
        // label and data4 the normalized number.
        this.numberColumn = getColumnIndex("data1");
        this.normalizedNumberColumn = getColumnIndex("data4");
        this.labelColumn = getColumnIndex("data3");
        this.typeColumn = getColumnIndex("data2");
    }

    public String getDisplayName() {
        return getString(this.displayNameColumn);
    }

    public String getNormalizedNumber() {
        return getString(this.normalizedNumberColumn);
    }

    public String getLabel() {
        String label = getString(this.labelColumn);

        if (TextUtils.isEmpty(label)) {
            // no custom label: fall back to the system label of the phone type
            int type = getInt(this.typeColumn);
            Resources resources = VoxoxApp.getInstance().getResources();
            label = resources.getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type));
        }

        return label;
    }

    public String getNumber() {
        return getString(this.numberColumn);
    }
}
