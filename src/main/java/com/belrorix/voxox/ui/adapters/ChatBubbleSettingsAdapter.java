/*
 * Fills the chat bubble settings list with header rows and preference rows, building a fresh view
 * on each call. Two ChatBubbleList instances, created with 0 and 1, supply the selected bubble
 * icon shown as a preview on positions 1 and 2. Their selection is refreshed on each bind, so the
 * preview follows changes made since the list was built.
 */
package com.belrorix.voxox.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.digi.omni.R;
import com.belrorix.voxox.internal.datatypes.ChatBubbleList;
import com.belrorix.voxox.ui.settings.HeaderItem;
import com.belrorix.voxox.ui.settings.PreferenceItem;
import com.belrorix.voxox.ui.settings.SettingsItem;

import java.util.ArrayList;

public class ChatBubbleSettingsAdapter extends BaseAdapter implements View.OnClickListener  {
	
	private LayoutInflater inflater;
	private final ArrayList<SettingsItem> items;
	/**
	 * Source of the preview icon shown at position 1.
	 */
	private ChatBubbleList primaryBubbles;
	/**
	 * Source of the preview icon shown at position 2.
	 */
	private ChatBubbleList secondaryBubbles;

	public ChatBubbleSettingsAdapter(Activity context, ArrayList<SettingsItem> items) {
		this.items = items;
		primaryBubbles = new ChatBubbleList(context, 0);
		secondaryBubbles = new ChatBubbleList(context, 1);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	/** {@inheritDoc} */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/** {@inheritDoc} */
	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
	}



	/** {@inheritDoc} */
	@Override
	public boolean areAllItemsEnabled() {
		return super.areAllItemsEnabled();
	}
	
	/** {@inheritDoc} */
	@Override
	public int getCount() {
		return items.size();
	}

	/** {@inheritDoc} */
	@Override
	public Object getItem(int position) {
		// Returns null for every position, so getItem cannot be used to read a row's SettingsItem.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final SettingsItem item = items.get(position);

		// For a null item, the convertView passed in is returned unchanged.
		if(item != null) {
			if (item.isHeader()) {
				HeaderItem header = (HeaderItem) item;
				// Header rows have click and long-click handling removed so they act as plain
				// section titles.
				view = inflater.inflate(R.layout.settings_section_list_item, null);
				view.setOnClickListener(null);
				view.setOnLongClickListener(null);
				view.setLongClickable(false);
				((TextView) view.findViewById(R.id.settings_section_listitem_tv)).setText(header.getTitle());
			} else {
				PreferenceItem setting = (PreferenceItem) item;
				view = inflater.inflate(R.layout.chat_bubble_settings_list_item, null);
				((TextView) view.findViewById(R.id.SettingsListItem_title_label)).setText(setting.title);
				((TextView) view.findViewById(R.id.SettingsListItem_details_label)).setText(setting.detail);
				ImageView arrow = view.findViewById(R.id.SettingsListItem_right_arrow_image);
				ImageView bubble = view.findViewById(R.id.SettingsListItem_chat_bubble_image);
				// Only positions 1 and 2 show the bubble preview and the grey arrow; all other
				// preference rows hide both with GONE.
				if (position == 1 || position == 2) {
					bubble.setVisibility(View.VISIBLE);
					arrow.setVisibility(View.VISIBLE);
					arrow.setColorFilter(Color.parseColor("#B5B5B5"));
				} else {
					bubble.setVisibility(View.GONE);
					arrow.setVisibility(View.GONE);
				}
				if (position == 1) {
					// Re-reading the selection here lets the preview reflect a colour chosen after
					// the adapter was created.
					primaryBubbles.refreshSelection();
					bubble.setBackground(primaryBubbles.getSelectedIcon());
				} else if (position == 2) {
					secondaryBubbles.refreshSelection();
					bubble.setBackground(secondaryBubbles.getSelectedIcon());
				}
			}
		}
		return view;
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(View view) {
	}
}
