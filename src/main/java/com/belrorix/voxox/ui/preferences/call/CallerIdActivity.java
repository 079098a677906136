package com.belrorix.voxox.ui.preferences.call;

import android.content.Intent;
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
import com.belrorix.voxox.ui.adapters.CallerIdAdapter;

import app.util2.DialogUtils;
import app.util2.PhoneNumberHelper;
import app.viewmodel.CallerIdViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the account's caller ids with the current one checked; the one tapped becomes the caller id
 * of outbound calls.
 */
public class CallerIdActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    // the caller id is set for every call, not for a single one
    private static final int USE_DEFAULT = 0;

    private final List<CallerIdEntry> callerIds = new ArrayList<>();
    private CallerIdAdapter adapter;
    private ProgressBar progressBar;
    private CallerIdViewModel callerIdViewModel;
    private String currentCallerId;

    private void showPreferences(CallPage preferences) {
        callerIds.clear();
        callerIds.addAll(preferences.getCalls());
        currentCallerId = PhoneNumberHelper.stripToPlusAndDigits(preferences.getCursor());
        adapter.setSelectedNumber(currentCallerId);
    }

    private void showLoading(Boolean loading) {
        progressBar.setVisibility(Boolean.TRUE.equals(loading) ? View.VISIBLE : View.GONE);
    }

    private void showError(String message) {
        adapter.setSelectedNumber(currentCallerId);
        DialogUtils.showLongText(message);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String number = PhoneNumberHelper.stripToPlusAndDigits(callerIds.get(position).getNumber());
        if (!number.equals(currentCallerId)) {
            adapter.setSelectedNumber(number);
            callerIdViewModel.requestCallerId(number, USE_DEFAULT);
            setResult(RESULT_OK, new Intent());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.caller_id_dialog);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.pref_callerid_title));
        }

        progressBar = findViewById(R.id.caller_id_progressbar);
        adapter = new CallerIdAdapter(this, callerIds, null);
        ListView listView = findViewById(R.id.caller_id_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        ViewModelProvider provider = new ViewModelProvider(this);
        provider.get(PreferencesViewModel.class).getPreferences().observe(this, this::showPreferences);
        callerIdViewModel = provider.get(CallerIdViewModel.class);
        callerIdViewModel.getLoading().observe(this, this::showLoading);
        callerIdViewModel.getErrorMessage().observe(this, this::showError);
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
