/*
 * Lists caller ID entries in a list view and shows a check next to the entry whose number equals
 * the current selection. Each row shows the number formatted for display together with its label.
 * setSelectedNumber swaps the selection and forces every row to be redrawn.
 */
package com.belrorix.voxox.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util2.PhoneNumberHelper;

import com.digi.omni.R;
import com.belrorix.voxox.internal.datatypes.CallerIdEntry;

import java.util.List;

public class CallerIdAdapter extends ArrayAdapter<CallerIdEntry> {
    /**
     * The same list handed to ArrayAdapter; getView reads rows from it directly.
     */
    private final List<CallerIdEntry> entries;
    private String selectedNumber;

    public CallerIdAdapter(Context context, List<CallerIdEntry> objects, String selectedValue) {
        super(context, R.layout.caller_id_list_item, objects);
        this.entries = objects;
        this.selectedNumber = selectedValue;
    }

    public void setSelectedNumber(String number) {
        this.selectedNumber = number;
        // Invalidating makes the list rebuild its rows so the check moves to the new number.
        notifyDataSetInvalidated();
    }

    @Override
    @SuppressLint("ViewHolder")
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored, hence the lint
        // suppression.
        View rowView = inflater.inflate(R.layout.caller_id_list_item, parent, false);
        TextView numberView = rowView.findViewById(R.id.caller_id_number);
        TextView nameView = rowView.findViewById(R.id.caller_id_label);
        ImageView checked = rowView.findViewById(R.id.caller_id_checked);

        // Only the plus sign and digits are kept before comparing, so selectedNumber must be in
        // that same form to match.
        String number = PhoneNumberHelper.stripToPlusAndDigits(entries.get(position).getNumber());
        checked.setVisibility(View.GONE);
        if (number.equals(selectedNumber)) {
            checked.setVisibility(View.VISIBLE);
        }
        numberView.setText(PhoneNumberHelper.formatForDisplay(number));
        nameView.setText(entries.get(position).getLabel());
        return rowView;
    }
}
