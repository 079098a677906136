package com.belrorix.voxox.ui.calldetails;

import static com.belrorix.voxox.test.ApiServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.test.core.app.ApplicationProvider;

import com.belrorix.voxox.internal.MessagesManager;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.datatypes.CallRecord;
import com.belrorix.voxox.internal.datatypes.Message2;
import com.belrorix.voxox.internal.datatypes.MessageRecord;
import com.belrorix.voxox.internal.network.UserAccountRestfulApi;
import com.belrorix.voxox.test.ApiServerRule;
import com.belrorix.voxox.test.BackgroundWorkRule;
import com.belrorix.voxox.ui.VoxoxTabsActivity;
import com.digi.omni.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.util.Permissions;
import app.util2.FileUtils;
import stubs.server.ApiServer;

/**
 * The Calls tab against the replacement server, with two calls and two voicemails loaded before
 * the screen opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VoxoxApp.class)
public class CallsTabTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();
    @Rule
    public final BackgroundWorkRule work = new BackgroundWorkRule();

    private final Application app = ApplicationProvider.getApplicationContext();
    private ApiServer.User user;
    private ApiServer.Message voicemail;
    private ApiServer.Message otherVoicemail;
    private ActivityController<VoxoxTabsActivity> controller;
    private VoxoxTabsActivity tabs;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        user = api.signIn("alice", "secret");
        long now = System.currentTimeMillis();
        // Each peer ends in different last four digits, so indexOf can find its row by suffix.
        api.server().addCall(user, "+14155550111", user.did, false, true, 0, now - 60000);
        api.server().addCall(user, user.did, "+14155550122", true, false, 30, now - 30000);
        voicemail = api.server().addVoicemail(user, "+14155550133", 2, ApiServer.silence(2));
        otherVoicemail = api.server().addVoicemail(user, "+14155550134", 3, ApiServer.silence(3));
        // The history is pulled into the app before the activity is built, so the tab lists server
        // data from its first load.
        new UserAccountRestfulApi().syncCallsAndContacts();
        shadowOf(app).grantPermissions(Permissions.REQUIRED_PERMISSIONS);

        // CallsRepository.INSTANCE outlives a single test, so its filter and search are reset to
        // all calls with no query. Otherwise a filter left by an earlier test would carry over.
        CallsRepository.INSTANCE.setQuery(new CallsRepository.CallsQuery(CallsHistoryFragment.CallsFilter.ALL, null));
        controller = Robolectric.buildActivity(VoxoxTabsActivity.class).setup();
        tabs = controller.get();
        list = tabs.findViewById(android.R.id.list);
        // The list fills after setup returns, so this waits for all four records: two calls and
        // two voicemails.
        waitFor(() -> list.getCount() == 4);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private CallRecord record(int position) {
        return (CallRecord) list.getAdapter().getItem(position);
    }

    /**
     * The loop has no upper bound, so the number must be listed or the lookup runs past the last
     * row.
     */
    private int indexOf(String number) {
        int i = 0;
        while (!record(i).getPhoneNumber().getNumber().endsWith(number)) {
            i++;
        }
        return i;
    }

    /**
     * With a null convertView this builds a new row bound to the item, not the one on screen. Its
     * click handler still acts on that item.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The details dialog, shown by the calls list inside the Calls tab. */
    private RecordingDetailsDialogFragment details() {
        // The dialog is a child of the first top-level fragment. get() throws if the dialog is not
        // showing.
        return (RecordingDetailsDialogFragment) tabs.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RecordingDetailsDialogFragment).findFirst().get();
    }

    private void filter(int buttonId, int count) throws InterruptedException {
        tabs.findViewById(buttonId).performClick();
        // A count alone can match before the items are loaded, so a non-empty result must also
        // have a first record.
        waitFor(() -> list.getCount() == count && (count == 0 || record(0) != null));
    }

    @Test
    public void historyFromTheServerIsListedAndFiltered() throws Exception {
        Set<String> peers = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            peers.add(record(i).getPhoneNumber().getNumber());
        }
        // Compared as a set because the test does not fix the list order.
        assertEquals(new HashSet<>(Arrays.asList("+14155550111", "+14155550122", "+14155550133", "+14155550134")), peers);

        filter(R.id.CallsHistoryParent_voicemail_btn, 2);
        assertTrue(record(0).isVoicemail());

        // setUp adds no recorded calls, so this filter must end empty and show the empty state.
        filter(R.id.CallsHistoryParent_recorded_calls_btn, 0);
        TextView title = tabs.findViewById(R.id.empty_state_calls_title);
        assertEquals(app.getString(R.string.title_empty_state_recorded_calls), title.getText().toString());
        assertTrue(tabs.findViewById(R.id.RecentCalls_empty_state_layout).isShown());

        filter(R.id.CallsHistoryParent_all_btn, 4);
    }

    @Test
    public void searchNarrowsTheListAndAMissShowsNoResults() throws Exception {
        Menu menu = shadowOf(tabs).getOptionsMenu();
        menu.findItem(R.id.CallsHistory_menu_search).expandActionView();
        SearchView search = (SearchView) menu.findItem(R.id.CallsHistory_menu_search).getActionView();

        // Only one peer ends in 0122.
        search.setQuery("0122", false);
        waitFor(() -> list.getCount() == 1);
        assertTrue(record(0).getPhoneNumber().getNumber().endsWith("0122"));

        search.setQuery("999999", false);
        waitFor(() -> list.getCount() == 0);
        assertTrue(tabs.findViewById(R.id.RecentCalls_empty_state_search_result).isShown());
    }

    @Test
    public void clearEmptiesTheHistory() throws Exception {
        Menu menu = shadowOf(tabs).getOptionsMenu();
        menu.performIdentifierAction(R.id.CallsHistory_submenu_clear, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> list.getCount() == 0);
        assertTrue(tabs.findViewById(R.id.RecentCalls_empty_state_layout).isShown());
    }

    @Test
    public void tappingACallCallsBack() throws Exception {
        row(indexOf("0111")).performClick();

        assertEquals("+14155550111", SessionManager.INSTANCE.getLastSubscriberNumber(app));
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void voicemailOpensItsDetailsPlaysAndIsDeletedAlone() throws Exception {
        filter(R.id.CallsHistoryParent_voicemail_btn, 2);
        Message2 message = MessagesManager.INSTANCE.findMessage(String.valueOf(voicemail.id),
                Message2.MessageCategory.VOICEMAIL);
        File audio = new File(FileUtils.getMessageDirectory(app, Message2.MessageCategory.VOICEMAIL),
                ((MessageRecord) message).getFileName());
        // The shadow player needs media info for this path, or preparing the voicemail fails. The
        // info gives a 2000 ms duration, matching the 2-second voicemail, and no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));

        row(indexOf("0133")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecordingDetailsDialogFragment details = details();
        View view = details.requireView();
        assertTrue(((TextView) view.findViewById(R.id.contact_name)).getText().toString().contains("0133"));

        view.findViewById(R.id.MediaPlayer_view_status).performClick();
        // A non-empty file shows the audio was downloaded, and the pause icon shows playback
        // started.
        waitFor(() -> audio.length() > 0 && shadowOf(((ImageView) view.findViewById(R.id.MediaPlayer_play))
                .getDrawable()).getCreatedFromResId() == R.drawable.message_voicemail_pause);

        view.findViewById(R.id.CallDetails_delete_msg).performClick();
        waitFor(() -> list.getCount() == 1);
        assertFalse(details.isAdded());
        assertEquals("+14155550134", record(0).getPhoneNumber().getNumber());
        // The deletion reaches the server only in background work, so the pending work runs before
        // the statuses are read.
        work.runPending();
        // Only the deleted voicemail's status changes. The other one must stay at 1.
        assertEquals(4, voicemail.status);
        assertEquals(1, otherVoicemail.status);
    }

    @Test
    public void voicemailWhoseAudioCannotBeFetchedReportsIt() throws Exception {
        // A voicemail with no audio, so the download fails and the voicemail filter shows three
        // rows.
        api.server().addVoicemail(user, "+14155550144", 3, null);
        new UserAccountRestfulApi().syncCallsAndContacts();
        filter(R.id.CallsHistoryParent_voicemail_btn, 3);

        row(indexOf("0144")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        details().requireView().findViewById(R.id.MediaPlayer_view_status).performClick();

        waitFor(() -> app.getString(R.string.prompt_failed_to_download_voicemail).equals(ShadowToast.getTextOfLatestToast()));
    }
}
