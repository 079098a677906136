/*
 * Hosts the contacts screen: a search field and a row of filter buttons above a child list
 * fragment, working either as a plain contacts browser or, in every other list mode, as a picker
 * that hands a phone number back to the calling activity. The launch intent sets the list mode
 * once in onActivityCreated, and that mode then drives the title, the search hint, the menu and
 * what a tap on a contact does. Text edits and filter clicks update searchText and filterMode,
 * which showListFragment and refreshListFragment push into the current child fragment. In picker
 * modes the chosen number is packed into a result intent and the activity finishes.
 */
package com.belrorix.voxox.ui.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util2.AppLog;
import app.util2.ContactIntents;
import app.util2.ContactIntents.ContactIntentOptions;
import app.util2.MixpanelTracker;
import app.util2.PhoneNumberHelper;

import com.digi.omni.R;
import com.belrorix.voxox.internal.database.DatabaseManager;
import com.belrorix.voxox.internal.datatypes.ContactEntry;
import com.belrorix.voxox.internal.datatypes.PhoneNumberInfo2;
import com.belrorix.voxox.internal.datatypes.PhoneNumberInfo2.PhoneNumberInfoBuilder;
import com.belrorix.voxox.sip.SipCallsStateMachine;
import com.belrorix.voxox.ui.VoxoxTabsActivity;
import com.belrorix.voxox.ui.views.VoxoxButton;

import java.util.ArrayList;
import java.util.List;

public class ContactsListParentFragment extends Fragment implements View.OnClickListener,
    VoxoxTabsActivity.TabSelectionListener, TextWatcher {
  /**
   * Set from the launch intent's ordinal; CONTACTS browses and opens details, every other value
   * except UNKNOWN acts as a picker.
   */
  public enum ContactsListMode {
    UNKNOWN, CONTACTS, KEYPAD, IN_CALL, TRANSFER, NEW_MESSAGE, FORWARD_MESSAGE
  }

  public enum ContactsFilterMode {
    ALL, FAVORITE, VOXOX, EXTENSION
  }

  private static final String TAG = "ContactsListParentFragment";
  /**
   * Sent with the add-contact request and checked again in onActivityResult to tell its result
   * apart.
   */
  private static final int REQUEST_CODE = 1099;

  /**
   * Either a ContactsListFragment (ALL or FAVORITE) or an ExtensionContactsFragment (EXTENSION);
   * refreshListFragment casts it by filterMode, so the two must stay in step.
   */
  private Fragment currentFragment;
  private VoxoxButton addressBookButton;
  private VoxoxButton favoritesButton;
  private VoxoxButton extensionsButton;
  private ContactsFilterMode filterMode = ContactsFilterMode.ALL;
  /**
   * Null rather than empty when there is no search, which lets setSearchText and clearSearch
   * compare with null alone.
   */
  private String searchText;
  private EditText searchField;
  private ContactsListMode listMode = ContactsListMode.UNKNOWN;

  /**
   * Clears selection and restores the default text color on all three buttons, so exactly one can
   * be highlighted afterwards.
   */
  private void resetFilterButtons(Context context) {
    addressBookButton.setSelected(false);
    favoritesButton.setSelected(false);
    extensionsButton.setSelected(false);

    addressBookButton.setTextColor(ContextCompat.getColor(context, R.color.segmentedMenuFilterTextColor));
    favoritesButton.setTextColor(ContextCompat.getColor(context, R.color.segmentedMenuFilterTextColor));
    extensionsButton.setTextColor(ContextCompat.getColor(context, R.color.segmentedMenuFilterTextColor));
  }

  /**
   * Skips the call while the activity is gone or finishing, since the call is started with the
   * activity as context.
   */
  private void callNumber(String phoneNumber) {
    Activity activity = getActivity();
    if (activity != null && !activity.isFinishing()) {
      SipCallsStateMachine.INSTANCE.callWithListener(activity, phoneNumber, MixpanelTracker.CallSource.CONTACT_DETAILS_NUMBER_LIST_CALL_BUTTON);
    }
  }

  /**
   * Empty input is turned into null, so going from no search to "" is no change and triggers no
   * refresh; a real change, say "an" to "ann", stores the text and refilters the child list.
   */
  private void setSearchText(String newSearchText) {
    newSearchText = TextUtils.isEmpty(newSearchText) ? null : newSearchText;

    if (null == searchText && null == newSearchText) {
      return;
    } else if (null != searchText && searchText.equals(newSearchText)) {
      return;
    } else {
      searchText = newSearchText;

      refreshListFragment();
    }
  }

  @Override
  public void afterTextChanged(Editable editable) {
    setSearchText(searchField.getText().toString());
  }

  /**
   * With a positive contactId the contact's numbers are looked up: one number is returned at once,
   * several open a chooser, and an empty list does nothing. Without a contact the raw phoneNumber
   * is wrapped and returned as is.
   */
  private void selectPhoneNumber(String phoneNumber, long contactId) {
    if (contactId > 0) {
      ArrayList<PhoneNumberInfo2> phoneNumberList = PhoneNumberHelper.getContactPhoneNumbers(String.valueOf(contactId));
      if (phoneNumberList.size() == 1) {
        returnPhoneNumber(phoneNumberList.get(0), contactId);
      } else if (phoneNumberList.size() > 1) {
        // One label per number, in list order, so the dialog index picked later maps straight back
        // to phoneNumberList.
        List<String> labels = new ArrayList<>(phoneNumberList.size());
        for (PhoneNumberInfo2 pnInfo : phoneNumberList) {
          String ext = pnInfo.getExtension();
          if (!TextUtils.isEmpty(ext)) {
            // A number with extension "12" is shown as "<number> : 12".
            labels.add(pnInfo.getNormalizedNumber() + " : " + ext);
          } else {
            labels.add(pnInfo.getNormalizedNumber());
          }
        }

        String[] items = labels.toArray(new String[0]);
        String title = getString(R.string.info_select_phone_number);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);

        builder.setNegativeButton(R.string.action_cancel, (dialog, which) -> {
          // Do nothing.
        });

        builder.setItems(items, (dialog, which) -> onPhoneNumberChosen(phoneNumberList, contactId, dialog, which));

        builder.create().show();
      }
    } else {
      PhoneNumberInfoBuilder builder = new PhoneNumberInfoBuilder();

      builder.setRawNumber(phoneNumber);

      PhoneNumberInfo2 pni = builder.build();

      returnPhoneNumber(pni, contactId);
    }
  }

  /**
   * Builds the picker result: each extra is added only when its value is non-empty, and contactId
   * only when positive, so callers must treat every key as optional.
   */
  private void returnPhoneNumber(PhoneNumberInfo2 pni, long contactId) {
    Intent result = new Intent();

    // The shown number prefers the normalized form and falls back to the raw one.
    String dispNum = null;
    if (!TextUtils.isEmpty(pni.getNormalizedNumber())) {
      dispNum = pni.getNormalizedNumber();
    } else if (!TextUtils.isEmpty(pni.getRawNumber())) {
      dispNum = pni.getRawNumber();
    }

    if (!TextUtils.isEmpty(dispNum)) {
      result.putExtra("phoneNumberDisplay", dispNum);
    }

    if (!TextUtils.isEmpty(pni.getDisplayNumber())) {
      // The key phoneNumberE164 carries whatever getDisplayNumber returns.
      result.putExtra("phoneNumberE164", pni.getDisplayNumber());
    }

    if (!TextUtils.isEmpty(pni.getRawNumber())) {
      result.putExtra("phoneNumber", pni.getRawNumber());
    }

    if (contactId > 0) {
      result.putExtra("contactId", contactId);
    }

    Activity activity = getActivity();
    if (null != activity) {
      // RESULT_OK is set even when no number extras were added, as with the home-button path
      // below.
      activity.setResult(FragmentActivity.RESULT_OK, result);
      activity.finish();
    }
  }

  private void onPhoneNumberChosen(ArrayList<PhoneNumberInfo2> phoneNumberList, long contactId,
                                   DialogInterface dialog, int which) {
    // The dialog is closed before the result is returned, since returnPhoneNumber finishes the
    // activity.
    dialog.cancel();

    PhoneNumberInfo2 data = phoneNumberList.get(which);

    returnPhoneNumber(data, contactId);
  }

  /**
   * ALL and FAVORITE share one ContactsListFragment: it is created and swapped in only when the
   * current child is missing or of another type, else the existing one just gets the new search
   * and filter. EXTENSION always swaps in a new ExtensionContactsFragment. Any other filter mode
   * leaves the child as it is.
   */
  private void showListFragment(boolean refreshExisting) {
    Activity activity = getActivity();
    if (null != activity) {
      View fragmentContainer = activity.findViewById(R.id.ContactsListParent_fragment_container);
      if (null != fragmentContainer) {
        if (ContactsFilterMode.ALL == filterMode || ContactsFilterMode.FAVORITE == filterMode) {
          if (null == currentFragment || !(currentFragment instanceof ContactsListFragment)) {
            ContactsListFragment contactsFragment = new ContactsListFragment();

            contactsFragment.setSearchAndFilter(searchText, filterMode);
            currentFragment = contactsFragment;

            FragmentManager childFragmentMgr = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = childFragmentMgr.beginTransaction();
            fragmentTransaction.replace(R.id.ContactsListParent_fragment_container, currentFragment);
            fragmentTransaction.commit();
          } else {
            ContactsListFragment contactsFragment = (ContactsListFragment) currentFragment;

            contactsFragment.setSearchAndFilter(searchText, filterMode);
            // A new fragment gets its search through setSearchAndFilter, so only a reused one
            // needs an explicit refilter; the first call from onActivityCreated passes false.
            if (refreshExisting) {
              refreshListFragment();
            }
          }
        } else if (ContactsFilterMode.EXTENSION == filterMode) {
          ExtensionContactsFragment extensionsFragment = new ExtensionContactsFragment();

          extensionsFragment.setSearchQuery(searchText);
          currentFragment = extensionsFragment;

          FragmentManager childFragmentMgr = getChildFragmentManager();
          FragmentTransaction fragmentTransaction = childFragmentMgr.beginTransaction();
          fragmentTransaction.replace(R.id.ContactsListParent_fragment_container, currentFragment);
          fragmentTransaction.commit();
        }
      }
    }
  }

  /**
   * searchText is nulled before the field is emptied, so the resulting afterTextChanged finds null
   * on both sides and does not refilter a second time.
   */
  private void clearSearch() {
    searchText = null;

    refreshListFragment();
    searchField.setText(null);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    AppLog.debug(TAG, "onActivityCreated() called");

    final FragmentActivity activity = getActivity();
    // Requires an attached activity; the extra must be a valid ContactsListMode ordinal, because
    // values()[modeInt] throws for anything out of range. Without the extra the mode is CONTACTS.
    Intent launchIntent = activity.getIntent();
    int modeInt = launchIntent.getIntExtra("ContactsActivity.ListMode", ContactsListMode.CONTACTS.ordinal());

    listMode = ContactsListMode.values()[modeInt];

    addressBookButton = (VoxoxButton) activity.findViewById(R.id.ContactsListParent_address_book_contacts_btn);
    favoritesButton = (VoxoxButton) activity.findViewById(R.id.ContactsListParent_favorite_contacts_btn);
    extensionsButton = (VoxoxButton) activity.findViewById(R.id.ContactsListParent_extension_contacts_btn);
    searchField = (EditText) activity.findViewById(R.id.ContactsListParent_type_name_or_phone_number);

    // The fragment itself is the watcher; only afterTextChanged acts on edits.
    searchField.addTextChangedListener(this);

    updateTitleForMode();
    configureSearchField(activity);

    setHasOptionsMenu(true);

    // Message modes drop the extensions filter and give the favorites button the right-rounded
    // background, making it the end of the button row.
    if (ContactsListMode.NEW_MESSAGE == listMode || ContactsListMode.FORWARD_MESSAGE == listMode) {
      extensionsButton.setVisibility(View.GONE);
      favoritesButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.right_rounded));
    } else {
      extensionsButton.setOnClickListener(this);
    }

    addressBookButton.setOnClickListener(this);
    favoritesButton.setOnClickListener(this);

    // Update button colors and create ListFragment
    updateFilterSelection();
    // Runs after the buttons and listeners are set up, because showListFragment reads the
    // filterMode that updateFilterSelection has just shown.
    showListFragment(false);
  }

  /**
   * CONTACTS and UNKNOWN fall through the switch and keep the existing title.
   */
  private void updateTitleForMode() {
    switch (listMode) {
      case KEYPAD:
        setActionBarTitle(getString(R.string.prompt_contact_list_select_contact));
        break;
      case IN_CALL:
        setActionBarTitle(getString(R.string.keypad_in_call));
        break;
      case TRANSFER:
        setActionBarTitle(getString(R.string.prompt_contact_list_select_transfer));
        break;
      case NEW_MESSAGE:
        setActionBarTitle(getString(R.string.info_new_message));
        break;
      case FORWARD_MESSAGE:
        setActionBarTitle(getString(R.string.action_forward_message));
        break;
    }
  }

  private void setActionBarTitle(String title) {
    // The cast assumes the host is an AppCompatActivity.
    final AppCompatActivity activity = (AppCompatActivity) getActivity();

    if (null != activity) {
      final ActionBar helpActionBar = activity.getSupportActionBar();

      if (null != helpActionBar) {
        helpActionBar.setDisplayHomeAsUpEnabled(true);
        helpActionBar.setTitle(title);
      }
    }
  }

  /**
   * In any picker mode the "to" prompt is shown and the field's compound drawables are removed
   * before its hint is replaced.
   */
  private void configureSearchField(FragmentActivity activity) {
    if (ContactsListMode.CONTACTS != listMode) {
      TextView toPrompt = (TextView) activity.findViewById(R.id.ContactsListParent_to);

      toPrompt.setVisibility(View.VISIBLE);

      searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
      searchField.setHint(R.string.hint_name_or_phone_number);
    }
  }

  @Override
  public void onActivityResult(int reqCode, int resCode, Intent data) {
    super.onActivityResult(reqCode, resCode, data);

    // Contacts are reloaded only when the add-contact screen returns OK with data; a cancel leaves
    // the list untouched.
    if (REQUEST_CODE == reqCode && Activity.RESULT_OK == resCode && null != data) {
      DatabaseManager.INSTANCE.reloadContacts();
    }
  }

  @Override
  public void onClick(View view) {
    int viewId = view.getId();

    // The view id picks the filter; a click from an unknown view keeps the previous filterMode.
    if (R.id.ContactsListParent_address_book_contacts_btn == viewId) {
      filterMode = ContactsFilterMode.ALL;
    } else if (R.id.ContactsListParent_favorite_contacts_btn == viewId) {
      filterMode = ContactsFilterMode.FAVORITE;
    } else if (R.id.ContactsListParent_extension_contacts_btn == viewId) {
      filterMode = ContactsFilterMode.EXTENSION;
    }

    Activity activity = getActivity();
    if (null != activity) {
      VoxoxButton filterButton = (VoxoxButton) activity.findViewById(viewId);
      selectFilterButton(filterButton);

      // true makes a reused list fragment refilter at once with the current search text.
      showListFragment(true);
    }
  }

  private void selectFilterButton(VoxoxButton filterButton) {
    Context context = getContext();

    if (null != context) {
      resetFilterButtons(context);

      filterButton.setSelected(true);

      int textColor = ContextCompat.getColor(getContext(), R.color.colorActionBarBackground);
      filterButton.setTextColor(textColor);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Only show the contacts list menu in CONTACTS mode
    if (ContactsListMode.CONTACTS == listMode) {
      inflater.inflate(R.menu.contacts_list_menu, menu);
    }
  }

  /**
   * Add-contact launches the system contact insert-or-edit flow under REQUEST_CODE. Home (or item
   * id 0) in a picker mode returns an empty number with contactId -1, so no contactId extra is
   * written, and finishes; in CONTACTS mode it returns false, leaving the event to others.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();

    if (R.id.ContactsList_menu_add_contact == itemId) {
      FragmentActivity activity = getActivity();

      ContactIntentOptions.ContactIntentBuilder builder = new ContactIntentOptions.ContactIntentBuilder();
      builder.setOperationType(ContactIntentOptions.OperationType.INSERT_OR_EDIT);
      builder.setRequestCode(REQUEST_CODE);
      ContactIntentOptions options = builder.build();

      ContactIntents.launch(activity, options);
    } else if ((0 == itemId) || (android.R.id.home == itemId)) {
      switch (listMode) {
        case KEYPAD:
        case IN_CALL:
        case TRANSFER:
        case NEW_MESSAGE:
        case FORWARD_MESSAGE:
          PhoneNumberInfoBuilder builder = new PhoneNumberInfoBuilder();
          PhoneNumberInfo2 pni = builder.build();

          returnPhoneNumber(pni, -1);

          return true;

        default:
          return false;
      }
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_contact_list_parent, container, false);
    return v;
  }

  /**
   * Only the button highlight follows; the child fragment is not swapped until showListFragment
   * runs.
   */
  void setFilterMode(ContactsFilterMode mode) {
    filterMode = mode;
    updateFilterSelection();
  }

  /**
   * VOXOX has no button of its own, so that mode leaves the buttons unchanged.
   */
  void updateFilterSelection() {
    if (ContactsFilterMode.ALL == filterMode) {
      selectFilterButton(addressBookButton);
    } else if (ContactsFilterMode.FAVORITE == filterMode) {
      selectFilterButton(favoritesButton);
    } else if (ContactsFilterMode.EXTENSION == filterMode) {
      selectFilterButton(extensionsButton);
    }
  }

  /**
   * UNKNOWN counts as picker mode too, since only CONTACTS returns false.
   */
  boolean isPickerMode() {
    return ContactsListMode.CONTACTS != listMode;
  }

  /**
   * A search left from an earlier visit is wiped on return, refreshing the list and emptying the
   * field.
   */
  @Override
  public void onResume() {
    super.onResume();

    // Clear the existing search/filter when reentering
    if (null != searchText) {
      clearSearch();
    }
  }

  /**
   * The cast follows filterMode, so filterMode must not change without showListFragment installing
   * the matching fragment type; with no child yet this does nothing.
   */
  private void refreshListFragment() {
    if (null != currentFragment) {
      if (ContactsFilterMode.ALL == filterMode || ContactsFilterMode.FAVORITE == filterMode) {
        ContactsListFragment contactsListFragment = (ContactsListFragment) currentFragment;
        contactsListFragment.filterContacts(searchText);
      } else if (ContactsFilterMode.EXTENSION == filterMode) {
        ExtensionContactsFragment contactsListFragment = (ExtensionContactsFragment) currentFragment;
        contactsListFragment.filterContacts(searchText);
      }
    }
  }

  /**
   * Leaving the tab clears a pending search so the list is unfiltered when the tab is shown again.
   */
  @Override
  public void onTabVisibilityChanged(AppCompatActivity activity, boolean isVisible) {
    // If the contacts tab is no longer visible and there is an existing search, clear the search
    if (!isVisible && null != searchText) {
      clearSearch();
    }
  }

  @Override
  public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    // Do nothing.
  }

  @Override
  public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    // Do nothing.
  }

  /**
   * CONTACTS opens the details screen for positive ids only, passing the id cast to int; picker
   * modes go through selectPhoneNumber; UNKNOWN is only logged.
   */
  void onContactClicked(long contactId, String phoneNumber) {
    switch (listMode) {
      case CONTACTS:
        if (contactId > 0) {
          Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
          intent.putExtra("AndroidId", (int) contactId);

          startActivity(intent);
        }

        break;

      case KEYPAD:
      case IN_CALL:
      case TRANSFER:
      case NEW_MESSAGE:
      case FORWARD_MESSAGE:
        selectPhoneNumber(phoneNumber, contactId);
        break;

      default:
        AppLog.error(TAG, "Invalid ListMode encountered: " + listMode.ordinal());
        break;
    }
  }

  /**
   * In TRANSFER mode the entry's getId value becomes the raw number of the result with no contact
   * id; every other mode dials that same value directly.
   */
  void onContactItemSelected(ContactEntry contactEntry) {
    switch (listMode) {
      case TRANSFER:
        PhoneNumberInfoBuilder builder = new PhoneNumberInfoBuilder();
        builder.setRawNumber(contactEntry.getId());

        returnPhoneNumber(builder.build(), -1L);

        break;

      default:
        callNumber(contactEntry.getId());

        break;
    }
  }
}
