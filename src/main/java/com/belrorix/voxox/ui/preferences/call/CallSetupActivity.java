/*
 * Builds a three-row choice list and hands it to a RecyclerView adapter: a header row and the two
 * call methods, checked from the stored setting. On apply, the adapter's selection is written back
 * to the session setting. The apply step and the apply button's label are overridable hooks: the
 * per-call subclass keeps the save, then retries the pending call, and relabels the button.
 */
package com.belrorix.voxox.ui.preferences.call;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.digi.omni.R;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.datatypes.ChoiceItem;
import com.belrorix.voxox.ui.adapters.CallSetupAdapter;

import java.util.ArrayList;

/**
 * Chooses how outgoing calls are placed: over Wi-Fi/data or through cell service.
 */
public class CallSetupActivity extends AppCompatActivity {

    private CallSetupAdapter adapter;

    private ChoiceItem createItem(int titleId, int descriptionId, boolean checked) {
        ChoiceItem item = new ChoiceItem();
        item.setTitle(getString(titleId));
        // A description id of 0 means no description. The header row passes 0 and gets null
        // instead of a resource lookup.
        item.setDescription(descriptionId != 0 ? getString(descriptionId) : null);
        item.setChecked(checked);
        return item;
    }

    private ArrayList<ChoiceItem> createItems() {
        // The two method rows are checked as opposites, so exactly one starts checked. The header
        // row is never checked.
        boolean cellService = SessionManager.INSTANCE.isCellServiceCalling();
        ArrayList<ChoiceItem> items = new ArrayList<>();
        items.add(createItem(R.string.pref_outbound_call_method, 0, false));
        items.add(createItem(R.string.info_wifi_data, R.string.desc_call_method_wifi_data, !cellService));
        items.add(createItem(R.string.info_cell_service, R.string.desc_call_method_cell_service, cellService));
        return items;
    }

    /**
     * Saves the choice, then closes the screen.
     */
    protected void onApply() {
        // Cell-service calling is stored as the negation of the adapter's isFirstSelected answer.
        // RESULT_OK tells the caller a choice was saved before the screen closes.
        SessionManager.INSTANCE.setCellServiceCalling(!adapter.isFirstSelected());
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_setup);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.pref_outbound_call_setup);
        }

        adapter = new CallSetupAdapter(this, createItems());
        RecyclerView list = findViewById(R.id.CallSetup_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        findViewById(R.id.CallSetup_cancel).setOnClickListener(view -> finish());
        Button applyButton = findViewById(R.id.CallSetup_apply);
        // The label comes from the hook, so a subclass can rename the button without touching the
        // layout.
        applyButton.setText(getApplyLabel());
        applyButton.setOnClickListener(view -> onApply());
    }

    protected int getApplyLabel() {
        return R.string.action_done;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts like the back key and closes the screen without saving, since
            // saving happens only in onApply.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
