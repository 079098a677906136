package com.belrorix.voxox.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrorix.voxox.internal.datatypes.OpenSourceLibraryAbout;

import java.util.List;

/**
 * Shows each open source library with its URL, copyright and license.
 */
public class OpenSourceLibraryAdapter extends ArrayAdapter<OpenSourceLibraryAbout> {

    public OpenSourceLibraryAdapter(Context context, int resource, List<OpenSourceLibraryAbout> libraries) {
        super(context, resource, libraries);
    }

    /**
     * Null or empty parts are skipped, so no blank paragraphs appear; each added part is preceded
     * by a blank line.
     */
    private static void appendLine(StringBuilder text, String line) {
        if (!TextUtils.isEmpty(line)) {
            text.append("\n\n").append(line);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or reuses the row; its layout must have a TextView as the
        // root.
        TextView view = (TextView) super.getView(position, convertView, parent);
        OpenSourceLibraryAbout library = getItem(position);

        // For a library with only a name and a license the text becomes "Name\n\nLicense".
        StringBuilder text = new StringBuilder(library.getName());
        appendLine(text, library.getUrl());
        appendLine(text, library.getCopyright());
        appendLine(text, library.getLicenseInfo());
        view.setText(text);
        return view;
    }
}
