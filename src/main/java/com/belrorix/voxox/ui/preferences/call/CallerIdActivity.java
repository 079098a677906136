package com.belrorix.voxox.ui.preferences.call;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import com.digi.omni.R;
import com.belrorix.voxox.internal.datatypes.CallPage;
import com.belrorix.voxox.internal.datatypes.CallerIdEntry;

import app.viewmodel.CallerIdViewModel;

import java.util.List;

/**
 * Lists the account's caller ids with the current one checked; the one tapped becomes the caller id
 * of outbound calls.
 */
public class CallerIdActivity extends NumberChoiceActivity {

    // the caller id is set for every call, not for a single one
    private static final int USE_DEFAULT = 0;

    private CallerIdViewModel callerIdViewModel;

    public CallerIdActivity() {
        super(R.string.pref_callerid_title);
    }

    @Override
    protected String addNumbers(CallPage preferences, List<CallerIdEntry> numbers) {
        numbers.addAll(preferences.getCalls());
        return preferences.getCursor();
    }

    @Override
    protected void requestNumber(String number, int position) {
        callerIdViewModel.requestCallerId(number, USE_DEFAULT);
        setResult(RESULT_OK, new Intent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callerIdViewModel = new ViewModelProvider(this).get(CallerIdViewModel.class);
        observeRequests(callerIdViewModel.getLoading(), callerIdViewModel.getErrorMessage());
    }
}
