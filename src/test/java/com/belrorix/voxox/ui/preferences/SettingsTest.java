package com.belrorix.voxox.ui.preferences;

import static com.belrorix.voxox.test.ApiServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.database.DatabaseManager;
import com.belrorix.voxox.internal.datatypes.ChatBubbleList;
import com.belrorix.voxox.internal.datatypes.FindMeNumber;
import com.belrorix.voxox.internal.network.UserAccountRestfulApi;
import com.belrorix.voxox.test.ApiServerRule;
import com.belrorix.voxox.ui.VoxoxTabsActivity;
import com.belrorix.voxox.ui.WebPortalActivity;
import com.belrorix.voxox.ui.preferences.call.CallMethodActivity;
import com.belrorix.voxox.ui.preferences.call.CallerIdActivity;
import com.belrorix.voxox.ui.preferences.call.FindMeNumbersActivity;
import com.belrorix.voxox.ui.preferences.call.SmsSenderIdActivity;
import com.belrorix.voxox.ui.preferences.other.ChatBubbleActivity;
import com.belrorix.voxox.ui.preferences.other.ChatBubbleSettingsActivity;
import com.belrorix.voxox.ui.preferences.other.OpenSourceLibrariesAboutActivity;
import com.belrorix.voxox.ui.preferences.other.ServerApiVersionMismatchActivity;
import com.belrorix.voxox.ui.preferences.support.DebugDoneActivity;
import com.belrorix.voxox.ui.preferences.support.DebugInfoActivity;
import com.belrorix.voxox.ui.preferences.support.DebugSendToSupportActivity;
import com.belrorix.voxox.ui.preferences.support.DebugStartActivity;
import com.belrorix.voxox.ui.preferences.support.DebugSubmittedActivity;
import com.belrorix.voxox.ui.preferences.support.SupportActivity;
import com.belrorix.voxox.ui.preferences.webportal.ExtensionsActivity;
import com.belrorix.voxox.ui.preferences.webportal.NumbersActivity;
import com.belrorix.voxox.ui.preferences.webportal.ReceptionistActivity;
import com.digi.omni.R;

import app.util2.AppLog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;

/**
 * The Settings tab and the screens it opens, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VoxoxApp.class)
public class SettingsTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    private final Application app = ApplicationProvider.getApplicationContext();
    private ApiServer.User user;
    private ActivityController<VoxoxTabsActivity> tabs;

    @Before
    public void setUp() {
        // as in a new process: an earlier test's sign-out leaves the database closed
        DatabaseManager.INSTANCE.reopenDatabase();
        user = api.signIn("alice", "secret99");
        SessionManager.INSTANCE.markTutorialSeen(app);
    }

    /** What the app fetches around sign-in: the sign-in configuration, the data summary and the user's options. */
    private static void sync() {
        UserAccountRestfulApi restApi = new UserAccountRestfulApi();
        assertTrue(restApi.loadLoginConfig());
        assertTrue(restApi.loadDataSummary());
        assertTrue(restApi.loadCompanyUserOptions());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app and selects its Settings tab. */
    private ListView openSettings() {
        tabs = Robolectric.buildActivity(VoxoxTabsActivity.class).setup();
        ViewGroup bar = tabs.get().findViewById(R.id.VoxoxTabs_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            TextView tab = (TextView) bar.getChildAt(i);
            if (app.getString(R.string.tab_label_settings).contentEquals(tab.getText())) {
                tab.performClick();
            }
        }
        idle();
        return tabs.get().findViewById(R.id.settingsListView);
    }

    private static View findRow(ListView list, int rowId, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView label = row.findViewById(rowId);
            if (label != null && text.contentEquals(label.getText())) {
                row.setTag(R.id.settingsListView, i);
                return row;
            }
        }
        return null;
    }

    /** Taps the settings row with this title and returns the screen it starts. */
    private Intent clickRow(ListView list, int titleId) {
        View row = findRow(list, R.id.SettingsListItem_title_label, app.getString(titleId));
        assertNotNull(app.getString(titleId), row);
        int position = (Integer) row.getTag(R.id.settingsListView);
        list.performItemClick(row, position, position);
        idle();
        return shadowOf(tabs.get()).getNextStartedActivity();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void clickText(Activity activity, int textId) {
        findText(activity.getWindow().getDecorView(), activity.getString(textId)).performClick();
        idle();
    }

    private static String htmlDialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_text_dialog)).getText().toString();
    }

    @Test
    public void doNotDisturbIsSwitchedOnAndOff() {
        DoNotDisturbActivity screen = start(DoNotDisturbActivity.class, clickRow(openSettings(), R.string.pref_do_not_disturb));
        SwitchCompat dnd = screen.findViewById(R.id.DoNotDisturb_switch);
        assertFalse(dnd.isChecked());

        dnd.performClick();
        assertTrue(SessionManager.INSTANCE.isVoipCallEnabled());
        tabs.pause().resume();
        assertNotNull(findRow(tabs.get().findViewById(R.id.settingsListView), R.id.SettingsListItem_details_label,
                app.getString(R.string.textOn)));

        dnd.performClick();
        assertFalse(SessionManager.INSTANCE.isVoipCallEnabled());
    }

    private static List<String> savedFindMeLabels() {
        List<String> saved = new ArrayList<>();
        for (FindMeNumber number : DatabaseManager.INSTANCE.readFindMeNumbers()) {
            saved.add(number.getLabel());
        }
        return saved;
    }

    private static androidx.appcompat.app.AlertDialog latestDialog() {
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void enterNumber(String number, String label) {
        androidx.appcompat.app.AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.FindMeNumber_number_input)).setText(number);
        ((EditText) dialog.findViewById(R.id.FindMeNumber_label_input)).setText(label);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void chooseOption(ListView numbers, int position, int option) {
        View row = numbers.getAdapter().getView(position, null, numbers);
        numbers.getOnItemLongClickListener().onItemLongClick(numbers, row, position, position);
        idle();
        ListView options = latestDialog().getListView();
        options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
        idle();
    }

    @Test
    public void findMeNumbersAreAddedEditedReorderedAndRemoved() throws Exception {
        sync();
        // each change is saved, then the app reloads the data summary that carries the server's list
        AtomicInteger summaries = new AtomicInteger();
        SessionManager.INSTANCE.addListener(summaries::incrementAndGet);
        FindMeNumbersActivity screen = start(FindMeNumbersActivity.class, clickRow(openSettings(), R.string.info_find_me));
        ListView numbers = screen.findViewById(R.id.FindMeNumbers_list);

        screen.findViewById(R.id.FindMeNumbers_add_button).performClick();
        idle();
        enterNumber("4155550101", "");
        assertEquals(app.getString(R.string.error_missing_phone_label),
                ((EditText) latestDialog().findViewById(R.id.FindMeNumber_label_input)).getError().toString());
        enterNumber("4155550101", "Mobile");
        waitFor(() -> summaries.get() == 1);
        assertEquals(List.of("Mobile"), savedFindMeLabels());

        screen.findViewById(R.id.FindMeNumbers_add_button).performClick();
        idle();
        enterNumber("4155550102", "Office");
        waitFor(() -> summaries.get() == 2);
        assertEquals(List.of("Mobile", "Office"), savedFindMeLabels());

        numbers.performItemClick(numbers.getAdapter().getView(1, null, numbers), 1, 1);
        idle();
        enterNumber("4155550102", "Desk");
        waitFor(() -> summaries.get() == 3);
        assertEquals(List.of("Mobile", "Desk"), savedFindMeLabels());

        chooseOption(numbers, 1, 0);
        waitFor(() -> summaries.get() == 4);
        assertEquals(List.of("Desk", "Mobile"), savedFindMeLabels());

        chooseOption(numbers, 1, 2);
        waitFor(() -> summaries.get() == 5);
        assertEquals(List.of("Desk"), savedFindMeLabels());
        assertEquals("4155550102", DatabaseManager.INSTANCE.readFindMeNumbers().get(0).getOffnetNumber().replaceAll("[^0-9]", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void aFindMeNumberTheServerRejectsShowsItsMessage() throws Exception {
        api.server().addUser("bob", "secret99", "+14155550177", "+14155550178");
        sync();
        FindMeNumbersActivity screen = start(FindMeNumbersActivity.class, clickRow(openSettings(), R.string.info_find_me));
        screen.findViewById(R.id.FindMeNumbers_add_button).performClick();
        idle();
        enterNumber("4155550177", "Bob");

        String expected = app.getString(R.string.error_number_associated_with_another_cloud_phone_account,
                app.getString(R.string.application_name));
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message_text_dialog) != null);
        assertEquals(expected, htmlDialogText());
        assertEquals(0, ((ListView) screen.findViewById(R.id.FindMeNumbers_list)).getAdapter().getCount());
    }

    @Test
    public void withoutTheFeatureFindMeShowsTheUpgradeDialog() {
        api.server().setFeature(user, "REACH_ME_NUMBERS", "FEATURE_DISABLED", "Find Me needs the Pro plan");
        sync();
        assertEquals(null, clickRow(openSettings(), R.string.info_find_me));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Find Me needs the Pro plan", shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.reach_me_plan_upgrade_title), shadowOf(dialog).getTitle().toString());
    }

    private static int positionOf(ListView list, String number) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView view = list.getAdapter().getView(i, null, list).findViewById(R.id.caller_id_number);
            if (view.getText().toString().replaceAll("[^0-9]", "").endsWith(number)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void callerIdAndSmsSenderIdAreChosen() throws Exception {
        api.server().addNumber(user, "+13105550111", "Sales");
        sync();
        ListView settings = openSettings();

        CallerIdActivity callerIdScreen = start(CallerIdActivity.class, clickRow(settings, R.string.pref_callerid_title));
        ListView callerIds = callerIdScreen.findViewById(R.id.caller_id_listview);
        waitFor(() -> callerIds.getAdapter().getCount() == 2);
        int sales = positionOf(callerIds, "3105550111");
        callerIds.performItemClick(null, sales, sales);
        waitFor(() -> "+13105550111".equals(SessionManager.INSTANCE.getDisplayName(app)));
        assertEquals(Activity.RESULT_OK, shadowOf(callerIdScreen).getResultCode());

        SmsSenderIdActivity senderScreen = start(SmsSenderIdActivity.class, clickRow(settings, R.string.pref_sms_id));
        ListView senderIds = senderScreen.findViewById(R.id.caller_id_listview);
        waitFor(() -> senderIds.getAdapter().getCount() == 2);
        assertEquals("+13105550100", SessionManager.INSTANCE.getAccountId());
        sales = positionOf(senderIds, "3105550111");
        senderIds.performItemClick(null, sales, sales);
        waitFor(() -> "+13105550111".equals(SessionManager.INSTANCE.getAccountId()));

        sync();
        assertEquals("+13105550111", SessionManager.INSTANCE.getDisplayName(app));
        assertEquals("+13105550111", SessionManager.INSTANCE.getAccountId());
    }

    @Test
    public void callMethodAndOutboundCallSetupAreChosen() {
        ListView settings = openSettings();
        CallMethodActivity screen = start(CallMethodActivity.class, clickRow(settings, R.string.pref_outbound_call_method));
        screen.findViewById(R.id.CallMethod_cell_service).performClick();
        assertTrue(SessionManager.INSTANCE.isCellServiceCalling());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.CallMethod_cell_service_check_image).getVisibility());
        tabs.pause().resume();
        settings = tabs.get().findViewById(R.id.settingsListView);
        assertNotNull(findRow(settings, R.id.SettingsListItem_details_label, app.getString(R.string.info_cell_service)));

        screen.findViewById(R.id.CallMethod_wifi_data).performClick();
        assertFalse(SessionManager.INSTANCE.isCellServiceCalling());

        View setupRow = findRow(settings, R.id.CheckBoxSettingsListItem_title, app.getString(R.string.pref_outbound_call_setup));
        SwitchCompat setup = setupRow.findViewById(R.id.CheckBoxSettingsListItem_checkbox);
        setup.performClick();
        assertTrue(SessionManager.INSTANCE.isPushEnabled());
        setup.performClick();
        assertFalse(SessionManager.INSTANCE.isPushEnabled());
    }

    @Test
    public void thePasswordIsChanged() throws Exception {
        Intent request = clickRow(openSettings(), R.string.title_change_password);
        ChangePasswordActivity screen = start(ChangePasswordActivity.class, request);
        ((EditText) screen.findViewById(R.id.currentPasswordView)).setText("secret99");
        ((EditText) screen.findViewById(R.id.newPasswordView)).setText("better2024");
        ((EditText) screen.findViewById(R.id.confirmPasswordView)).setText("better2025");
        clickText(screen, R.string.title_change_password);
        assertEquals(app.getString(R.string.error_password_not_matched), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.confirmPasswordView)).setText("better2024");
        clickText(screen, R.string.title_change_password);
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(0, new UserAccountRestfulApi().login("alice", "better2024", true));
        assertNotEquals(0, new UserAccountRestfulApi().login("alice", "secret99", true));

        shadowOf(tabs.get()).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.info_password_updated), htmlDialogText());
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private void openPortalPage(ListView settings, int rowId, Class<? extends Activity> type, String path) throws Exception {
        Activity screen = start(type, clickRow(settings, rowId));
        RecyclerView items = screen.findViewById(R.id.Numbers);
        waitFor(() -> screen.findViewById(R.id.Numbers_progress_bar).getVisibility() == View.GONE
                && items.getAdapter().getItemCount() > 1);
        items.measure(0, 0);
        items.layout(0, 0, 480, 800);
        items.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent portal = shadowOf(app).getNextStartedActivity();
        String url = portal.getStringExtra("webUrl");
        assertTrue(url, url.contains("requestedPath=/vxportal/" + path));
        WebPortalActivity page = start(WebPortalActivity.class, portal);
        assertEquals(url, shadowOf((android.webkit.WebView) page.findViewById(R.id.WebPortal_webview)).getLastLoadedUrl());
        assertTrue(fetch(url).contains("/vxportal/" + path));
    }

    @Test
    public void numbersExtensionsAndReceptionistsOpenTheirWebPortalPages() throws Exception {
        user.admin = true;
        api.server().addReceptionist(api.server().addNumber(user, "+13105550122", "Main line"), "Main menu", "Hello");
        sync();
        ListView settings = openSettings();
        openPortalPage(settings, R.string.pref_numbers, NumbersActivity.class, "numbers/numberdetail?id=");
        openPortalPage(settings, R.string.pref_extensions, ExtensionsActivity.class, "extensions/extensiondetail?id=");
        openPortalPage(settings, R.string.pref_receptionist, ReceptionistActivity.class,
                "virtualreceptionists/autoattendantdetail?id=");
    }

    @Test
    public void rowsMatchTheAccountSignedInAfterAnAdmin() {
        user.admin = true;
        sync();
        ListView settings = openSettings();
        assertNotNull(findRow(settings, R.id.SettingsListItem_title_label, app.getString(R.string.pref_numbers)));
        settings.getAdapter().getView(settings.getAdapter().getCount() - 1, null, settings)
                .findViewById(R.id.SettingsListItem_button).performClick();
        tabs.pause().stop().destroy();

        api.server().addUser("bob", "secret99", "+13105550300", "+13105550399");
        assertEquals(0, new UserAccountRestfulApi().login("bob", "secret99", true));
        sync();
        Intent intent = clickRow(openSettings(), R.string.title_change_password);
        assertEquals(ChangePasswordActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void openSourceCreditsAreListed() {
        OpenSourceLibrariesAboutActivity screen = start(OpenSourceLibrariesAboutActivity.class,
                clickRow(openSettings(), R.string.pref_open_source_libraries));
        ListView libraries = screen.findViewById(R.id.OpenSourceLibrariesAboutActivity_list);
        assertEquals(8, libraries.getAdapter().getCount());
        String first = ((TextView) libraries.getAdapter().getView(0, null, libraries)).getText().toString();
        assertTrue(first, first.startsWith("Android Jetpack") && first.contains("Apache License"));
    }

    @Test
    public void debugLoggingIsTurnedOnThenTheLogsAreSent() {
        SupportActivity support = start(SupportActivity.class, clickRow(openSettings(), R.string.pref_support));
        support.findViewById(R.id.Support_debug).performClick();
        DebugInfoActivity info = start(DebugInfoActivity.class, shadowOf(support).getNextStartedActivity());
        clickText(info, R.string.label_start_debugging);
        DebugStartActivity debugStart = start(DebugStartActivity.class, shadowOf(info).getNextStartedActivity());
        clickText(debugStart, R.string.label_start_debugging);
        assertTrue(AppLog.enabled);
        assertTrue(SessionManager.INSTANCE.isVoicemailActive());
        assertEquals(app.getString(R.string.info_debug_mode_enabled), ShadowToast.getTextOfLatestToast());
        sync();

        support.findViewById(R.id.Support_debug).performClick();
        DebugDoneActivity done = start(DebugDoneActivity.class, shadowOf(support).getNextStartedActivity());
        clickText(done, R.string.action_done);
        DebugSendToSupportActivity send = start(DebugSendToSupportActivity.class, shadowOf(done).getNextStartedActivity());
        ((EditText) send.findViewById(R.id.DebugSendToSupport_user_input)).setText("Calls drop after a minute");
        clickText(send, R.string.label_send_to_support);
        assertFalse(AppLog.enabled);
        assertFalse(SessionManager.INSTANCE.isVoicemailActive());

        Intent chooser = shadowOf(send).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains("Calls drop after a minute"));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("getCompanyUserOptions()"));
        shadowOf(send).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(send.isFinishing());
        DebugSubmittedActivity submitted = start(DebugSubmittedActivity.class, shadowOf(send).getNextStartedActivity());
        clickText(submitted, R.string.action_close);
        assertTrue(submitted.isFinishing());
    }

    @Test
    public void aLongDebugLogStillFitsTheEmailToSupport() throws Exception {
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < 40000; i++) {
            log.append("2026-12-18 05:00:00.000 DEBUG SipService: line ").append(i).append('\n');
        }
        Files.write(new File(app.getFilesDir(), "debug.log").toPath(), log.toString().getBytes(StandardCharsets.UTF_8));
        SupportActivity support = start(SupportActivity.class, clickRow(openSettings(), R.string.pref_support));
        support.findViewById(R.id.Support_email).performClick();

        Intent chooser = shadowOf(support).getNextStartedActivity();
        Parcel parcel = Parcel.obtain();
        chooser.writeToParcel(parcel, 0);
        assertTrue(parcel.dataSize() < 1024 * 1024);
        parcel.recycle();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith("line 39999\n"));
    }

    @Test
    public void chatBubbleColoursAreChosen() {
        ChatBubbleSettingsActivity bubbles = Robolectric.buildActivity(ChatBubbleSettingsActivity.class).setup().get();
        ListView rows = bubbles.findViewById(R.id.settingsListView);
        for (int type = 0; type <= 1; type++) {
            rows.performItemClick(null, type + 1, type + 1);
            Intent intent = shadowOf(bubbles).getNextStartedActivity();
            assertEquals(type, intent.getIntExtra("BUBBLE_TYPE", -1));
            ChatBubbleActivity colours = start(ChatBubbleActivity.class, intent);
            ListView list = colours.findViewById(R.id.chat_bubble_list);
            int last = list.getAdapter().getCount() - 1;
            list.performItemClick(null, last, last);

            ChatBubbleList saved = new ChatBubbleList(app, type);
            assertEquals(saved.get(last).value, saved.loadSelectedValue());
        }
    }

    @Test
    public void theApiMismatchScreenOffersTheUpdate() {
        ServerApiVersionMismatchActivity screen = Robolectric.buildActivity(ServerApiVersionMismatchActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.error_app_version_not_supported, app.getString(R.string.application_name)),
                shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void theNotificationsRowOpensTheSystemNotificationSettings() {
        Intent intent = clickRow(openSettings(), R.string.title_android_notifications_settings);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(app.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertTrue(SessionManager.INSTANCE.isSessionActive(app));
    }

    @Test
    public void theSignOutButtonSignsOut() {
        ListView settings = openSettings();
        View row = settings.getAdapter().getView(settings.getAdapter().getCount() - 1, null, settings);
        row.findViewById(R.id.SettingsListItem_button).performClick();

        assertFalse(SessionManager.INSTANCE.isSessionActive(app));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(VoxoxTabsActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("com.belrorix.voxox.ui.logout", false));
    }
}
