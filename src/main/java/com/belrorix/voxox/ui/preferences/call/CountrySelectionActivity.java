/*
 * Shows a searchable list of countries with their dialing codes and returns the one the user taps
 * to the calling activity. The activity only hosts CountrySelectionFragment, and a back press
 * closes the search box before it leaves the screen. The fragment parses country data from an XML
 * resource through PhoneFormats. It builds a flat list of CountryItem rows in which single-letter
 * section headers sit among the country rows, and wraps that list in a CountryAdapter that also
 * acts as the section index. Each change to the search text rebuilds both the list and the
 * adapter. A tap puts the country code at the front of a recent-routes list in SessionManager and
 * finishes the activity with the code, dialing code and name as result extras.
 */
package com.belrorix.voxox.ui.preferences.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.digi.omni.R;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.utils.sip.PhoneFormats;

import app.util2.AppLog;
import app.util2.AppUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Activity to show list of supported countries and selects the default or user selected one.
 */
public class CountrySelectionActivity extends AppCompatActivity {
    /**
     * Back first closes an open search box; only when no box is open does the activity handle the
     * press normally.
     */
    @Override
    public void onBackPressed() {
        if (!fragment.closeSearch()) {
            super.onBackPressed();
        }
    }

    /**
     * Set in onCreate, either found again after recreation or newly added.
     */
    private CountrySelectionFragment fragment;

    /**
     * Adds the country list fragment and sets the action bar title
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the fragment itself, so it is
        // looked up first; adding a new one unconditionally would stack two copies.
        fragment = (CountrySelectionFragment) fm.findFragmentById(android.R.id.content);

        if(fragment == null) {
            fragment = new CountrySelectionFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(android.R.id.content, fragment);
            ft.commit();
        }

        // The caller may pass a "TITLE" extra; without it the default country-code string is used.
        Bundle extras = getIntent().getExtras();
        String title = getString(R.string.info_country_code_lower);
        if (extras != null) {
            if (extras.containsKey("TITLE")) {
                title = extras.getString("TITLE");
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }
    }

    /*
     *
     *  Country selection fragment with the country list and the search box
     *
     */
    public static class CountrySelectionFragment extends ListFragment implements
            AdapterView.OnItemClickListener {

        /**
         * Parsed from the phone formats XML in onActivityCreated; list building and the adapter's
         * section letters both depend on it.
         */
        private PhoneFormats phoneFormats;

        /**
         * The row that gets the checkmark and sets the scroll position; buildCountryList sets it
         * when a code matches the selected country, and getSelectedPosition falls back to the
         * default-position item.
         */
        private CountryItem selectedItem;

        private Typeface typeface;

        /**
         * Current filter; null when the box is empty, though buildCountryList turns null into an
         * empty string before the adapter reads it.
         */
        private String searchText;
        private View searchLayout;
        private EditText searchEditText;
        private CountryAdapter adapter;
        /**
         * Whether the search box is open; saved under "searchVisible" so the box reopens after
         * recreation.
         */
        private boolean searchShown;

        /**
         * Enter in the search box closes the search and clears the filter instead of being typed.
         */
        View.OnKeyListener keyListener = new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    hideSearch();
                    return true;
                }
                return false;
            }
        };
        /**
         * Reads the whole field on each change and rebuilds the list, so the rows always match
         * what is typed; an empty field clears the filter.
         */
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String s2 = searchEditText.getText().toString();
                searchText = TextUtils.isEmpty(s2) ? null : s2;
                refreshList();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        /**
         * The search item opens the box; the up arrow finishes the activity without setting a
         * result.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menuitem_search:
                    showSearch();
                    return true;
                case android.R.id.home:
                    getActivity().finish();
                    return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Scrolls the list to the selected country item
         */
        @Override
        public void onResume() {
            super.onResume();
            int selectedPosition = getSelectedPosition();
            // Scroll the list back one item so that the item above the
            // selected line is shown first
            if (selectedPosition > 0) {
                selectedPosition--;
            }
            setSelection(selectedPosition);
        }

        /**
         * Returns the row to scroll to: 0 before the adapter exists or when the selected item is
         * named "None", otherwise the adapter's index of the selectedItem object. If nothing is
         * selected yet, the item at PhoneFormats' default position becomes the selection.
         */
        private int getSelectedPosition() {
            if (adapter == null)
                return 0;

            if (selectedItem == null) {
                selectedItem = adapter.getItem(phoneFormats.getDefaultPosition());
            }
            if (selectedItem.name.equals("None")) {
                return 0;
            }
            return adapter.getPosition(selectedItem);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putBoolean("searchVisible", searchShown);
            super.onSaveInstanceState(outState);
        }

        /**
         * Returns true when it closed the box, which tells onBackPressed that the press was
         * consumed.
         */
        private boolean closeSearch() {
            if (searchLayout.getVisibility() == View.VISIBLE) {
                hideSearch();
                return true;
            }
            return false;
        }

        /**
         * Shows the action bar again, hides the box and the keyboard, clears the filter and
         * rebuilds the full list.
         */
        public void hideSearch() {
            AppCompatActivity activity = (AppCompatActivity) getActivity();

            if(activity != null) {
                ActionBar actionBar = activity.getSupportActionBar();
                if(actionBar != null) {
                    AppUtils.beforeActionBarShown(activity);
                    actionBar.show();
                }
            }

            searchLayout.setVisibility(View.GONE);
            try {
                // The watcher is removed before the text is cleared, so setText does not start a
                // rebuild of its own; the single refreshList at the end covers it.
                searchEditText.removeTextChangedListener(textWatcher);
            } catch (Exception e) {
                // ignore if error removing listener
            }
            searchEditText.setText("");

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

            searchText = null;


            searchShown = false;

            refreshList();
        }

        /**
         * Opens the search in place of the action bar. The watcher is attached only while the box
         * is shown, and the keyboard is requested for the focused field.
         */
        public void showSearch() {
            AppCompatActivity activity = (AppCompatActivity) getActivity();

            if(activity != null) {
                ActionBar actionBar = activity.getSupportActionBar();
                if(actionBar != null) {
                    AppUtils.beforeActionBarHidden(activity);
                    actionBar.hide();
                }
            }


            searchLayout.setVisibility(View.VISIBLE);
            searchEditText.addTextChangedListener(textWatcher);
            searchEditText.requestFocus();

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);

            searchShown = true;
        }

        /**
         * Builds a new adapter rather than filtering the old one, so the section letters, computed
         * in the adapter constructor from searchText, follow the current filter.
         */
        private void refreshList() {
            adapter = null;
            adapter = new CountryAdapter(getActivity(),
                    R.layout.country_code_item, buildCountryList());
            setListAdapter(adapter);

        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // setup search views
            searchLayout = getActivity().findViewById(R.id.CountrySelection_searchbox_layout);
            // The search views are found through the activity, which works because the fragment's
            // layout is already attached to the activity's content here.
            searchEditText = (EditText) getActivity().findViewById(R.id.CountrySelection_searchbox_text);
            searchEditText.setHint(getResources().getString(R.string.hint_search_country));
            searchEditText.setOnKeyListener(keyListener);
            searchEditText.setImeActionLabel(getString(R.string.action_done), KeyEvent.KEYCODE_ENTER);
            searchEditText.setTypeface(typeface);

            // Restores an open search box after recreation; this only changes views, so it can run
            // before phoneFormats and the adapter exist.
            if (savedInstanceState != null) {
                searchShown = savedInstanceState.getBoolean("searchVisible");
            }
            if (searchShown) {
                showSearch();
            }

            setHasOptionsMenu(true);
            // The country data is parsed here, so buildCountryList can only run from this point
            // on.
            phoneFormats = new PhoneFormats(getResources().getXml(R.xml.phoneformats));
            adapter = new CountryAdapter(getActivity(), R.layout.country_code_item, buildCountryList());
            setListAdapter(adapter);

            ListView lv = getListView();
            lv.setOnItemClickListener(this);
        }

        /**
         * Builds country list.
         *
         * @return the countries matching the search text, with section headers
         */

        private List<CountryItem> buildCountryList() {
            String selectedCountry = getSelectedCountry();
            LinkedList<String> routeList = SessionManager.INSTANCE.getRouteList(getActivity());
            // getCountries receives "us", the selected country and the recent routes, and decides
            // the order of the entries; the loop below only filters them and inserts headers.
            List<PhoneFormats.CountryInfo> listInfo = phoneFormats.getCountries("us", selectedCountry, routeList);

            List<CountryItem> items = new ArrayList<CountryItem>();

            if (TextUtils.isEmpty(searchText))
                searchText = "";
            // Name matching ignores case, while the dialing code is matched as a plain substring.
            // For example, the filter "ger" keeps names such as Algeria and Germany, and "44"
            // keeps any country whose dialing code contains 44.
            String filter = searchText.trim().toLowerCase();
            CountryItem sectionHeader = null;
            boolean hasSelection = false;
            for (int i = 0; i < listInfo.size(); i++) {
                CountryItem item = createItem(listInfo.get(i));
                String code = item.countryInfo.getDialingCode();
                String name = item.name.toLowerCase();
                boolean matches = filter.isEmpty() || name.contains(filter) || code.contains(filter);
                // Entries up to the default position get no headers. Each later matching entry may
                // start a new letter section, and its header is appended before the entry itself.
                if (i > phoneFormats.getDefaultPosition() && matches) {
                    sectionHeader = findOrAddSection(item, sectionHeader, items);
                }
                // The selection is looked for among all entries, whether or not they match the
                // filter, and the first code match wins.
                if(!hasSelection && item.countryInfo.getCode().equals(selectedCountry)){
                    selectedItem = item;
                    hasSelection = true;
                }
                if (matches) {
                    items.add(item);
                }
            }

            return items;
        }

        private CountryItem createItem(PhoneFormats.CountryInfo info) {
            CountryItem item = new CountryItem();
            item.name = info.getName();
            item.countryInfo = info;
            return item;
        }

        /**
         * Keeps the current header while the name starts with its letter; otherwise it appends a
         * new header holding the first character. For Albania, Algeria and Bahamas this adds "A",
         * keeps it for Algeria, then adds "B".
         */
        private CountryItem findOrAddSection(CountryItem item, CountryItem sectionHeader, List<CountryItem> items) {
            if (sectionHeader == null || !item.name.startsWith(sectionHeader.name)) {
                sectionHeader = new CountryItem();
                sectionHeader.name = item.name.substring(0, 1);
                sectionHeader.itemType = CountryItem.TYPE_SECTION;
                items.add(sectionHeader);
            }
            return sectionHeader;
        }

        /**
         * Uses the "SELECTED_COUNTRY" extra and falls back to SessionManager's session phone
         * value; the result is null when the fragment has no activity.
         */
        private String getSelectedCountry() {
            String selectedCountry = null;
            Activity activity = getActivity();
            if(activity != null) {
                selectedCountry = activity.getIntent().getStringExtra("SELECTED_COUNTRY");
                if(selectedCountry == null) {
                    selectedCountry = SessionManager.INSTANCE.getSessionPhone();
                }
            }

            AppLog.debug("CountrySelectionActivity", "Selected Country: " + selectedCountry);

            return selectedCountry;
        }



        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            TextView countryCode = (TextView) v.findViewById(R.id.countryCode);
            TextView dialingCode = (TextView) v.findViewById(R.id.dialingCode);
            TextView countryName = (TextView) v.findViewById(R.id.countryName);

            // Header rows have no countryCode view, so a tap on them does nothing and no result is
            // set.
            if (countryCode != null) {

                countryCode.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorBgPressedLight));

                String code = countryCode.getText().toString();
                // The row shows the dialing code in parentheses (see bindHolder), so they are
                // stripped to return the bare code.
                String dial = dialingCode.getText().toString().replace("(", "").replace(")", "");
                String country = countryName.getText().toString();

                SessionManager sessionManager = SessionManager.INSTANCE;

                // Keeps at most five recent codes, newest first and without duplicates. With [GB,
                // FR, DE, IT, ES], tapping FR gives [FR, GB, DE, IT, ES]; tapping JP drops ES and
                // gives [JP, GB, FR, DE, IT].
                LinkedList<String> routes = sessionManager.getRouteList(getActivity());
                if (routes == null) {
                    routes = new LinkedList<String>();
                } else {
                    if (routes.contains(code)) {
                        routes.remove(code);
                    }
                    if (routes.size() >= 5) {
                        routes.removeLast();
                    }
                }
                routes.addFirst(code);

                sessionManager.saveRouteList(getActivity(), routes);

                Intent data = new Intent();
                data.putExtra("SELECTED_COUNTRY", code);
                data.putExtra("SELECTED_DIALING_CODE", dial);
                data.putExtra("SELECTED_COUNTRY_NAME", country);

                // The result carries the code, the bare dialing code and the display name under
                // these keys.
                getActivity().setResult(Activity.RESULT_OK, data);

                getActivity().finish();
            }
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.search_actionbar, menu);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated without a parent, so layout parameters on the root element of the XML are
            // not applied.
            View view = inflater.inflate(R.layout.activity_country_selection, null);
            return view;
        }

        /**
         * One list row: either a country, or a section header whose name is one character and
         * whose countryInfo stays null.
         */
        public class CountryItem {
            /**
             * These values double as adapter view types, so they must stay between 0 and
             * getViewTypeCount() - 1.
             */
            public static final int TYPE_ITEM = 1;
            public static final int TYPE_SECTION = 0;

            public int itemType = TYPE_ITEM;
            public String name;
            public PhoneFormats.CountryInfo countryInfo;
        }

        /**
         * Adapter over the mixed list that also supplies the section index; its letters are
         * computed once, from the search text at construction.
         */
        @SuppressWarnings("synthetic-access")
        public class CountryAdapter extends ArrayAdapter<CountryItem> implements SectionIndexer {

            private LayoutInflater inflater;

            private List<String> sectionLetters;


            public CountryAdapter(Context context, int textViewResourceId, List<CountryItem> items) {
                super(context, textViewResourceId, items);
                // Reads searchText, which buildCountryList has already made non-null, because the
                // list argument is evaluated before this constructor runs.
                sectionLetters = buildSectionLetters();
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            }

            /**
             * Cached row views stored as the row tag; country rows fill the name, code, dialing
             * and checkmark views, and header rows fill only headerView.
             */
            private class ViewHolder {
                public TextView nameView;
                public TextView codeView;
                public TextView dialingView;
                public TextView headerView;
                public ImageView checkmarkView;
            }


            /**
             * Inflates a header or a country layout by item type and sets the typefaces once, so
             * getView only rebinds the text. Header rows load their font from the assets each time
             * one is created.
             */
            private View createRow(final CountryItem item) {
                ViewHolder holder = new ViewHolder();
                View rowView;
                if (item.itemType == CountryItem.TYPE_ITEM) {
                    rowView = inflater.inflate(R.layout.country_code_item, null);
                    holder.nameView = (TextView) rowView.findViewById(R.id.countryName);
                    holder.codeView = (TextView) rowView.findViewById(R.id.countryCode);
                    holder.dialingView = (TextView) rowView.findViewById(R.id.dialingCode);
                    ImageView imageView = (ImageView) rowView.findViewById(R.id.countryImage);
                    holder.checkmarkView = (ImageView) rowView.findViewById(R.id.countrySelectionItemCheckmark);
                    holder.nameView.setTypeface(typeface);
                    holder.codeView.setTypeface(typeface);
                    holder.dialingView.setTypeface(typeface);
                } else {
                    rowView = inflater.inflate(R.layout.country_code_section_header, null);
                    holder.headerView = (TextView) rowView.findViewById(R.id.country_code_section_header);
                    holder.headerView.setBackgroundResource(R.color.colorBgListHeader);

                    Typeface headerTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "PNSB.ttf");
                    holder.headerView.setTypeface(headerTypeFace);
                }
                rowView.setTag(holder);
                return rowView;
            }
            @Override
            public int getViewTypeCount() {
                return 2;
            }

            /**
             * Lets the list hand back only recycled rows of the same type; without this, getView
             * could bind a country to a header holder whose text views are null.
             */
            @Override
            public int getItemViewType(int position) {
                CountryItem item = getItem(position);
                return item.itemType;
            }

            /**
             * Shows the checkmark on the country whose code equals the selected one and hides it
             * elsewhere; header holders have no checkmark view, hence the null check. selectedItem
             * must be set before country rows are drawn.
             */
            private void updateCheckmark(View rowView, CountryItem item) {
                if(item.itemType == CountryItem.TYPE_ITEM && selectedItem.countryInfo.getCode().equals(item.countryInfo.getCode()) ) {
                    ViewHolder holder = (ViewHolder) rowView.getTag();
                    holder.checkmarkView.setVisibility(View.VISIBLE);
                } else {
                    ViewHolder holder = (ViewHolder) rowView.getTag();
                    if(holder.checkmarkView != null)
                        holder.checkmarkView.setVisibility(View.GONE);
                }
            }


            private void bindHolder(ViewHolder holder, CountryItem item) {
                if (item.itemType == CountryItem.TYPE_ITEM) {
                    PhoneFormats.CountryInfo info = item.countryInfo;
                    holder.nameView.setText(info.getName());
                    holder.codeView.setText(info.getCode());
                    holder.dialingView.setText("(" + info.getDialingCode() + ")");
                } else {
                    holder.headerView.setText(item.name);
                }
            }

            /**
             * Reuses convertView when one is given; thanks to getItemViewType it always has the
             * item's type.
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CountryItem item = getItem(position);
                View rowView = convertView;
                if (rowView == null) {
                    rowView = createRow(item);
                }
                ViewHolder holder = (ViewHolder) rowView.getTag();
                bindHolder(holder, item);
                updateCheckmark(rowView, item);
                return rowView;
            }


            /**
             * Index 0 is an empty placeholder for the rows above the lettered part. While
             * searching there is a single lettered section, the upper-cased first filter
             * character, so "ger" gives ["", "G"]; otherwise the letters come from PhoneFormats.
             */
            private List<String> buildSectionLetters() {
                List<String> letters = new ArrayList<String>();
                letters.add("");
                if (searchText.trim().length() > 0) {
                    char letter = searchText.trim().charAt(0);
                    letters.add(("" + letter).toUpperCase());
                } else {
                    letters = phoneFormats.getSectionLetters();
                }
                return letters;
            }

            /*
             * Find the first item whose name starts with the letter of the
             * given section.
             * @see
             * android.widget.SectionIndexer#getPositionForSection(int)
             */
            @Override
            public int getPositionForSection(int sectionIndex) {
                if (sectionIndex == 1) {
                    return 2; // Jump ahead to first real entry
                }
                // For later sections, scans from row 2 for the first row whose name starts with
                // the section's character, compared case-sensitively; returns 0 when no row
                // matches.
                if (sectionIndex > 1) { // don't check header part
                    String letter = sectionLetters.get(sectionIndex);
                    for (int i = 2; i < getCount(); i++) {
                        if (getItem(i).name.charAt(0) == letter.charAt(0)) {
                            return i;
                        }
                    }
                }
                return 0;
            }

            @Override
            public int getSectionForPosition(int position) {
                // Maps a row to the first lettered section whose character equals the first
                // character of the row's name; rows 0 and 1, and rows without a matching letter,
                // map to section 0.
                if (position > 1) { // don't check header part
                    CountryItem item = getItem(position);
                    for (int i = 1; i < sectionLetters.size(); i++) {
                        if (sectionLetters.get(i).charAt(0) == item.name.charAt(0)) {
                            return i;
                        }
                    }
                }
                return 0; // first section
            }

            @Override
            public Object[] getSections() {
                return sectionLetters.toArray();
            }
        }


    }


}
