package com.belrorix.voxox.ui.preferences.call;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.digi.omni.R;
import com.belrorix.voxox.internal.PreferencesViewModel;
import com.belrorix.voxox.internal.datatypes.CallPage;
import com.belrorix.voxox.internal.datatypes.CallerIdEntry;
import com.belrorix.voxox.internal.datatypes.DidRoute;
import com.belrorix.voxox.ui.adapters.CallerIdAdapter;

import app.util2.DialogUtils;
import app.util2.PhoneNumberHelper;
import app.viewmodel.ActionViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the numbers that can send SMS messages with the default sender checked; the one tapped becomes
 * the default sender.
 */
public class SmsSenderIdActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private final List<DidRoute> routes = new ArrayList<>();
    private final List<CallerIdEntry> senderIds = new ArrayList<>();
    private CallerIdAdapter adapter;
    private ProgressBar progressBar;
    private ActionViewModel actionViewModel;
    private String currentSenderId;

    private void showPreferences(CallPage preferences) {
        routes.clear();
        routes.addAll(preferences.getStatus());
        senderIds.clear();
        for (DidRoute route : routes) {
            senderIds.add(new CallerIdEntry(route.getSrcDid(), route.getSrcName()));
        }
        currentSenderId = PhoneNumberHelper.stripToPlusAndDigits(preferences.getNextCursor());
        adapter.setSelectedNumber(currentSenderId);
    }

    private void showLoading(Boolean loading) {
        progressBar.setVisibility(Boolean.TRUE.equals(loading) ? View.VISIBLE : View.GONE);
    }

    private void showError(String message) {
        adapter.setSelectedNumber(currentSenderId);
        DialogUtils.showLongText(message);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String number = PhoneNumberHelper.stripToPlusAndDigits(senderIds.get(position).getNumber());
        if (!number.equals(currentSenderId)) {
            adapter.setSelectedNumber(number);
            actionViewModel.requestAction(routes.get(position).getRouteId());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.caller_id_dialog);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.pref_sms_id));
        }

        progressBar = findViewById(R.id.caller_id_progressbar);
        adapter = new CallerIdAdapter(this, senderIds, null);
        ListView listView = findViewById(R.id.caller_id_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        ViewModelProvider provider = new ViewModelProvider(this);
        provider.get(PreferencesViewModel.class).getPreferences().observe(this, this::showPreferences);
        actionViewModel = provider.get(ActionViewModel.class);
        actionViewModel.getLoading().observe(this, this::showLoading);
        actionViewModel.getErrorMessage().observe(this, this::showError);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
