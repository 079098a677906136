/*
 * Shows a short settings list, a header row and two rows, that open the chat bubble editor for
 * either the user's own bubbles or contacts' bubbles. A row tap starts ChatBubbleActivity for a
 * result with a bubble type of 0 or 1. On return the list is rebuilt. Two ChatBubbleList objects,
 * built with the same 0 and 1 arguments, are kept and told to refresh their selection whenever a
 * shared-preference change is reported.
 */
package com.belrorix.voxox.ui.preferences.other;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.digi.omni.R;
import com.belrorix.voxox.internal.datatypes.ChatBubbleList;
import com.belrorix.voxox.ui.BaseActivity;
import com.belrorix.voxox.ui.adapters.ChatBubbleSettingsAdapter;
import com.belrorix.voxox.ui.settings.HeaderItem;
import com.belrorix.voxox.ui.settings.PreferenceItem;
import com.belrorix.voxox.ui.settings.SettingsItem;

import app.util2.AppUtils;

import java.util.ArrayList;

public class ChatBubbleSettingsActivity extends BaseActivity implements OnItemClickListener, OnSharedPreferenceChangeListener {

	private ListView settingsList;
	private ChatBubbleSettingsAdapter settingsAdapter;
	/**
	 * Built once in createBubbleAdapters and used only by onSharedPreferenceChanged.
	 */
	private ChatBubbleList myBubblesAdapter;
	private ChatBubbleList contactsBubblesAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// The order matters: findSettingsList must run before populateSettingsItems, because
		// setSettingsAdapter calls setAdapter on settingsList. The click listener is attached
		// last, to the same view.
		createBubbleAdapters();
		setupActionBar();
		findSettingsList();
		populateSettingsItems();
		setListClickListener();
	}
	
	private void createBubbleAdapters() {
		myBubblesAdapter = new ChatBubbleList(ChatBubbleSettingsActivity.this, 0);
		contactsBubblesAdapter = new ChatBubbleList(ChatBubbleSettingsActivity.this, 1);
	}
	
	private void setSettingsAdapter(ArrayList<SettingsItem> settings) {
		settingsAdapter = new ChatBubbleSettingsAdapter(this, settings);
		settingsList.setAdapter(settingsAdapter);
	}
	
	private void findSettingsList() {
		settingsList = (ListView) findViewById(R.id.settingsListView);
	}
	
	private void setListClickListener() {
		settingsList.setOnItemClickListener(ChatBubbleSettingsActivity.this);
	}
	
	/**
	 * The list order is a contract with onItemClick: the header is at position 0, my bubbles at 1
	 * and contacts' bubbles at 2. Each call builds a fresh list and installs a new adapter.
	 */
	private void populateSettingsItems() {
		ArrayList<SettingsItem> settings = new ArrayList<SettingsItem>();
		
		settings.add(new HeaderItem(getString(R.string.pref_chat_bubbles_header).toUpperCase()));
		
		settings.add(new PreferenceItem(getString(R.string.pref_appearance_my_chat_bubbles), "", true));
		settings.add(new PreferenceItem(getString(R.string.pref_appearance_contacts_chat_bubbles), "", true));
		
		setSettingsAdapter(settings);
	}
	
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.pref_chat_bubbles_header));
		}
	}

	/**
	 * bubbleType travels in the BUBBLE_TYPE extra. Request code 0 is the value onActivityResult
	 * tests before rebuilding the list.
	 */
	private void openBubbleEditor(int bubbleType) {
		Intent intent = new Intent(this, ChatBubbleActivity.class);
		intent.putExtra("BUBBLE_TYPE", bubbleType);
		startActivityForResult(intent, 0);
		AppUtils.applySlideLeftTransition(ChatBubbleSettingsActivity.this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppUtils.applySlideRightTransition(ChatBubbleSettingsActivity.this);
		// resultCode is not checked, so any return from the editor, including a cancel, rebuilds
		// the rows.
		if(requestCode == 0) {
			populateSettingsItems();
			// populateSettingsItems has already set a new adapter, so this notifies that new
			// instance, not the previous one.
			settingsAdapter.notifyDataSetChanged();
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the header and falls through to default, so tapping it does nothing.
		switch(position) {
		case 1:
			openBubbleEditor(0);
			break;
		case 2:
			openBubbleEditor(1);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		myBubblesAdapter.refreshSelection();
		contactsBubblesAdapter.refreshSelection();
	}

}
