/*
 * Renders the settings list by choosing a layout per item kind: section headers, switch rows,
 * buttons, and plain preference rows with a grey arrow, inflating a new view on each call. Two
 * rows get live behaviour, matched by comparing their title or label with string resources. The
 * outbound call setup switch reads and writes the session's push flag, and the sign-out button
 * ends the account session. Other switches and buttons are shown without listeners.
 */
package com.belrorix.voxox.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.digi.omni.R;
import com.belrorix.voxox.internal.AccountSession;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.ui.settings.CheckBoxSettingsItem;
import com.belrorix.voxox.ui.settings.HeaderItem;
import com.belrorix.voxox.ui.settings.PreferenceItem;
import com.belrorix.voxox.ui.settings.SettingsButtonItem;
import com.belrorix.voxox.ui.settings.SettingsItem;

import java.util.ArrayList;

/**
 * 
 * Adapter for the settings list.
 *
 */
public class SettingsListAdapter extends BaseAdapter implements View.OnClickListener  {
	
	private LayoutInflater inflater;
	private final ArrayList<SettingsItem> items;

	/**
	 * Keyed by the row title; only the outbound call setup key changes any state.
	 */
	private static final class OutboundCallCheckListener implements CompoundButton.OnCheckedChangeListener {
		private final String preferenceKey;

		OutboundCallCheckListener(String preferenceKey) {
			this.preferenceKey = preferenceKey;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checks the key again, so the listener does nothing if attached to another row.
			if (!TextUtils.isEmpty(preferenceKey) && VoxoxApp.getInstance()
				.getString(R.string.pref_outbound_call_setup)
				.equals(preferenceKey)) {
				if (isChecked) {
					// The switch position is written straight to the session's push flag.
					SessionManager.INSTANCE.setPushEnabled(true);
				} else {
					SessionManager.INSTANCE.setPushEnabled(false);
				}
			}

		}
	}

	private static final class SignOutClickListener implements  View.OnClickListener {
		private final String signOutKey;

		SignOutClickListener(String signOutKey) {
			this.signOutKey = signOutKey;
		}


		@Override
		public void onClick(View v) {
			// Acts only when the button label equals the sign-out string.
			if (!TextUtils.isEmpty(signOutKey) && VoxoxApp.getInstance()
				.getString(R.string.action_sign_out)
				.equals(signOutKey)) {
				AccountSession.INSTANCE.signOut();
			}

		}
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


	public SettingsListAdapter(Context context, ArrayList<SettingsItem> items) {
		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	private void bindSignOutButton(View v, String key) {
		Button signOut = v.findViewById(R.id.SettingsListItem_button);
		// The null check covers a view lacking the button; any label other than sign out gets no
		// listener.
		if (!TextUtils.isEmpty(key) && signOut != null) {
			if (VoxoxApp.getInstance()
				.getString(R.string.action_sign_out)
				.equals(key)) {
				signOut.setOnClickListener(new SignOutClickListener(key));
			}
		}
	}

	private void bindCheckBox(View v, String key) {
		SwitchCompat checkBox = v.findViewById(R.id.CheckBoxSettingsListItem_checkbox);
		if (!TextUtils.isEmpty(key)) {
			if (VoxoxApp.getInstance()
				.getString(R.string.pref_outbound_call_setup)
				.equals(key)) {
				// The current push flag is applied before the listener is attached, so this
				// initial setChecked cannot trigger a write back to the session.
				checkBox.setChecked(SessionManager.INSTANCE.isPushEnabled());
				checkBox.setOnCheckedChangeListener(new OutboundCallCheckListener(key));
			}
		}
	}

	/**
	 * Package-level access to a row's SettingsItem, since getItem returns null.
	 */
	SettingsItem itemAt(int position) {
		return items.get(position);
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
		// Returns null for every position; itemAt gives the real item.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public long getItemId(int position) {
		// All rows report id 0.
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final SettingsItem item = items.get(position);

		// A null item returns convertView as it was passed in.
		if(item != null) {
			if (item.isHeader()) {
				HeaderItem header = (HeaderItem) item;
				view = inflater.inflate(R.layout.settings_section_list_item, parent, false);
				view.setOnClickListener(null);
				view.setOnLongClickListener(null);
				view.setLongClickable(false);
				((TextView) view.findViewById(R.id.settings_section_listitem_tv)).setText(header.getTitle());
			} else if (item.isCheckBox()) {
				PreferenceItem setting = (CheckBoxSettingsItem) item;
				view = inflater.inflate(R.layout.check_box_settings_list_item, parent, false);

				TextView title = view.findViewById(R.id.CheckBoxSettingsListItem_title);
				title.setText(setting.title);
				title.setContentDescription(setting.title);

				TextView detail = view.findViewById(R.id.CheckBoxSettingsListItem_description);
				// An empty detail hides the description with GONE so the title sits alone.
				if (!TextUtils.isEmpty(setting.detail)) {
					detail.setText(setting.detail);
					// The content description pairs the title with its value for accessibility
					// services.
					detail.setContentDescription(setting.title + " field value");
				} else {
					detail.setVisibility(View.GONE);
				}
				// The switch row's title doubles as the key that bindCheckBox matches against the
				// outbound call setup string.
				bindCheckBox(view, setting.title);
			} else if (item.isButton()) {
				SettingsButtonItem button = (SettingsButtonItem) item;
				view = inflater.inflate(R.layout.settings_list_button, parent, false);
				Button b = view.findViewById(R.id.SettingsListItem_button);
				b.setText(button.getLabel());
				// The visible label doubles as the key that decides whether this button signs out.
				bindSignOutButton(view, button.getLabel());
			} else {
				PreferenceItem setting = (PreferenceItem) item;
				view = inflater.inflate(R.layout.settings_list_item, parent, false);

				TextView title = view.findViewById(R.id.SettingsListItem_title_label);
				title.setText(setting.title);
				title.setContentDescription(setting.title);

				TextView detail = view.findViewById(R.id.SettingsListItem_details_label);
				detail.setText(setting.detail);
				detail.setContentDescription(setting.title + " field value");

				ImageView arrow = view.findViewById(R.id.SettingsListItem_right_arrow_image);
				// Tints the arrow a fixed grey.
				arrow.setColorFilter(Color.parseColor("#B5B5B5"));
				ImageView checkbox = view.findViewById(R.id.SettingsListItem_check_box);
				// Plain preference rows never show the check image.
				checkbox.setVisibility(View.GONE);
			}
		}
		return view;
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(View view) {
	}
}
