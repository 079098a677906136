/*
 * Shows each string of its own copy of a label list as one inflated row and reports taps on a row
 * to the set listener with the adapter position. Changing the labels and redrawing are two
 * separate calls: setLabels and then refresh.
 */
package com.belrorix.voxox.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.digi.omni.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of labels; a tap on a row is reported with its position.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    final class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView labelText;

        ItemViewHolder(View itemView) {
            super(itemView);
            // The item_label layout must have a TextView as its root for this cast.
            labelText = (TextView) itemView;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // NO_POSITION is returned while the row is removed or not yet laid out, and a tap in
            // that state is dropped, as is any tap with no listener set.
            if (null != listener && position != RecyclerView.NO_POSITION) {
                listener.onItemClick(view, position);
            }
        }
    }

    /**
     * The constructor and setLabels copy into this list, so later changes to a caller's list do
     * not show in the rows.
     */
    private final List<String> labels = new ArrayList<>();

    private final LayoutInflater inflater;

    private OnItemClickListener listener;

    public ItemAdapter(Context context, List<String> labels) {
        this.inflater = LayoutInflater.from(context);
        this.labels.addAll(labels);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The rows are not redrawn here; refresh must be called afterwards.
     */
    public void setLabels(List<String> labels) {
        this.labels.clear();
        this.labels.addAll(labels);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return labels.size();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        holder.labelText.setText(labels.get(position));
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_label, parent, false);
        return new ItemViewHolder(itemView);
    }
}
