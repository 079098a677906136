/*
 * Lets a QA user view and edit one SipConfig: TURN server details, ICE, TURN and AEC switches,
 * SRTP mode, transport, and receive and transmit drop percentages. Spinner options are strings
 * built from the SipTypes enums and from 0 to 100 in steps of 10. loadSettings maps config values
 * to spinner positions by matching those strings, and saveSettings parses the selected strings
 * back. Both the save and reset buttons reload the widgets from the config and then close the
 * screen.
 */
package com.belrorix.voxox.ui.preferences.qa;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.digi.omni.R;
import com.belrorix.voxox.sip.SipConfig;
import com.belrorix.voxox.sip.SipTypes;

import java.util.ArrayList;
import java.util.List;

public class SipSettingsActivity extends AppCompatActivity implements OnClickListener{
	private EditText turnServerInput;
	private EditText turnUsernameInput;
	private EditText turnPasswordInput;
	private Spinner transportSpinner;
	private Spinner srtpSpinner;
	private Spinner rxDropSpinner;
	private Spinner txDropSpinner;
	
	private SwitchCompat turnEnabledSwitch;
	private SwitchCompat iceEnabledSwitch;
	private SwitchCompat aecEnabledSwitch;
	
	/**
	 * This single instance is shared by loadSettings, saveSettings and the reset branch of
	 * onClick.
	 */
	final SipConfig sipSettings = new SipConfig();
	
	/**
	 * These lists hold the exact strings shown in the spinners. loadSettings finds positions with
	 * indexOf on them, so their contents must match the toString forms the config returns.
	 */
	private List<String> transportOptions = new ArrayList<String>();
	private List<String> srtpOptions = new ArrayList<String>();
	private List<String> percentOptions = new ArrayList<String>();
	ArrayAdapter<String> transportAdapter;
	ArrayAdapter<String> srtpAdapter;
	ArrayAdapter<String> percentAdapter;
	
	private void initAdapters() {
		//Populate values from the enum
		for (SipTypes.TransportType ttype : SipTypes.TransportType.values()) {
			transportOptions.add(ttype.toString());
		}
		
		for (SipTypes.SrtpMode mode : SipTypes.SrtpMode.values()) {
			srtpOptions.add(mode.toString());
		}
		
		// Produces eleven entries, "0", "10" and so on up to "100". A stored 30 therefore maps to
		// index 3.
		for (int i=0; i <= 100; i+=10) {
			percentOptions.add(String.valueOf(i));
		}
		
		transportAdapter = new ArrayAdapter<>(this, R.layout.sip_list_item, transportOptions);
		srtpAdapter = new ArrayAdapter<>(this, R.layout.sip_list_item, srtpOptions);
		// One percentAdapter backs both drop spinners, so they always offer the same choices.
		percentAdapter = new ArrayAdapter<>(this, R.layout.sip_list_item, percentOptions);
	}
	
	private void saveSettings() {
		// The valueOf round trip needs each enum's toString to equal its constant name. That holds
		// while the enums keep the default toString.
		SipTypes.SrtpMode mode = SipTypes.SrtpMode.valueOf(srtpSpinner.getSelectedItem().toString());
		
		sipSettings.setTurnServer(turnServerInput.getText().toString());
		sipSettings.setTurnUsername(turnUsernameInput.getText().toString());
		sipSettings.setTurnPassword(turnPasswordInput.getText().toString());
		
		sipSettings.setTurnEnabled(turnEnabledSwitch.isChecked());
		sipSettings.setIceEnabled(iceEnabledSwitch.isChecked());
		sipSettings.setSrtpMode(mode);

		SipTypes.TransportType type = SipTypes.TransportType.valueOf(transportSpinner.getSelectedItem().toString());
		sipSettings.setTransport(type);
		
		// parseInt cannot meet a non-numeric string here, because every option comes from
		// percentOptions.
		sipSettings.setDropPctRx(Integer.parseInt(rxDropSpinner.getSelectedItem().toString()));
		sipSettings.setDropPctTx(Integer.parseInt(txDropSpinner.getSelectedItem().toString()));
		
		sipSettings.setAecEnabled(aecEnabledSwitch.isChecked());
		
		// The config object is updated field by field first, and only this call writes it out.
		sipSettings.save();
	}
	
	private void loadSettings() {
		SipConfig config = sipSettings;
		turnEnabledSwitch.setChecked(config.isTurnEnabled());
		iceEnabledSwitch.setChecked(config.isIceEnabled());
		
		turnServerInput.setText(config.getTurnServer());
		turnUsernameInput.setText(config.getTurnUsername());
		turnPasswordInput.setText(config.getTurnPassword());
		
		// Positions are found by string match. For example, a transport whose toString is at index
		// 1 of transportOptions selects the second spinner entry.
		int srtpOptionPosition = srtpOptions.indexOf(config.getSrtpMode().toString());
		srtpSpinner.setSelection(srtpOptionPosition);
		int transportOptionPosition = transportOptions.indexOf(config.getTransport().toString());
		int dropoutRxPosition = percentOptions.indexOf(String.valueOf(config.getDropPctRx()));
		int dropoutTxPosition = percentOptions.indexOf(String.valueOf(config.getDropPctTx()));

		transportSpinner.setSelection(transportOptionPosition);
		rxDropSpinner.setSelection(dropoutRxPosition);
		txDropSpinner.setSelection(dropoutTxPosition);

		aecEnabledSwitch.setChecked(config.isAecEnabled());
	}

	@Override
	public void onClick(View view) {
		// The two flags let save and reset share the reload and finish steps below.
		boolean needsSave = false;
		boolean needsReload = false;
		
		switch (view.getId()) {
		case R.id.SipSettings_save_btn:
			needsSave = true;
			break;
		case R.id.SipSettings_reset_btn:
			// The config returns to its defaults first, so the reload below shows the reset
			// values.
			sipSettings.resetConfig();
			needsReload = true;
			break;
		}
		
		if (needsSave) {
			saveSettings();
			// Saving also triggers a reload, so the widgets show what the config now holds.
			needsReload = true;
		}
		
		if (needsReload) { 
			loadSettings();
		}
		
		// Either button closes the screen after the reload. A click with no matching id sets
		// neither flag and does nothing.
		if (needsReload) {
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sip_settings);
		// The adapters must exist before the setAdapter calls further down. Otherwise the spinners
		// would get null adapters.
		initAdapters();
		
		//Make it so keyboard doesn't auto-bring up
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.sip_settings_header));
		}
		
		turnEnabledSwitch = (SwitchCompat)findViewById(R.id.SipSettings_turn_enabled_btn);
		iceEnabledSwitch = (SwitchCompat)findViewById(R.id.SipSettings_ice_enabled_btn);
		aecEnabledSwitch = (SwitchCompat)findViewById(R.id.SipSettings_aec_enabled_btn);
		
		turnServerInput = (EditText)findViewById(R.id.SipSettings_turn_server_value);
		turnUsernameInput = (EditText)findViewById(R.id.SipSettings_turn_username_value);
		turnPasswordInput = (EditText)findViewById(R.id.SipSettings_turn_password_value);
		transportSpinner = (Spinner)findViewById(R.id.SipSettings_transport_spinner);
		srtpSpinner = (Spinner)findViewById(R.id.SipSettings_srtp_spinner);
		rxDropSpinner = (Spinner)findViewById(R.id.SipSettings_network_pct_drop_rx_spinner);
		txDropSpinner = (Spinner)findViewById(R.id.SipSettings_network_pct_drop_tx_spinner);
		
		transportSpinner.setAdapter(transportAdapter);
		srtpSpinner.setAdapter(srtpAdapter);
		rxDropSpinner.setAdapter(percentAdapter);
		// No values are set here. onResume fills the widgets through loadSettings after onCreate
		// has bound them.
		txDropSpinner.setAdapter(percentAdapter);
		
		findViewById(R.id.SipSettings_save_btn).setOnClickListener(this);
		findViewById(R.id.SipSettings_reset_btn).setOnClickListener(this);
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the widgets always reflect the stored config. Any unsaved edits
		// are overwritten when the screen returns to the foreground.
		loadSettings();
	}
	
}
