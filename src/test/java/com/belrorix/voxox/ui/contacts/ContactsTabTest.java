package com.belrorix.voxox.ui.contacts;

import static com.belrorix.voxox.test.ApiServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.database.DatabaseManager;
import com.belrorix.voxox.internal.network.UserAccountRestfulApi;
import com.belrorix.voxox.test.ApiServerRule;
import com.belrorix.voxox.ui.VoxoxTabsActivity;
import com.belrorix.voxox.ui.messages.UniversalMessagingActivity;
import com.digi.omni.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.util2.CurrencyFormatter;
import stubs.contacts.ContactsProvider;
import stubs.server.ApiServer;

/**
 * Each test starts from an empty database, signed in as alice, with two device contacts and one
 * more server user, bob. Ann Lee is added with true and Carl Marx with false, and only Ann shows
 * under favourites.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VoxoxApp.class)
public class ContactsTabTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    private final Application app = ApplicationProvider.getApplicationContext();
    private ApiServer.User bob;
    private long annId;
    /**
     * Every activity started through start() is recorded here so tearDown can pause, stop and
     * destroy it. Activities built any other way are not torn down by this class.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() {
        // The database is deleted and reopened in tearDown as well, so no test sees rows left by
        // another.
        DatabaseManager.INSTANCE.deleteDatabaseFile(app);
        DatabaseManager.INSTANCE.reopenDatabase();
        api.signIn("alice", "secret");
        bob = api.server().addUser("bob", "pw", "+13105550102", "+13105550198");
        bob.firstName = "Bob";
        bob.lastName = "Stone";
        // Both device contacts have numbers beginning +1 415, so the rate keyed "1415" applies to
        // them. The details test expects Ann's call cost to be formatted from "0.02".
        api.server().addRate("1415", "USA", "US", "0.02", "0", false);
        // This runs after bob and the rate are added, so the state the app syncs can already
        // include them.
        new UserAccountRestfulApi().syncAccountState();

        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // The details intent carries this id as an int extra, which is why the tests cast it from
        // long.
        annId = contacts.addContact("Ann Lee", true, "+14155550111");
        contacts.addContact("Carl Marx", false, "+14155550122", "+14155550123");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        DatabaseManager.INSTANCE.deleteDatabaseFile(app);
        DatabaseManager.INSTANCE.reopenDatabase();
    }

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private <T extends Activity> T start(ActivityController<T> controller) {
        started.add(controller);
        return controller.setup().get();
    }

    /**
     * The tab is found by its label text, not by its position in the bar. If no label matches,
     * nothing is clicked and the tab stays as it opened. Idling the main looper lets the tab
     * switch complete before the caller looks up the list.
     */
    private VoxoxTabsActivity openContactsTab() {
        VoxoxTabsActivity tabs = start(Robolectric.buildActivity(VoxoxTabsActivity.class));
        ViewGroup bar = tabs.findViewById(R.id.VoxoxTabs_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (app.getString(R.string.tab_label_contacts).equals(((TextView) bar.getChildAt(i)).getText().toString())) {
                bar.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return tabs;
    }

    private static ListView list(Activity activity) {
        // The list is looked up inside the fragment container, because other views in the activity
        // may also use android.R.id.list.
        return activity.findViewById(R.id.ContactsListParent_fragment_container).findViewById(android.R.id.list);
    }

    private static String name(ListView list, int position) {
        // A fresh row is built with a null convertView, so any adapter position can be read even
        // when its row is not laid out on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.ContactsList_name))
                .getText().toString();
    }

    @Test
    public void listsContactsFavoritesAndExtensions() throws Exception {
        VoxoxTabsActivity tabs = openContactsTab();
        // bob is not a device contact, so the list shows only Ann and Carl, with Ann first.
        waitFor(() -> list(tabs).getCount() == 2);
        assertEquals("Ann Lee", name(list(tabs), 0));
        assertEquals("Carl Marx", name(list(tabs), 1));

        tabs.findViewById(R.id.ContactsListParent_favorite_contacts_btn).performClick();
        waitFor(() -> list(tabs).getCount() == 1);
        assertEquals("Ann Lee", name(list(tabs), 0));

        tabs.findViewById(R.id.ContactsListParent_extension_contacts_btn).performClick();
        // Switching to extensions can leave the list briefly without an adapter, hence the null
        // check. The order of the two extension rows is not fixed, so bob's row is found by its
        // text.
        waitFor(() -> list(tabs).getAdapter() != null && list(tabs).getCount() == 2);
        ListView extensions = list(tabs);
        int row = ((TextView) extensions.getAdapter().getView(0, null, extensions)).getText().toString().contains("Bob") ? 0 : 1;
        assertTrue(((TextView) extensions.getAdapter().getView(row, null, extensions)).getText().toString()
                .contains(bob.extension));

        shadowOf(extensions).performItemClick(row);
        // A click on an extension row is checked through the number the session last recorded.
        assertEquals(bob.extension, SessionManager.INSTANCE.getLastSubscriberNumber(app));
    }

    @Test
    public void searchFiltersAndAMissShowsTheEmptyState() throws Exception {
        VoxoxTabsActivity tabs = openContactsTab();
        waitFor(() -> list(tabs).getCount() == 2);
        EditText search = tabs.findViewById(R.id.ContactsListParent_type_name_or_phone_number);

        // "0123" occurs only in Carl's second number, +14155550123. Ann's +14155550111 and Carl's
        // +14155550122 do not contain it.
        search.setText("0123");
        waitFor(() -> list(tabs).getCount() == 1);
        assertEquals("Carl Marx", name(list(tabs), 0));

        search.setText("Nobody");
        waitFor(() -> list(tabs).getCount() == 0);
        TextView empty = tabs.findViewById(R.id.ContactsListParent_fragment_container).findViewById(android.R.id.empty);
        assertTrue(empty.isShown());
        assertEquals(app.getString(R.string.label_no_results), empty.getText().toString());
    }

    @Test
    public void detailsShowNumbersWithRatesAndStartACallOrAMessage() throws Exception {
        VoxoxTabsActivity tabs = openContactsTab();
        waitFor(() -> list(tabs).getCount() == 2);
        shadowOf(list(tabs)).performItemClick(0);
        Intent open = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ContactDetailsActivity.class.getName(), open.getComponent().getClassName());
        // The contact id travels as an int extra named "AndroidId". A default of -1 makes a
        // missing extra fail the assertion.
        assertEquals((int) annId, open.getIntExtra("AndroidId", -1));

        ContactDetailsActivity details = start(Robolectric.buildActivity(ContactDetailsActivity.class, open));
        assertEquals("Ann Lee", ((TextView) details.findViewById(R.id.ContactDetails_contactName)).getText().toString());
        new UserAccountRestfulApi().refreshContactRates((int) annId);
        ListView numbers = details.findViewById(R.id.ContactDetails_list);
        // getChildCount is checked as well as getCount, so the row has actually been laid out
        // before its views are read.
        waitFor(() -> numbers.getCount() == 1 && numbers.getChildCount() == 1
                && ((TextView) numbers.getChildAt(0).findViewById(R.id.ContactDetail_call_rate)).getText().toString()
                .equals(app.getString(R.string.contact_detail_call_cost, CurrencyFormatter.formatCurrencyText("0.02"))));
        View number = numbers.getChildAt(0);
        assertTrue(((TextView) number.findViewById(R.id.ContactDetail_phoneNumber)).getText().toString().contains("555-0111"));
        assertEquals("Free", ((TextView) number.findViewById(R.id.ContactDetail_message_rate)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the double-tap guard of the call button
        number.findViewById(R.id.ContactDetail_call).performClick();
        assertEquals("+14155550111", SessionManager.INSTANCE.getLastSubscriberNumber(app));

        assertTrue(number.findViewById(R.id.ContactDetail_message_icon_layout).isShown());
        number.findViewById(R.id.ContactDetail_send_message).performClick();
        Intent message = shadowOf(details).getNextStartedActivity();
        // The send action may start other activities first, so the started intents are skipped
        // until the messaging screen appears. If none matches, message ends up null and the
        // assertion below throws.
        while (message != null && !UniversalMessagingActivity.class.getName().equals(message.getComponent().getClassName())) {
            message = shadowOf(details).getNextStartedActivity();
        }
        assertTrue(message.getStringExtra("ContactPhoneNumber").contains("555-0111"));
    }

    @Test
    public void pickerReturnsTheChosenNumber() throws Exception {
        // In KEYPAD mode the list acts as a picker: choosing a number finishes the activity with a
        // result.
        Intent pick = new Intent(app, ContactsListActivity.class)
                .putExtra("ContactsActivity.ListMode", ContactsListParentFragment.ContactsListMode.KEYPAD.ordinal());
        ContactsListActivity picker = start(Robolectric.buildActivity(ContactsListActivity.class, pick));
        waitFor(() -> list(picker).getCount() == 2);

        // Position 1 is Carl, who has two numbers, so a dialog asks which one to use.
        shadowOf(list(picker)).performItemClick(1);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // The item text is read before the click. Its displayed number comes before " : ", and the
        // four characters just before that separator must end the returned raw number, for example
        // "0123" in "+14155550123".
        String chosen = shadowOf(choice).getItems()[1].toString();
        shadowOf(choice).clickOnItem(1);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertTrue(chosen.startsWith(result.getStringExtra("phoneNumberDisplay")));
        assertTrue(result.getStringExtra("phoneNumber").endsWith(chosen.substring(chosen.indexOf(" : ") - 4, chosen.indexOf(" : "))));
    }
}
