/*
 * Shows each reply string in the platform's one-line list row.
 */
package com.belrorix.voxox.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The list of ready-made replies.
 */
public class MessageAdapter extends ArrayAdapter<String> {

    public MessageAdapter(Context context, List<String> messages) {
        super(context, android.R.layout.simple_list_item_1, messages);
    }
}
