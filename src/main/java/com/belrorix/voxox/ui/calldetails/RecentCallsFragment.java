/*
 * Shows the filtered call records in a list and handles taps on them. The parent sets a search and
 * filter, each of which sends a query through the view model; every list from its records LiveData
 * replaces the adapter's contents, refreshes the empty state and tells the parent which filter was
 * loaded. Scrolling near the end asks the repository for a bigger page, a tap opens a recording
 * dialog or starts a call, and a long press offers contact and message actions. While the calls
 * tab is showing, loaded lists also clear notifications and mark calls seen or read.
 */
package com.belrorix.voxox.ui.calldetails;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.ViewModelProvider;

import com.digi.omni.R;
import com.belrorix.voxox.internal.AvatarManager;
import com.belrorix.voxox.internal.CallHistoryManager;
import com.belrorix.voxox.internal.MessagesManager;
import com.belrorix.voxox.internal.NotificationsGenerator;
import com.belrorix.voxox.internal.CallData;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.database.DatabaseManager;
import com.belrorix.voxox.internal.datatypes.CallRecord;
import com.belrorix.voxox.internal.datatypes.DestinationRate;
import com.belrorix.voxox.internal.datatypes.PhoneNumber;
import com.belrorix.voxox.sip.SipCallsStateMachine;
import com.belrorix.voxox.ui.VoxoxTabsActivity;
import com.belrorix.voxox.ui.adapters.RecentCallsAdapter;
import com.belrorix.voxox.ui.contacts.CallerIdDialogFragment;
import com.belrorix.voxox.ui.contacts.ContactDetailsActivity;
import com.belrorix.voxox.ui.contacts.ContactAvatarLoader;
import com.belrorix.voxox.ui.messages.UniversalMessagingActivity;

import app.util2.ContactIntents;
import app.util2.ContactPhotos;
import app.util2.MixpanelTracker;
import app.util2.PhoneNumberHelper;

import pub.devrel.easypermissions.EasyPermissions;

import java.util.ArrayList;
import java.util.List;

public class RecentCallsFragment extends ListFragment
        implements View.OnClickListener, View.OnLongClickListener, CallerIdDialogFragment.OnUserSelectCallerIdListener, VoxoxTabsActivity.TabSelectionListener {

    /**
     * Set by setSearchAndFilter; they choose the empty state texts and which notifications are
     * cleared.
     */
    private CallsHistoryFragment.CallsFilter filter = CallsHistoryFragment.CallsFilter.ALL;
    private String searchText;

    private RecentCallsAdapter adapter;
    private ContactAvatarLoader imageLoader;
    private CallsViewModel viewModel;

    /**
     * Paging listener; loadCalls resets it on every new query so paging starts over.
     */
    private final EndlessScrollListener scrollListener = new EndlessScrollListener() {
        @Override
        void onNearEnd(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // 50 matches the repository's page step, so a list shorter than one full page never
            // asks for more.
            if (totalItemCount >= 50) {
                CallsRepository.INSTANCE.loadRecords(true);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Avatar loading pauses during a fling and resumes on any other scroll state.
            imageLoader.setPauseWork(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        }
    };

    /**
     * With ALL, the missed call notification is cancelled and calls are marked seen only when
     * getNewVoicemails returns records; ALL and RECORDED_CALLS both cancel the recorded call
     * notification and mark calls read; VOICEMAIL does none of this.
     */
    private void syncRecentCalls(){
        if (isAllFilter()){
            CallHistoryManager callHistoryMgr = CallHistoryManager.INSTANCE;
            int totalCallCount = callHistoryMgr.getTotalCallCount();
            if (totalCallCount > 0){
                List<CallRecord> records = callHistoryMgr.getNewVoicemails();
                if (!records.isEmpty()){
                    NotificationsGenerator.cancelMissedCallNotification();

                    callHistoryMgr.markCallsSeen(records);
                }
            }
        }
        if (isAllFilter() || isRecordedFilter()) {
            NotificationsGenerator.cancelRecordedCallNotification();

            MessagesManager.INSTANCE.markCallsRead();
        }
    }

    private void showContextMenu(final PhoneNumber number){
        ArrayList<String> options = new ArrayList<>();

        // A positive Android contact id offers viewing the contact; otherwise adding is offered
        // only with a display number and the contacts read permission.
        int androidId = number.getAndroidId();
        if (androidId > 0) {
            options.add(getString(R.string.contextMenu_contact_view));
        }
        else if (!TextUtils.isEmpty(number.getDisplayNumber()) &&
                EasyPermissions
                        .hasPermissions(VoxoxApp.getInstance(), Manifest.permission.READ_CONTACTS)) {
            options.add(getString(R.string.contextMenu_contact_add));
        }

        DestinationRate destinationRate =
                CallData.INSTANCE.getAccountById(number.getDisplayNumber());

        // Messaging is offered only when a destination rate is found for the display number and it
        // is not forbidden.
        if (destinationRate != null && !destinationRate.isForbidden()) {
            options.add(getString(R.string.contextMenu_contact_message));
        }

        // With no options no dialog appears. The labels are kept in a list so a clicked index maps
        // back to its label; for example an unknown number passing both checks gives add then
        // message, and index 1 selects message.
        if (!options.isEmpty()) {
            final ArrayList<String> finalOptions = options;
            final String[] optionsArray = options.toArray(new String[0]);

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            alert.setTitle(getString(R.string.contextMenu_header));
            alert.setNegativeButton(R.string.action_cancel, (dialog, id) -> {});
            alert.setItems(optionsArray,
                    (dialog, which) -> onContextMenuDialogClick(number, finalOptions, dialog, which));

            alert.create().show();
        }
    }

    private void startCall(String phoneNumber) {
        Activity activity = getActivity();

        // No call starts while the activity is missing or finishing.
        if (null != activity && !activity.isFinishing()) {
            SipCallsStateMachine.INSTANCE.callWithListener
                    (activity, phoneNumber, MixpanelTracker.CallSource.RECENT_CALLS_CALL_BUTTON);
        }
    }

    private boolean isAllFilter(){
        return CallsHistoryFragment.CallsFilter.ALL == filter;
    }

    private boolean isRecordedFilter() {
        return CallsHistoryFragment.CallsFilter.RECORDED_CALLS == filter;
    }

    private boolean isVoicemailFilter(){
        return CallsHistoryFragment.CallsFilter.VOICEMAIL == filter;
    }

    public ContactAvatarLoader getImageLoader() {
        return imageLoader;
    }

    public String getSearchText() {
        return searchText;
    }

    @Override
    public void onTabVisibilityChanged(AppCompatActivity compatActivity, boolean isOpen){
        if (isOpen) syncRecentCalls();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ListView listView = getListView();
        listView.setDivider(null);
        // Attached here because the list view only exists once the view has been created.
        listView.setOnScrollListener(scrollListener);
    }

    /**
     * Called by the parent; stores both values and then starts a new query.
     */
    void setSearchAndFilter(String searchText, CallsHistoryFragment.CallsFilter filter){
        this.searchText = searchText;
        this.filter = filter;

        loadCalls();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 999 is the request code given to the add contact intent below, so contacts are reloaded
        // after a successful insert or edit.
        if (999 == requestCode && Activity.RESULT_OK == resultCode) {
                DatabaseManager.INSTANCE.reloadContacts();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap monkeyBitmap =
                AvatarManager.INSTANCE.getCallingAvatar(AvatarManager.AvatarStyle.WithColor);
        final FragmentActivity activity = requireActivity();
        // Avatars load by phone number, with the calling avatar as the default image, at the
        // preferred list item height.
        imageLoader = new ContactAvatarLoader(activity,
                ContactPhotos.getListPreferredItemHeight(activity),
                monkeyBitmap) {
            @Override
            protected Bitmap loadBitmap(Object phoneNumber) {
                Bitmap photo = null;

                final FragmentActivity activity = RecentCallsFragment.this.getActivity();

                // No photo is loaded once the fragment is no longer added to an activity.
                if (RecentCallsFragment.this.isAdded() && null != activity) {
                    photo = loadAvatar(activity, (String) phoneNumber, getImageSize());
                }
                return photo;
            }
        };

        adapter = new RecentCallsAdapter
                (this, R.layout.recent_calls_item, new ArrayList<>());

        setListAdapter(adapter);

        viewModel = new ViewModelProvider(this).get(CallsViewModel.class);
        // The observer follows the fragment's lifecycle and uses the activity captured here for
        // empty state and tab checks.
        viewModel.getRecords().observe(this, (callRecordList -> onCallsLoaded(activity, callRecordList)));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Only taps on a row's main layout are handled.
        boolean mainBtnClick = (R.id.RecentCalls_adapter_layout_main == id);

        if (mainBtnClick){
            CallRecord callRecord = adapter.getRecord(v);
            // Voicemails and recordings open a details dialog, shown only while the fragment is
            // added; calls with a number are redialed after stripping the number to plus and
            // digits and formatting it for display.
            if (callRecord.isVoicemail() || callRecord.isRecordedCall()){
                DialogFragment dialog =
                        RecordingDetailsDialogFragment.newInstance(callRecord, false);
                if (isAdded()) {
                    dialog.show(getParentFragmentManager(), null);
                }
            }
            else if (callRecord.isCall() && callRecord.getPhoneNumber() != null) {
                String strippedPhoneNumber = PhoneNumberHelper.stripToPlusAndDigits
                        (callRecord.getPhoneNumber().getDisplayNumber());
                if (!TextUtils.isEmpty(strippedPhoneNumber)) {
                    startCall(PhoneNumberHelper.formatForDisplay(strippedPhoneNumber));
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        CallRecord callRecord = adapter.getRecord(v);
        PhoneNumber phoneNumber = callRecord.getPhoneNumber();

        // Extensions and missing or empty numbers get no menu; the press is consumed either way.
        if (null != phoneNumber && !phoneNumber.isExtension() && !TextUtils.isEmpty(phoneNumber.getNumber())) {
            showContextMenu(phoneNumber);
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate
                (R.layout.activity_recent_calls_list_fragment, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes permission results to EasyPermissions with this fragment as the receiver.
        EasyPermissions.onRequestPermissionsResult(
                requestCode, permissions, grantResults, this);
    }

    private void onContextMenuItemSelected(PhoneNumber phoneNumber,
                                           ArrayList<String> options, int optionSelected) {
        Activity activity = getActivity();
        // The option is matched by comparing its label with the same string resources that built
        // the menu.
        String optionStr = options.get(optionSelected);

        if (null == activity || TextUtils.isEmpty(optionStr))
            return;

        if (optionStr.equals(getString(R.string.contextMenu_contact_view))) {
            if (phoneNumber.getAndroidId() > 0) {
                Intent contactDetailsIntent =
                        new Intent(activity, ContactDetailsActivity.class);
                contactDetailsIntent.putExtra
                        ("AndroidId", phoneNumber.getAndroidId());

                startActivity(contactDetailsIntent);
            }
        } else if (optionStr.equals(getString(R.string.contextMenu_contact_message))) {
            String number = phoneNumber.getNumber();

            if (!TextUtils.isEmpty(number)) {
                Intent intent = new Intent(activity, UniversalMessagingActivity.class);
                // Opens messaging for the number with the keypad shown; CLEAR_TOP reuses a
                // messaging activity already in the task and closes those above it.
                intent.putExtra("ContactPhoneNumber",
                        number);
                intent.putExtra("PopupKeypad", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
        } else if (optionStr.equals(getString(R.string.contextMenu_contact_add))) {
            ContactIntents.ContactIntentOptions.ContactIntentBuilder contactIntentBuilder
                    = new ContactIntents.ContactIntentOptions.ContactIntentBuilder();
            contactIntentBuilder.setOperationType
                    (ContactIntents.ContactIntentOptions.OperationType.INSERT_OR_EDIT);
            contactIntentBuilder.setPhone(phoneNumber.getDisplayNumber());
            // This request code is matched in onActivityResult to reload contacts.
            contactIntentBuilder.setRequestCode(999);

            ContactIntents.launch(activity, contactIntentBuilder.build());
        }
    }

    private void onContextMenuDialogClick(PhoneNumber phoneNumber, ArrayList<String> options, DialogInterface dialog, int which) {
        dialog.cancel();
        onContextMenuItemSelected(phoneNumber, options, which);
    }

    private void onCallsLoaded(FragmentActivity activity, List<CallRecord> callRecordList) {
        if (null != callRecordList) {
            // The empty state is refreshed only for an empty list while the activity is live and
            // the fragment is added.
            if (callRecordList.isEmpty() && !activity.isFinishing() && isAdded()) {
                updateEmptyState(activity);
            }

            // Count and visible positions are read before the adapter is replaced, because
            // clearing it changes them.
            int prevCount = adapter.getCount();

            ListView listView = getListView();
            int firstVisibleItem = listView.getFirstVisiblePosition();
            int lastVisibleItem =listView.getLastVisiblePosition();

            adapter.clear();
            adapter.addAll(callRecordList);

            final Fragment fragment = getParentFragment();

            // The parent's buttons are set to the filter the view model reports for the loaded
            // records.
            if (null != fragment){
                ((CallsHistoryFragment) fragment)
                        .setFilter(viewModel.getFilter());
            }

            // Keep the scroll position when a further page was appended
            if (prevCount > 0 && lastVisibleItem >= 45){
                // Example: with 50 rows loaded and rows 40 to 47 visible, a 100 row result returns
                // the list to row 40.
                setSelection(firstVisibleItem);
            }
        }

        // Runs even for a null list; the activity is cast to the tabs activity, so this fragment
        // must live inside it.
        if (((VoxoxTabsActivity)activity).isCallsTabSelected()) {
            syncRecentCalls();
        }
    }

    private void loadCalls() {

        if (getActivity() == null || isDetached())
            return;

        // A new query starts paging over from the first page.
        scrollListener.reset();

        viewModel.setQuery(
                new CallsRepository.CallsQuery(filter, searchText));
    }

    private void updateEmptyState(FragmentActivity activity){
        // A search with no results shows the search empty view; otherwise the general empty view
        // is filled in for the current filter.
        if (!TextUtils.isEmpty(searchText)){
            activity.findViewById(R.id.RecentCalls_empty_state_layout).setVisibility(View.GONE);
            activity.findViewById(R.id.RecentCalls_empty_state_search_result).setVisibility(View.VISIBLE);
        }
        else {
            TextView title = activity.findViewById(R.id.empty_state_calls_title);
            TextView info = activity.findViewById(R.id.empty_state_calls_info);
            Button button = activity.findViewById(R.id.empty_state_calls_action);
            ImageView recordCallsImage = activity.findViewById(R.id.empty_state_record_call);

            // The action button opens the keypad tab; for recorded calls it is hidden and an image
            // is shown instead.
            button.setOnClickListener(v -> ((VoxoxTabsActivity) activity).selectKeypadTab());

            if (isAllFilter()) {
                title.setText(getString(R.string.title_empty_state_calls));
                info.setText(getString(R.string.info_empty_state_calls));
                button.setText(R.string.action_empty_state_calls);
                button.setVisibility(View.VISIBLE);
                recordCallsImage.setVisibility(View.GONE);
            } else if (isVoicemailFilter()) {
                title.setText(getString(R.string.title_empty_state_voicemail));
                info.setText(getString(R.string.info_empty_state_voicemail));
                button.setText(R.string.action_empty_state_voicemail);
                button.setVisibility(View.VISIBLE);
                recordCallsImage.setVisibility(View.GONE);
            } else if (isRecordedFilter()){
                title.setText(getString(R.string.title_empty_state_recorded_calls));
                info.setText(getString(R.string.info_empty_state_recorded_calls));
                button.setVisibility(View.GONE);
                recordCallsImage.setVisibility(View.VISIBLE);
            }

            activity.findViewById(R.id.RecentCalls_empty_state_layout).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.RecentCalls_empty_state_search_result).setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resets the loader so a fling still running at pause does not leave avatar loading
        // paused.
        imageLoader.setPauseWork(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCallerIdSelected(String caller, String callerId) {
        // Only the chosen caller id is dialed; the caller argument is not used.
        startCall(callerId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Before the first results arrive the adapter is empty, so the empty state is drawn right
        // away.
        if (adapter.isEmpty()) {
            updateEmptyState(getActivity());
        }
    }
}
