package com.belrorix.voxox.ui.calldetails;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.digi.omni.R;
import com.belrorix.voxox.internal.CallHistoryManager;
import com.belrorix.voxox.internal.MessagesManager;
import com.belrorix.voxox.internal.NotificationsGenerator;
import com.belrorix.voxox.ui.VoxoxTabsActivity;
import com.belrorix.voxox.ui.views.VoxoxButton;

public class CallsHistoryFragment extends Fragment implements View.OnClickListener, VoxoxTabsActivity.TabSelectionListener {

    private int unselectedColor;
    private int selectedColor;

    private RecentCallsFragment recentCallsFragment;

    private VoxoxButton allButton;
    private VoxoxButton voicemailButton;
    private VoxoxButton recordedCallsButton;

    private String searchQuery;

    private CallsFilter filter = CallsFilter.ALL;

    public enum CallsFilter{ALL, VOICEMAIL, RECORDED_CALLS}

    private void confirmClearCallLog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(l());
        alert.setMessage(O(R.string.prompt_clear_call_log_confirm));

        alert.setNegativeButton(O(R.string.action_cancel),
                (dialog, whichButton) -> dialog.dismiss());

        alert.setPositiveButton(O(R.string.action_delete),
                (dialog, whichButton) -> {
                    MessagesManager.INSTANCE.deleteAllMessages();
                    CallHistoryManager.INSTANCE.updateLastCheck();
                    dialog.dismiss();
                });
        alert.create().show();
    }

    private void applySearchAndFilter() {
            recentCallsFragment.setSearchAndFilter(searchQuery, filter);
    }

    private void updateTabSelection() {
        if (CallsFilter.VOICEMAIL == filter) {
            voicemailButton.setSelected(true);
            voicemailButton.setTextColor(selectedColor);
            allButton.setSelected(false);
            allButton.setTextColor(unselectedColor);
            recordedCallsButton.setSelected(false);
            recordedCallsButton.setTextColor(unselectedColor);
        } else if (CallsFilter.RECORDED_CALLS == filter){
            recordedCallsButton.setSelected(true);
            recordedCallsButton.setTextColor(selectedColor);
            allButton.setSelected(false);
            allButton.setTextColor(unselectedColor);
            voicemailButton.setSelected(false);
            voicemailButton.setTextColor(unselectedColor);
        } else {
            allButton.setSelected(true);
            allButton.setTextColor(selectedColor);
            voicemailButton.setSelected(false);
            voicemailButton.setTextColor(unselectedColor);
            recordedCallsButton.setSelected(false);
            recordedCallsButton.setTextColor(unselectedColor);
        }
    }

    @Override
    public void J0() {
        super.J0();

        Activity activity = l();
        Intent intent = activity.getIntent();
        if (null != intent){
            boolean useIntent = false;
            if (intent.hasExtra("startTab")){
                int startTabIndex = intent.getIntExtra
                        ("startTab", CallsFilter.ALL.ordinal());
                filter = CallsFilter.values()[startTabIndex];
                useIntent = true;
            }

            if (NotificationsGenerator.isMissedCallIntent(intent)) {
                filter = CallsFilter.ALL;
                useIntent = true;
            }
            intent.removeExtra("startTab");

            if (useIntent){
                updateTabSelection();
                applySearchAndFilter();
            }
        }
    }

    void setFilter(CallsFilter filter) {
        this.filter = filter;
        updateTabSelection();
    }

    @Override
    public void onTabVisibilityChanged(AppCompatActivity compatActivity,
                                     boolean isOpen){
        if (recentCallsFragment != null) {
            recentCallsFragment.onTabVisibilityChanged(compatActivity, isOpen);
        }
        if (!isOpen){
            if (searchQuery != null){
                searchQuery = null;
                compatActivity.invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void i0(Bundle savedInstanceState) {
        super.i0(savedInstanceState);

        v1(true);

        View view;
        Activity activity = l();

        view = activity.findViewById(R.id.CallsHistoryParent_all_btn);
        allButton = (VoxoxButton) view;

        view = activity.findViewById(R.id.CallsHistoryParent_voicemail_btn);
        voicemailButton = (VoxoxButton) view;

        view = activity.findViewById(R.id.CallsHistoryParent_recorded_calls_btn);
        recordedCallsButton = (VoxoxButton) view;

        selectedColor = ContextCompat.getColor(activity, R.color.colorActionBarBackground);

        unselectedColor = ContextCompat.getColor(s(), R.color.segmentedMenuFilterTextColor);

        allButton.setOnClickListener(this);
        voicemailButton.setOnClickListener(this);
        recordedCallsButton.setOnClickListener(this);

        if (recentCallsFragment == null) {
            recentCallsFragment = new RecentCallsFragment();
            FragmentTransaction ft = r().i();
            ft.p(R.id.CallsHistoryParent_fragment_container, recentCallsFragment);
            ft.i();
        }

        updateTabSelection();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (recentCallsFragment == null){
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            recentCallsFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.CallsHistoryParent_all_btn) {
            filter = CallsFilter.ALL;
        }
        else if (id == R.id.CallsHistoryParent_recorded_calls_btn) {
            filter = CallsFilter.RECORDED_CALLS;
        }
        else if (id == R.id.CallsHistoryParent_voicemail_btn) {
             filter = CallsFilter.VOICEMAIL;
        }

        updateTabSelection();
        applySearchAndFilter();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.calls_history_list_menu, menu);

        MenuItem menuItem = menu.findItem(R.id.CallsHistory_menu_search);
        SearchManager searchManager = (SearchManager) l().getSystemService(Context.SEARCH_SERVICE);
        SearchView history_search = (SearchView) menuItem.getActionView();
        history_search.setSearchableInfo(searchManager.getSearchableInfo(l().getComponentName()));
        history_search.setBackgroundColor(ContextCompat.getColor(l(), R.color.white));
        history_search.setImeOptions(EditorInfo.IME_ACTION_DONE);
        history_search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean a(String query) {
                if (TextUtils.isEmpty(query))
                    query = null;

                boolean doUpdate = true;
                if (searchQuery == null && query == null){
                    doUpdate = false;
                }
                else if (searchQuery != null && searchQuery.equals(query)){
                    doUpdate = false;
                }

                if (doUpdate) {
                    searchQuery = query;
                    applySearchAndFilter();
                }
                return true;
            }

            @Override
            public boolean b(String arg0) {
                return true;
            }
        });
        menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                searchQuery = null;
                applySearchAndFilter();
                return true;
            }
        });

        if (null != searchQuery){
            menuItem.expandActionView();
            history_search.setQuery(searchQuery, false);
        }

        menu.findItem(R.id.CallsHistory_submenu_clear)
                .setOnMenuItemClickListener(item -> {confirmClearCallLog(); return false;});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calls_history_parent, container, false);
    }
}
