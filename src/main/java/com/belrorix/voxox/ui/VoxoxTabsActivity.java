package com.belrorix.voxox.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.digi.omni.R;
import com.belrorix.voxox.internal.NotificationsGenerator;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.ui.calldetails.CallsHistoryFragment;
import com.belrorix.voxox.ui.calling.DialerFragment;
import com.belrorix.voxox.ui.contacts.ContactsListParentFragment;
import com.belrorix.voxox.ui.login.LoginActivity;
import com.belrorix.voxox.ui.messagesummary.MessageSummaryFragment;
import com.belrorix.voxox.ui.preferences.SettingsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen with the app's tabs. Without an active session it hands over to the sign-in screens;
 * notifications and tel: links select the tab they are meant for.
 */
public class VoxoxTabsActivity extends AppCompatActivity {

    /**
     * Implemented by the tab fragments: told whenever their tab is shown or hidden.
     */
    public interface TabSelectionListener {
        void onTabVisibilityChanged(AppCompatActivity activity, boolean isVisible);
    }

    static final int TAB_CALLS = 0;
    static final int TAB_KEYPAD = 1;
    static final int TAB_MESSAGES = 2;
    static final int TAB_CONTACTS = 3;
    static final int TAB_SETTINGS = 4;

    private static final String LOGOUT_EXTRA = "com.belrorix.voxox.ui.logout";
    private static final String SELECTED_TAB = "selectedTab";

    private final List<TabEntry> tabs = new ArrayList<>();
    private int selectedTab = -1;

    private void addTabs() {
        tabs.add(new TabEntry(TAB_CALLS, R.string.tab_label_calls, CallsHistoryFragment.class));
        tabs.add(new TabEntry(TAB_KEYPAD, R.string.tab_label_keypad, DialerFragment.class));
        tabs.add(new TabEntry(TAB_MESSAGES, R.string.tab_label_messages, MessageSummaryFragment.class));
        tabs.add(new TabEntry(TAB_CONTACTS, R.string.tab_label_contacts, ContactsListParentFragment.class));
        tabs.add(new TabEntry(TAB_SETTINGS, R.string.tab_label_settings, SettingsFragment.class));
    }

    private void buildTabBar() {
        final ViewGroup tabBar = findViewById(R.id.VoxoxTabs_bar);
        for (final TabEntry tab : tabs) {
            final TextView button = new TextView(this);
            button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            button.setGravity(Gravity.CENTER);
            button.setText(tab.labelId);
            button.setOnClickListener(v -> selectTab(tab.id));
            tab.button = button;
            tabBar.addView(button);
        }
    }

    private TabEntry findTab(final int id) {
        for (final TabEntry tab : tabs) {
            if (tab.id == id) {
                return tab;
            }
        }
        return null;
    }

    private void selectTab(final int id) {
        final TabEntry selected = findTab(id);
        if (selected == null) {
            return;
        }
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        for (final TabEntry tab : tabs) {
            final Fragment fragment = fm.findFragmentByTag(tab.getTag());
            if (tab == selected) {
                if (fragment == null) {
                    ft.add(R.id.VoxoxTabs_container,
                            fm.getFragmentFactory().instantiate(getClassLoader(), tab.fragmentClass.getName()),
                            tab.getTag());
                } else {
                    ft.show(fragment);
                }
            } else if (fragment != null) {
                ft.hide(fragment);
            }
            tab.button.setSelected(tab == selected);
        }
        ft.commitNow();
        selectedTab = id;
        setTitle(selected.labelId);
        for (final TabEntry tab : tabs) {
            final Fragment fragment = fm.findFragmentByTag(tab.getTag());
            if (fragment instanceof TabSelectionListener) {
                ((TabSelectionListener) fragment).onTabVisibilityChanged(this, tab == selected);
            }
        }
    }

    private int getRequestedTab(final Intent intent) {
        if (intent.hasExtra("startTab") || NotificationsGenerator.isMissedCallIntent(intent)) {
            return TAB_CALLS;
        }
        if (NotificationsGenerator.isNewMessagesIntent(intent)) {
            return TAB_MESSAGES;
        }
        if ("tel".equals(intent.getScheme())) {
            return TAB_KEYPAD;
        }
        return -1;
    }

    private boolean isSignInNeeded(final Intent intent) {
        return intent.getBooleanExtra(LOGOUT_EXTRA, false) || !SessionManager.INSTANCE.isSessionActive(this);
    }

    private void showSignIn() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    public boolean isCallsTabSelected() {
        return TAB_CALLS == selectedTab;
    }

    public void selectKeypadTab() {
        selectTab(TAB_KEYPAD);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isSignInNeeded(getIntent())) {
            showSignIn();
            return;
        }
        setContentView(R.layout.activity_voxox_tabs);
        addTabs();
        buildTabBar();

        int tab = tabs.isEmpty() ? -1 : tabs.get(0).id;
        if (savedInstanceState != null) {
            tab = savedInstanceState.getInt(SELECTED_TAB, tab);
        } else if (findTab(getRequestedTab(getIntent())) != null) {
            tab = getRequestedTab(getIntent());
        }
        selectTab(tab);

        if (savedInstanceState == null && !SessionManager.INSTANCE.isTutorialSeen(this)) {
            startActivity(new Intent(this, PermissionsActivity.class));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (isSignInNeeded(intent)) {
            showSignIn();
            return;
        }
        selectTab(getRequestedTab(intent));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_TAB, selectedTab);
    }

    private static final class TabEntry {
        final int id;
        final int labelId;
        final Class<? extends Fragment> fragmentClass;
        TextView button;

        TabEntry(final int id, final int labelId, final Class<? extends Fragment> fragmentClass) {
            this.id = id;
            this.labelId = labelId;
            this.fragmentClass = fragmentClass;
        }

        String getTag() {
            return "tab" + id;
        }
    }
}
