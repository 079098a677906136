/*
 * Shows the account's numbers in a ListView backed by a CallerIdAdapter, refilled from the
 * observed preferences each time they change. A subclass supplies which numbers to list and how to
 * request one. A tap checks the new number at once and calls requestNumber. The subclass passes
 * its request LiveData to observeRequests, whose error handler moves the check back to the number
 * in use.
 */
package com.belrorix.voxox.ui.preferences.call;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.digi.omni.R;
import com.belrorix.voxox.internal.PreferencesViewModel;
import com.belrorix.voxox.internal.datatypes.CallPage;
import com.belrorix.voxox.internal.datatypes.CallerIdEntry;
import com.belrorix.voxox.ui.BaseActivity;
import com.belrorix.voxox.ui.adapters.CallerIdAdapter;

import app.util2.DialogUtils;
import app.util2.PhoneNumberHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens that list the account's numbers with the one in use checked; the one tapped is
 * requested in its place.
 */
public abstract class NumberChoiceActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private final int titleId;
    /**
     * Shared with the adapter and refilled in place, so list positions line up with the positions
     * passed to requestNumber.
     */
    private final List<CallerIdEntry> numbers = new ArrayList<>();
    private CallerIdAdapter adapter;
    private ProgressBar progressBar;
    private String currentNumber;

    protected NumberChoiceActivity(int titleId) {
        this.titleId = titleId;
    }

    /**
     * Adds the numbers to list, out of the account's preferences, and returns the one in use.
     */
    protected abstract String addNumbers(CallPage preferences, List<CallerIdEntry> numbers);

    /**
     * Requests the number tapped, found at the position in the list, in place of the one in use.
     */
    protected abstract void requestNumber(String number, int position);

    private void showPreferences(CallPage preferences) {
        numbers.clear();
        // Both this value and tapped numbers go through stripToPlusAndDigits, so both sides of the
        // comparison in onItemClick are normalized the same way.
        currentNumber = PhoneNumberHelper.stripToPlusAndDigits(addNumbers(preferences, numbers));
        adapter.setSelectedNumber(currentNumber);
    }

    private void showLoading(Boolean loading) {
        // A null loading value counts as not loading.
        progressBar.setVisibility(Boolean.TRUE.equals(loading) ? View.VISIBLE : View.GONE);
    }

    private void showError(String message) {
        // The check was moved on tap before the request finished. On error it goes back to the
        // number last loaded from preferences.
        adapter.setSelectedNumber(currentNumber);
        DialogUtils.showLongText(message);
    }

    /**
     * Subclasses call this from onCreate after super.onCreate, once their view model exists.
     */
    protected void observeRequests(LiveData<Boolean> loading, LiveData<String> errorMessage) {
        loading.observe(this, this::showLoading);
        errorMessage.observe(this, this::showError);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String number = PhoneNumberHelper.stripToPlusAndDigits(numbers.get(position).getNumber());
        // Tapping the number already in use sends no request.
        if (!number.equals(currentNumber)) {
            adapter.setSelectedNumber(number);
            requestNumber(number, position);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.caller_id_dialog);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(titleId));
        }

        progressBar = findViewById(R.id.caller_id_progressbar);
        adapter = new CallerIdAdapter(this, numbers, null);
        ListView listView = findViewById(R.id.caller_id_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        new ViewModelProvider(this).get(PreferencesViewModel.class).getPreferences().observe(this, this::showPreferences);
    }
}
