/*
 * Shows the account settings screen as a ListView of header, preference, checkbox and button rows,
 * and opens the matching screen when a row is tapped. buildItems decides which rows appear from
 * the session, feature flags and platform level, and records each tappable row's list index in
 * static position fields. onItemClick compares the tapped index against those fields. Whenever
 * session data changes, refreshList rebuilds the rows and the positions: on resume, after selected
 * activity results, on a change to the "params_411" preference, and on a local data-summary
 * broadcast.
 */
package com.belrorix.voxox.ui.preferences;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.digi.omni.R;
import com.belrorix.voxox.internal.CountryConfig;
import com.belrorix.voxox.internal.FeatureFlags;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.database.DatabaseManager;
import com.belrorix.voxox.ui.VoxoxTabsActivity;
import com.belrorix.voxox.ui.adapters.SettingsListAdapter;
import com.belrorix.voxox.ui.settings.CheckBoxSettingsItem;
import com.belrorix.voxox.ui.settings.HeaderItem;
import com.belrorix.voxox.ui.settings.PreferenceItem;
import com.belrorix.voxox.ui.settings.SettingsButtonItem;
import com.belrorix.voxox.ui.settings.SettingsItem;
import com.belrorix.voxox.ui.preferences.call.CallMethodActivity;
import com.belrorix.voxox.ui.preferences.call.CallerIdActivity;
import com.belrorix.voxox.ui.preferences.call.CountrySelectionActivity;
import com.belrorix.voxox.ui.preferences.call.FindMeNumbersActivity;
import com.belrorix.voxox.ui.preferences.call.SmsSenderIdActivity;
import com.belrorix.voxox.ui.preferences.other.OpenSourceLibrariesAboutActivity;
import com.belrorix.voxox.ui.preferences.other.UpgradeDialogFragment;
import com.belrorix.voxox.ui.preferences.qa.AdvancedPreferencesActivity;
import com.belrorix.voxox.ui.preferences.qa.SipSettingsActivity;
import com.belrorix.voxox.ui.preferences.support.SupportActivity;
import com.belrorix.voxox.ui.preferences.webportal.ExtensionsActivity;
import com.belrorix.voxox.ui.preferences.webportal.NumbersActivity;
import com.belrorix.voxox.ui.preferences.webportal.ReceptionistActivity;
import com.belrorix.voxox.utils.sip.PhoneFormats;

import app.util2.AppUtils;
import app.util2.BuildInfo;
import app.util2.DialogUtils;
import app.util2.ChooserUtils;
import app.util2.MixpanelTracker;
import app.util2.PhoneNumberHelper;

import java.util.ArrayList;

/**
 * Acts as its own preference listener and row click listener. It registers itself for preference
 * changes only between onResume and onPause.
 */
public class SettingsFragment extends Fragment implements VoxoxTabsActivity.TabSelectionListener, SharedPreferences.OnSharedPreferenceChangeListener, AdapterView.OnItemClickListener {
    private ListView listView;

    /**
     * Replaced with a new SettingsListAdapter on every rebuild rather than updated in place. It is
     * null until onActivityCreated runs.
     */
    private BaseAdapter adapter;

    /**
     * Static, so every instance of this fragment shares the same index values. Each value is reset
     * to -1 and reassigned on every build. A row that is not shown keeps -1, which never equals a
     * ListView position, so its click branch cannot fire.
     */
    private static int doNotDisturbPosition;
    private static int findMePosition;
    private static int callerIdPosition;
    private static int smsSenderIdPosition;
    private static int callMethodPosition;
    private static int defaultCountryPosition;
    private static int numbersPosition;
    private static int extensionsPosition;
    private static int receptionistPosition;
    private static int changePasswordPosition;
    private static int notificationsPosition;
    private static int contactSupportPosition;
    private static int supportPosition;
    private static int privacyNoticePosition;
    private static int openSourceLibrariesPosition;
    private static int versionInfoPosition;

    private static int advancedPreferencesPosition;
    private static int sipSettingsPosition;

    /**
     * Rebuilds the list when the session manager's data-summary broadcast arrives. It is
     * registered with LocalBroadcastManager only while the fragment is resumed, so updates sent
     * while paused are picked up by the refresh in onResume instead.
     */
    private final BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belrorix.voxox.internal.SessionManager.DATA_SUMMARY_UPDATED".equals(action)){
                refreshList();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here; the container is used only for layout parameters.
        View view = inflater.inflate(R.layout.activity_settings, container, false);

        listView = (ListView) view.findViewById(R.id.settingsListView);
        // The listener is set before any adapter exists. Clicks only arrive after
        // onActivityCreated has filled the list.
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so listView is already set when the first adapter is attached.
        setListItems(buildItems());
    }

    @Override
    public void onResume() {
        super.onResume();

        // getActivity can be null if the fragment is detached. In that case registration and the
        // refresh are skipped together.
        Context context = getActivity();
        if (context != null) {
            // Paired with the unregister call in onPause on the same preference file. If either
            // side changes, the listener leaks or keeps firing after the fragment stops being
            // visible.
            context.getSharedPreferences("VoxoxSessionPref", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.belrorix.voxox.internal.SessionManager.DATA_SUMMARY_UPDATED");
            LocalBroadcastManager.getInstance(context).registerReceiver(sessionReceiver, filter);

            // Rebuilds on every resume, so changes made in the screens opened from this list show
            // up on return even for request codes that onActivityResult ignores.
            refreshList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Context context = getActivity();
        if (context != null) {
            // Unregistering the same receiver instance and preference file as onResume keeps the
            // register and unregister calls balanced across pause/resume cycles.
            context.getSharedPreferences("VoxoxSessionPref", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);

            LocalBroadcastManager.getInstance(context).unregisterReceiver(sessionReceiver);
        }
    }

    @Override
    public void onTabVisibilityChanged(AppCompatActivity tab, boolean showTabLabel) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The slide-right transition runs for every returning result, including canceled ones and
        // request codes this method does not handle, such as 2 and 12.
        AppUtils.applySlideRightTransition(getActivity());

        // Request code 0 comes from openCountrySelection. The returned country string is saved as
        // the session phone, and the default-country row summary is rebuilt from it.
        if (0 == requestCode) {
            if (Activity.RESULT_OK == resultCode && null != data) {
                String selectedCountry = data.getStringExtra("SELECTED_COUNTRY");

                SessionManager.INSTANCE.saveSessionPhone(selectedCountry);
                refreshList();

                // Track with Mixpanel
                MixpanelTracker.getInstance().trackKeypadDefault(selectedCountry);
            }
        } else if (3 == requestCode) {
            // Request code 3 comes from openCallerId. The list is refreshed only on RESULT_OK with
            // data; the caller ID summary is read from the session on rebuild.
            if (Activity.RESULT_OK == resultCode && null != data) {
                refreshList();
            }
        } else if (8 == requestCode) {
            // Request code 8 comes from openChangePassword. Only success is reported, as an HTML
            // dialog; no list refresh is needed.
            if (Activity.RESULT_OK == resultCode) {
                DialogUtils.showHtmlDialog(getActivity(), getString(R.string.info_password_updated));
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the "params_411" key triggers a rebuild. Other keys in the session preference file
        // are ignored.
        if ("params_411".equals(key)) {
            refreshList();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Dispatches on the indices recorded by the last buildItems call, so this chain is only
        // correct if the list shown and the positions came from the same build.
        if (position == doNotDisturbPosition) {
            openDoNotDisturb();
        } else if (position == findMePosition) {
            SessionManager sessionManager = SessionManager.INSTANCE;

            // The find-me row opens the numbers screen only when the session's 411 route equals
            // "FEATURE_ENABLED". Otherwise it shows an upgrade dialog built from the 412 route
            // value, and only while the activity is present and not finishing.
            if ("FEATURE_ENABLED".equals(sessionManager.getRoute411(getActivity()))) {
                openFindMeNumbers();
            } else {
                FragmentActivity activity = getActivity();

                if (null != activity) {
                    DialogFragment dialog = UpgradeDialogFragment.newInstance(sessionManager.getRoute412(activity));
                    if (!activity.isFinishing()) {
                        dialog.show(activity.getSupportFragmentManager(), null);
                    }
                }
            }
        } else if (position == callerIdPosition) {
            // The row is also built with this same check as its third PreferenceItem argument.
            // Re-checking on click keeps a tap from opening the screen when multiple caller IDs
            // are not available.
            if (isCallerIdAllowed()) {
                openCallerId();
            }
        } else if (position == smsSenderIdPosition) {
            if (isSmsSenderIdAllowed()) {
                openSmsSenderId();
            }
        } else if (position == callMethodPosition) {
            openCallMethod();
        } else if (position == defaultCountryPosition) {
            openCountrySelection();
        } else if (position == numbersPosition) {
            openNumbers();
        } else if (position == extensionsPosition) {
            openExtensions();
        } else if (position == receptionistPosition) {
            openReceptionist();
        } else if (position == changePasswordPosition) {
            openChangePassword();
        } else if (position == notificationsPosition) {
            // The row stored as notificationsPosition calls signOutOfSettings, which opens the
            // system notification settings for this app.
            signOutOfSettings();
        } else if (position == contactSupportPosition) {
            String emailAddress = SessionManager.INSTANCE.getLegacyAlias(VoxoxApp.getInstance());
            FragmentActivity activity = getActivity();

            // The row only exists when this alias is non-empty, but the value is read again here
            // because it may have changed since the last build. The string is parsed as a URI and
            // offered through a chooser with ACTION_VIEW.
            if (!TextUtils.isEmpty(emailAddress) && null != activity) {
                Uri uri = Uri.parse(emailAddress);
                Intent mailIntent = new Intent(Intent.ACTION_VIEW, uri);
                ChooserUtils.startChooser(activity, mailIntent, getString(R.string.title_complete_action_with));
            }

            // Track in Mixpanel
            MixpanelTracker.getInstance().trackContactSupport();
        } else if (position == supportPosition) {
            openSupport();
        } else if (position == privacyNoticePosition) {
            FragmentActivity activity = getActivity();
            if (null != activity) {
                Uri uri = Uri.parse("https://provider.example/company/privacy-en");
                Intent privacyIntent = new Intent(Intent.ACTION_VIEW, uri);
                ChooserUtils.startChooser(activity, privacyIntent, getString(R.string.title_complete_action_with));
            }
        } else if (position == openSourceLibrariesPosition) {
            openOpenSourceLibraries();
        } else if (position == advancedPreferencesPosition) {
            openAdvancedPreferences();
        } else if(position == sipSettingsPosition) {
            openSipSettings();
        }
    }

    private String getDataConnectionText() {
        String dataConnection = getString(R.string.info_wifi_data);

        // Defaults to the Wi-Fi/data label and switches to the cell-service label only when the
        // session reports cell-service calling.
        if (SessionManager.INSTANCE.isCellServiceCalling()) {
            dataConnection = getString(R.string.info_cell_service);
        }

        return dataConnection;
    }

    private String getCallerIdSummary() {
        String callerId = PhoneNumberHelper.formatForDisplay(SessionManager.INSTANCE.getDisplayName(VoxoxApp.getInstance()));

        return callerId;
    }

    private String getOnOffText(boolean isOn) {
        return isOn ? getString(R.string.textOn) : getString(R.string.textOff);
    }

    /**
     * Picks the summary from the find-me count. For example, a count of 3 replaces every "#" in
     * the enabled string with "3", a count of 0 uses the no-numbers text, and a negative count
     * uses the state string formatted with the find-me title.
     */
    private String getFindMeSummary() {
        String summary = "";
        int findMeNumberCount = DatabaseManager.INSTANCE.countFindMeNumbers();

        if (findMeNumberCount > 0) {
            summary =
                    getResources().getString(
                            R.string.find_me_enabled)
                            .replace("#", String.valueOf(findMeNumberCount)
                            );
        } else if (0 == findMeNumberCount) {
            summary = getResources().getString(R.string.info_no_find_me_numbers);
        } else {
            Resources resources = getResources();
            String route411Name = getString(R.string.info_find_me);
            summary = resources.getString(R.string.info_find_me_state, route411Name);
        }

        return summary;
    }

    private String getSmsSenderIdSummary() {
        String senderId = PhoneNumberHelper.formatForDisplay(SessionManager.INSTANCE.getAccountId());

        return senderId;
    }

    private boolean isCallerIdAllowed() {
        boolean alowed = SessionManager.INSTANCE.hasMultipleCallerIds(getActivity());

        return alowed;
    }

    private boolean isSmsSenderIdAllowed() {
        boolean alowed = SessionManager.INSTANCE.hasMultipleProfiles();

        return alowed;
    }

    /**
     * Returns false, and that value is passed as the version row's third PreferenceItem argument.
     */
    private boolean isVersionInfoChecked() {
        boolean checked = false;

        return checked;
    }

    /**
     * Requires listView to exist, so it must not run before onCreateView. The notify call goes to
     * the newly created adapter.
     */
    private void refreshList() {
        setListItems(buildItems());
        adapter.notifyDataSetChanged();
    }

    private void setListItems(ArrayList<SettingsItem> items) {
        adapter = new SettingsListAdapter(getActivity(), items);

        listView.setAdapter(adapter);
    }

    /**
     * Row indices must be counted in exactly the order items are added. Inserting a row without
     * incrementing counter shifts every later handler onto the wrong row.
     */
    private ArrayList<SettingsItem> buildItems() {
        // Counts every row, headers included, so the stored positions match onItemClick
        int counter = 0;
        // Resetting every position first ensures that a conditional row dropped since the last
        // build cannot keep a stale index that now points at some other row.
        doNotDisturbPosition = findMePosition = callerIdPosition = smsSenderIdPosition = callMethodPosition
                = defaultCountryPosition = numbersPosition = extensionsPosition = receptionistPosition
                = changePasswordPosition = notificationsPosition = contactSupportPosition = supportPosition
                = privacyNoticePosition = openSourceLibrariesPosition = versionInfoPosition
                = advancedPreferencesPosition = sipSettingsPosition = -1;
        ArrayList<SettingsItem> list = new ArrayList<SettingsItem>();
        SessionManager sessionManager = SessionManager.INSTANCE;

        // Phone Settings Header
        list.add(new HeaderItem(getString(R.string.phone_settings_title)));
        // Headers and the call-setup checkbox take up list positions but store no index, so
        // tapping them matches no branch in onItemClick.
        counter++;

        list.add(new PreferenceItem(getString(R.string.pref_do_not_disturb), getOnOffText(sessionManager.isVoipCallEnabled()), true));
        // Worked example: for a non-admin with core features off, the rows are numbered header 0,
        // do-not-disturb 1, find-me 2, caller ID 3, SMS ID 4, call method 5, checkbox 6, the Other
        // header 7 and change password 8, and numbering continues from there.
        doNotDisturbPosition = counter++;

        list.add(new PreferenceItem(getString(R.string.info_find_me), getFindMeSummary(), true));
        findMePosition = counter++;

        list.add(new PreferenceItem(getString(R.string.pref_callerid_title), getCallerIdSummary(), isCallerIdAllowed()));
        callerIdPosition = counter++;

        list.add(new PreferenceItem(getString(R.string.pref_sms_id), getSmsSenderIdSummary(), isSmsSenderIdAllowed()));
        smsSenderIdPosition = counter++;

        list.add(new PreferenceItem(getString(R.string.pref_outbound_call_method), getDataConnectionText(), true));
        callMethodPosition = counter++;

        list.add(new CheckBoxSettingsItem(getString(R.string.pref_outbound_call_setup), getString(R.string.desc_call_setup)));
        counter++;

        // The default-country row needs both the core-features flag and a non-empty session phone.
        // The phone formats are parsed again from the XML resource on each build to look up the
        // country name.
        if (FeatureFlags.INSTANCE.isCoreFeaturesEnabled()) {
            PhoneFormats phoneFormats = new PhoneFormats(getResources().getXml(R.xml.phoneformats));
            String nationalTelephoneNumber = sessionManager.getSessionPhone();

            if (!TextUtils.isEmpty(nationalTelephoneNumber)) {
                PhoneFormats.CountryInfo countryInfo = phoneFormats.getCountryInfo(nationalTelephoneNumber);
                list.add(new PreferenceItem(getString(R.string.default_country_value), countryInfo.getName(), true));

                defaultCountryPosition = counter++;
            }
        }

        // The admin header and its three rows are added only for web portal admins. For other
        // users the later rows move up by four positions.
        if (sessionManager.isWebPortalAdmin()) {
            // Web Portal Settings Header
            list.add(new HeaderItem(getString(R.string.pref_admin_title).toUpperCase()));
            counter++;

            list.add(new PreferenceItem(getString(R.string.pref_numbers), "", true));
            numbersPosition = counter++;

            list.add(new PreferenceItem(getString(R.string.pref_extensions), "", true));
            extensionsPosition = counter++;

            list.add(new PreferenceItem(getString(R.string.pref_receptionist), "", true));
            receptionistPosition = counter++;
        }

        // Other Stuff Header
        list.add(new HeaderItem(getString(R.string.pref_other_stuff_title).toUpperCase()));
        counter++;

        list.add(new PreferenceItem(getString(R.string.title_change_password), "", true));
        changePasswordPosition = counter++;

        // The notifications row is added only on KitKat or later; on older platforms its position
        // stays -1.
        if (BuildInfo.isKitKatOrLater()) {
            list.add(new PreferenceItem(getString(R.string.title_android_notifications_settings), "", true));
            notificationsPosition = counter++;
        }

        // The contact-support row appears only when the legacy alias is non-empty, matching the
        // check made again on click.
        if (!TextUtils.isEmpty(sessionManager.getLegacyAlias(VoxoxApp.getInstance()))) {
            list.add(new PreferenceItem(getString(R.string.pref_contact_support), "", true));
            contactSupportPosition = counter++;
        }

        list.add(new PreferenceItem(getString(R.string.pref_support), "", true));
        supportPosition = counter++;

        // The privacy notice row depends on the country configuration flag.
        if (CountryConfig.INSTANCE.isPrivacyNoticeEnabled()) {
            list.add(new PreferenceItem(getString(R.string.pref_privacy_notice), "", true));
            privacyNoticePosition = counter++;
        }

        list.add(new PreferenceItem(getString(R.string.pref_open_source_libraries), "", true));
        openSourceLibrariesPosition = counter++;

        list.add(new PreferenceItem(getString(R.string.pref_version_info), BuildInfo.getVersionName(), isVersionInfoChecked()));
        versionInfoPosition = counter++;

        // The sign-out button is added last and is not counted, so no position is recorded for it.
        list.add(new SettingsButtonItem(getString(R.string.action_sign_out)));

        return list;
    }

    private void openAdvancedPreferences() {
        Intent intent = new Intent(getActivity(), AdvancedPreferencesActivity.class);
        startActivity(intent);
    }

    private void openCallMethod() {
        Intent intent = new Intent(getActivity(), CallMethodActivity.class);
        startActivity(intent);
        AppUtils.applySlideLeftTransition(getActivity());
    }

    private void openChangePassword() {
        Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
        // Request code 8 is matched in onActivityResult to show the password-updated dialog.
        startActivityForResult(intent, 8);
        AppUtils.applySlideLeftTransition(getActivity());
    }

    private void openCountrySelection() {
        Intent intent = new Intent(getActivity(), CountrySelectionActivity.class);
        intent.putExtra("TITLE", getString(R.string.default_keypad_value));
        intent.putExtra("SELECTED_COUNTRY", SessionManager.INSTANCE.getSessionPhone());
        // Passes the current session phone under the same SELECTED_COUNTRY extra key that
        // onActivityResult reads back under request code 0.
        startActivityForResult(intent, 0);
        AppUtils.applySlideLeftTransition(getActivity());
    }

    private void openDoNotDisturb() {
        Intent intent = new Intent(getActivity(), DoNotDisturbActivity.class);
        startActivity(intent);
        AppUtils.applySlideLeftTransition(getActivity());
    }

    private void openExtensions() {
        Intent intent = new Intent(getActivity(), ExtensionsActivity.class);
        startActivity(intent);
        AppUtils.applySlideLeftTransition(getActivity());
    }

    private void openNumbers() {
        Intent intent = new Intent(getActivity(), NumbersActivity.class);
        startActivity(intent);
        AppUtils.applySlideLeftTransition(getActivity());
    }

    private void openOpenSourceLibraries() {
        Intent intent = new Intent(getActivity(), OpenSourceLibrariesAboutActivity.class);
        // Request code 12 has no branch in onActivityResult, so only the shared slide-right
        // transition runs on return.
        startActivityForResult(intent, 12);
        AppUtils.applySlideLeftTransition(getActivity());
    }

    private void openFindMeNumbers() {
        Intent intent = new Intent(getActivity(), FindMeNumbersActivity.class);
        // Request code 2 has no branch in onActivityResult; the find-me summary is updated by the
        // rebuild in onResume.
        startActivityForResult(intent, 2);
        AppUtils.applySlideLeftTransition(getActivity());
    }

    private void openReceptionist() {
        Intent intent = new Intent(getActivity(), ReceptionistActivity.class);
        startActivity(intent);
        AppUtils.applySlideLeftTransition(getActivity());
    }

    private void openCallerId() {
        Intent intent = new Intent(getActivity(), CallerIdActivity.class);
        startActivityForResult(intent, 3);
        AppUtils.applySlideLeftTransition(getActivity());
    }

    private void openSipSettings() {
        Intent intent = new Intent(getActivity(), SipSettingsActivity.class);
        // Unlike the other screens, this one starts without the slide-left transition.
        startActivity(intent);
    }

    private void openSmsSenderId() {
        Intent intent = new Intent(getActivity(), SmsSenderIdActivity.class);
        startActivity(intent);
        AppUtils.applySlideLeftTransition(getActivity());
    }

    private void openSupport() {
        Intent intent = new Intent(getActivity(), SupportActivity.class);
        startActivity(intent);
        AppUtils.applySlideLeftTransition(getActivity());
    }

    private void signOutOfSettings() {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // getActivity is called without a null check, so this assumes the fragment is still
        // attached when the row is tapped.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
        startActivity(intent);
        AppUtils.applySlideLeftTransition(getActivity());
    }
}
