/*
 * Shows a list of web links in a RecyclerView, where each entry is either a section header or a
 * link row. The adapter copies the given entries once at construction and inflates one shared row
 * layout for both kinds. On binding, it shows either the header text or the description and icon,
 * depending on the entry's type. A row click is mapped back to its entry by adapter position and
 * passed to the listener if one was given.
 */
package com.belrorix.voxox.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.digi.omni.R;

import java.util.ArrayList;
import java.util.List;

public class WebLinkAdapter extends RecyclerView.Adapter<WebLinkAdapter.WebLinkViewHolder> {

    public static final class WebLink {

        public final String title;
        public final WebLinkType type;
        public final String url;

        public WebLink(WebLinkType type, String title) {
            // Leaves url null.
            this(type, title, null);
        }

        public WebLink(WebLinkType type, String title, String url) {
            this.title = title;
            this.type = type;
            this.url = url;
        }
    }

    public enum WebLinkType {
        HEADER,
        LINK
    }

    /**
     * Not static, so it can read the adapter's items and listener.
     */
    public final class WebLinkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView headerText;
        private final TextView descriptionText;
        private final ImageView iconView;

        WebLinkViewHolder(View itemView) {
            super(itemView);
            headerText = (TextView) itemView.findViewById(R.id.WebLink_header);
            descriptionText = (TextView) itemView.findViewById(R.id.WebLink_description);
            iconView = (ImageView) itemView.findViewById(R.id.WebLink_icon);
            // The whole row is clickable, so header rows report clicks too.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A null listener means clicks are ignored.
            if (null != listener) {
                WebLink webLink = items.get(getAdapterPosition());
                listener.onLinkClick(view, webLink);
            }
        }
    }

    public interface OnWebLinkClickListener {
        void onLinkClick(View view, WebLink item);
    }

    /**
     * Filled once in the constructor; later changes to the caller's list are not seen here.
     */
    private final List<WebLink> items = new ArrayList<>();

    private final OnWebLinkClickListener listener;

    private final LayoutInflater inflater;

    public WebLinkAdapter(final Context context, List<WebLink> items, OnWebLinkClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.items.addAll(items);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(WebLinkViewHolder holder, int position) {
        WebLink item = items.get(position);
        Context context = holder.itemView.getContext();
        // Both kinds share one recycled layout, so each branch must reset all three visibilities
        // and the background. Otherwise a reused holder would keep the previous row's state.
        if (WebLinkType.HEADER == item.type) {
            holder.headerText.setVisibility(View.VISIBLE);
            holder.descriptionText.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.GONE);
            holder.headerText.setText(item.title);
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorBgApp));
        } else {
            holder.headerText.setVisibility(View.GONE);
            holder.descriptionText.setVisibility(View.VISIBLE);
            holder.iconView.setVisibility(View.VISIBLE);
            holder.descriptionText.setText(item.title);
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
    }

    @Override
    public WebLinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached here, since RecyclerView adds the row to the parent itself.
        View itemView = inflater.inflate(R.layout.item_web_link, parent, false);
        return new WebLinkViewHolder(itemView);
    }
}
