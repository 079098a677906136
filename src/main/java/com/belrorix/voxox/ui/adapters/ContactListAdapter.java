/*
 * Fills each row with one line built from a localized format: the contact's trimmed full name and
 * their id, used as the extension number.
 */
package com.belrorix.voxox.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.digi.omni.R;
import com.belrorix.voxox.internal.datatypes.ContactEntry;

import java.util.List;

/**
 * Rows of the company extensions: the colleague's name and extension number.
 */
public class ContactListAdapter extends ArrayAdapter<ContactEntry> {

    private final int resource;

    public ContactListAdapter(Context context, int resource, List<ContactEntry> contacts) {
        super(context, resource, contacts);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The recycled row is reused when there is one; the layout passed as resource must have a
        // TextView as its root.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        final ContactEntry contact = getItem(position);
        // Trimming keeps stray spaces around the full name out of the formatted row.
        view.setText(getContext().getString(R.string.label_extension_contact, contact.getFullName().trim(), contact.getId()));
        return view;
    }
}
