/*
 * Drives a RecyclerView of call setup choices split into two single-choice groups: positions 1 and
 * 2 form the first group, and positions 3 onward form the second. The constructor seeds both
 * selections from the items' checked flags, and clicks move them. getCustomValue and
 * isFirstSelected read the selections back, and the items themselves are never updated. Rows whose
 * description is empty render as headers with no click handling; all other rows are checkable.
 */
package com.belrorix.voxox.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.digi.omni.R;
import com.belrorix.voxox.internal.datatypes.ChoiceItem;

import java.util.ArrayList;

public class CallSetupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Needs at least two entries, since the constructor reads index 1 unconditionally.
     */
    private ArrayList<ChoiceItem> items;
    private final Context context;

    /**
     * Selected index in the first group, set to 1 or 2 by the constructor; bind hides every check
     * mark when it is -1.
     */
    private int firstSelected;
    /**
     * Selected index in the second group; it stays 0 when no item from index 3 on is checked,
     * which getCustomValue treats as no choice.
     */
    private int otherSelected;

    public CallSetupAdapter(Context context, ArrayList<ChoiceItem> items) {
        this.context = context;
        this.items = items;
        // Index 2 is chosen whenever index 1 is unchecked, whether or not index 2 is itself
        // checked.
        if (items.get(1).isChecked()) {
            firstSelected = 1;
        } else {
            firstSelected = 2;
        }
        // Later checked items override earlier ones, so the last checked index wins; e.g. with
        // items 4 and 6 checked, otherSelected becomes 6.
        for (int i = 3; i < this.items.size(); i++) {
            if (this.items.get(i).isChecked()) {
                otherSelected = i;
            }
        }

    }

    public String getCustomValue() {
        // Any value above 2 is a real second-group choice; the default 0 yields null.
        if (otherSelected > 2) {
            return items.get(otherSelected).getTitle();
        } else {
            return null;
        }
    }

    public boolean isFirstSelected() {
        return firstSelected == 1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ChoiceItem item = items.get(position);
        // An empty or null description marks a header (type 1); onCreateViewHolder and
        // onBindViewHolder branch on these same two values.
        if (TextUtils.isEmpty(item.getDescription())) {
            return 1;
        } else {
            return 2;
        }
    }

    class CallSetupItemHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView descriptionView;
        private ImageView checkMark;

        CallSetupItemHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.CallSetup_title);
            descriptionView = itemView.findViewById(R.id.CallSetup_description);
            checkMark = itemView.findViewById(R.id.CallSetup_check_mark);
        }

        /**
         * Shows this row's mark at once, then calls notifyItemChanged on the previous selection so
         * its rebind clears the old mark; the clicked row itself is not rebound here.
         */
        private void onRowClicked(View view) {
            checkMark.setVisibility(View.VISIBLE);
            int position = getAdapterPosition();
            // Positions 0 to 2 all count as the first group.
            if (position <= 2) {
                if (firstSelected != position) {
                    notifyItemChanged(firstSelected);
                    firstSelected = position;
                }
            } else {
                if (otherSelected != position) {
                    notifyItemChanged(otherSelected);
                    otherSelected = position;
                }
            }

        }

        void bind(ChoiceItem item) {
            // The checked flag sets the mark first, but the branch below always replaces it with
            // the adapter's own selection state.
            checkMark.setVisibility(item.isChecked() ? View.VISIBLE : View.INVISIBLE);
            titleView.setText(item.getTitle());
            descriptionView.setText(item.getDescription());
            if (firstSelected == -1) {
                checkMark.setVisibility(View.INVISIBLE);
            } else {
                int position = getAdapterPosition();
                // A row is marked if it is the selection of either group.
                if (firstSelected == position || otherSelected == position) {
                    checkMark.setVisibility(View.VISIBLE);
                } else {
                    checkMark.setVisibility(View.INVISIBLE);
                }
            }
            // A fresh listener is set on each bind; onRowClicked reads the adapter position at
            // click time rather than capturing it here.
            itemView.setOnClickListener(view-> onRowClicked(view));
        }
    }

    static class CallSetupHeaderHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        CallSetupHeaderHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.CallSetup_title);
        }

        void bind(ChoiceItem item) {
            titleView.setText(item.getTitle());
        }


    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == 1) {
            ((CallSetupHeaderHolder)holder).bind(items.get(position));
        } else {
            ((CallSetupItemHolder)holder).bind(items.get(position));
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            // Type 1 uses the header layout; any other type gets the checkable row layout.
            View view = LayoutInflater.from(context).inflate(R.layout.item_call_setup_header, parent, false);
            return new CallSetupHeaderHolder(view);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.call_setup_item, parent, false);
        return new CallSetupItemHolder(view);
    }
}
