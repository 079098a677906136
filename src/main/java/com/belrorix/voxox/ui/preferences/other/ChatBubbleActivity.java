/*
 * Lets the user pick a chat bubble colour, either for their own bubbles (type 0) or for contacts'
 * bubbles (type 1), chosen by the BUBBLE_TYPE intent extra. onCreate reads the type, builds a
 * ChatBubbleList for it and binds that list to the ListView through the adapter. It then calls
 * refreshHeaderAndSave to set the header and mark the stored choice. Each tap moves the single
 * selected flag, redraws the list and persists the name through SessionManager, together with an
 * analytics event, and a back press persists it once more.
 */
package com.belrorix.voxox.ui.preferences.other;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.digi.omni.R;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.datatypes.ChatBubbleList;
import com.belrorix.voxox.ui.adapters.ChatBubbleColorAdapter;

import app.util2.AppLog;
import app.util2.MixpanelTracker;

public class ChatBubbleActivity extends AppCompatActivity implements OnItemClickListener {

	// 0 = my chat bubbles, 1 = contacts' chat bubbles
	private int bubbleType = 0;
	/**
	 * The adapter receives this list in onCreate, so changes to the options' selected flags appear
	 * after adapter.refresh().
	 */
	private ChatBubbleList bubbleItems;
	private TextView headerText;
	private ChatBubbleColorAdapter adapter;
	/**
	 * Holds the value loaded by refreshHeaderAndSave, and stays empty until that method runs.
	 */
	private String savedValue = "";

	// region UI Helpers
	private void refreshHeaderAndSave() {
		// A type outside 0 and 1 falls back to 0, so the switch always takes a branch; for
		// example, an extra of 5 shows the "my chat bubbles" header.
		if(bubbleType != 0 && bubbleType != 1) bubbleType = 0;
		switch (bubbleType) {
		case 0:
			setupActionBar();
			headerText.setText(getResources().getString(R.string.pref_appearance_my_chat_bubbles).toUpperCase());
			savedValue = bubbleItems.loadSelectedValue();
			break;
		case 1:
			setupActionBar();
			headerText.setText(getResources().getString(R.string.pref_appearance_contacts_chat_bubbles).toUpperCase());
			savedValue = bubbleItems.loadSelectedValue();
			break;
		}
		// Marks the option matching the stored value, so the list opens with the current choice
		// highlighted.
		bubbleItems.select(savedValue);
	}
	// endregion

	// region state manipulation
	private int readBubbleType() {
		// Returns 0 when the extra is absent, which means the user's own bubbles.
		return getIntent().getIntExtra("BUBBLE_TYPE", 0);
	}

	// region Setter
	private void saveBubbleChoice() {

		String bubbleName = bubbleItems.getSelectedName();

		// Type 0 is stored with setTertiaryValue and type 1 with setGateway; any other type is
		// only logged, and nothing is stored.
		switch (bubbleType) {
			case 0:
				SessionManager.INSTANCE.setTertiaryValue(bubbleName, this);
				MixpanelTracker.getInstance().trackAppearance(MixpanelTracker.BubbleType.MY_BUBBLE);
				break;
			case 1:
				SessionManager.INSTANCE.setGateway(bubbleName, this);
				MixpanelTracker.getInstance().trackAppearance(MixpanelTracker.BubbleType.CONTACT_BUBBLE);
				break;
			default:
				AppLog.debug(ChatBubbleActivity.class.getSimpleName(), "Invalid TYPE: " + bubbleType);
				return;
		}
	}

	// endregion

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.pref_chat_bubbles_header));
		}
	}
	// endregion

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		saveBubbleChoice();
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chat_bubbles);

		bubbleType = readBubbleType();
		// The type must be read first because ChatBubbleList is built for that type.
		bubbleItems = new ChatBubbleList(this, bubbleType);

		adapter = new ChatBubbleColorAdapter(this, R.layout.chat_bubble_item, bubbleItems);
		headerText = (TextView) findViewById(R.id.chat_bubble_list_hdr);
		ListView lv = (ListView) findViewById(R.id.chat_bubble_list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);

		// Needs headerText and bubbleItems to be assigned, so it must run after them.
		refreshHeaderAndSave();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clearing every flag before setting the tapped one keeps exactly one option selected.
		for (int i=0; i<bubbleItems.size();i++) {
			((ChatBubbleList.ChatBubbleOption)bubbleItems.get(i)).selected = false;
		}

		((ChatBubbleList.ChatBubbleOption)bubbleItems.get(position)).selected = true;
		adapter.refresh();

		// Each tap saves at once, so the choice is kept even when the user leaves through the Up
		// button, which only finishes.
		saveBubbleChoice();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (android.R.id.home == id) {
			finish();
			return true;
		}//end if(android.R.id.home == id
		else{
			return super.onOptionsItemSelected(item );
		}

	}

}
