/*
 * Lists the account's DID routes as numbers and requests the route of the tapped row through an
 * ActionViewModel. The view model's loading and error state feed the base screen.
 */
package com.belrorix.voxox.ui.preferences.call;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import com.digi.omni.R;
import com.belrorix.voxox.internal.datatypes.CallPage;
import com.belrorix.voxox.internal.datatypes.CallerIdEntry;
import com.belrorix.voxox.internal.datatypes.DidRoute;

import app.viewmodel.ActionViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the numbers that can send SMS messages with the default sender checked; the one tapped becomes
 * the default sender.
 */
public class SmsSenderIdActivity extends NumberChoiceActivity {

    /**
     * Kept in the same order as the numbers list built from it, so a list position indexes the
     * matching route.
     */
    private final List<DidRoute> routes = new ArrayList<>();
    private ActionViewModel actionViewModel;

    public SmsSenderIdActivity() {
        super(R.string.pref_sms_id);
    }

    @Override
    protected String addNumbers(CallPage preferences, List<CallerIdEntry> numbers) {
        // Cleared first because preferences can be delivered more than once. The returned next
        // cursor becomes the number shown as checked.
        routes.clear();
        routes.addAll(preferences.getStatus());
        for (DidRoute route : routes) {
            numbers.add(new CallerIdEntry(route.getSrcDid(), route.getSrcName()));
        }
        return preferences.getNextCursor();
    }

    @Override
    protected void requestNumber(String number, int position) {
        actionViewModel.requestAction(routes.get(position).getRouteId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionViewModel = new ViewModelProvider(this).get(ActionViewModel.class);
        observeRequests(actionViewModel.getLoading(), actionViewModel.getErrorMessage());
    }
}
