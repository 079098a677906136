/*
 * Lists the contacts returned by CallData's search, hands a tapped entry to the parent fragment
 * and refilters when given new search text. setSearchQuery can store text before creation, because
 * onCreate runs the first search with it and builds the adapter. onActivityCreated then attaches
 * that adapter and shows the extension promotion when extensions aren't available. filterContacts
 * swaps in a new adapter only when the result list differs from the current one.
 */
package com.belrorix.voxox.ui.contacts;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.digi.omni.R;
import com.belrorix.voxox.internal.CountryConfig;
import com.belrorix.voxox.internal.CallData;
import com.belrorix.voxox.internal.datatypes.ContactEntry;
import com.belrorix.voxox.ui.adapters.ContactListAdapter;

import java.util.List;

/**
 * List fragment showing the user's extension contact list
 *
 */
public class ExtensionContactsFragment extends ListFragment {
  private ContactListAdapter contactAdapter;
  /**
   * Null until setSearchQuery or filterContacts sets it; onCreate searches with whatever value it
   * holds at that point.
   */
  private String searchQuery;
  private List<ContactEntry> contacts;

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {

    super.onListItemClick(l, v, position, id);
    // The position indexes the list the current adapter was built from, because filterContacts
    // replaces both together.
    ContactEntry contactInfo = contacts.get(position);

    Fragment parent = getParentFragment();

    // The parent is cast to ContactsListParentFragment; with no parent the click is ignored.
    if (null != parent) {
      ((ContactsListParentFragment) parent).onContactItemSelected(contactInfo);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // If extensions aren't available, show the extension promotional message
    CountryConfig countryConfig = CountryConfig.INSTANCE;
    if (!countryConfig.isExtensionsAvailable()) {
      Activity activity = getActivity();
      // The view is looked up in the activity's layout, not in this fragment's own view.
      View wantMoreExtensionsLayout = activity.findViewById(R.id.Contacts_want_more_extensions_layout);
      wantMoreExtensionsLayout.setVisibility(View.VISIBLE);
    }

    // The empty-state text is built by inserting the application name into the extensions string.
    String translation = getString(R.string.info_empty_state_extensions, getString(R.string.application_name));
    TextView emptyStateInfo = (TextView) getActivity().findViewById(R.id.empty_state_extension_info);
    emptyStateInfo.setText(translation);

    // The adapter was created in onCreate, which runs before this callback.
    setListAdapter(contactAdapter);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    contacts = CallData.INSTANCE.searchContacts(searchQuery);

    contactAdapter = new ContactListAdapter(getActivity(), R.layout.contact_list_item, contacts);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_contacts_extension, container, false);
  }

  void filterContacts(String inSearchText) {
    searchQuery = inSearchText;

    final List<ContactEntry> contacts = (CallData.INSTANCE.searchContacts(inSearchText));

    // List equality compares the entries one by one, so an identical result keeps the current
    // adapter and its list state.
    if (!this.contacts.equals(contacts)) {
      this.contacts = contacts;
      contactAdapter = new ContactListAdapter(getActivity(), R.layout.contact_list_item, contacts);
      setListAdapter(contactAdapter);
    }
  }

  /**
   * Only stores the text; no search runs until onCreate or filterContacts.
   */
  void setSearchQuery(String inSearchText) {
    searchQuery = inSearchText;
  }

}
