package com.belrorix.voxox.ui.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.util.Permissions;

import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.network.UserAccountRestfulApi;
import com.belrorix.voxox.internal.pushnotification.FcmMessagingListenerService;
import com.belrorix.voxox.sip.CallRegistry;
import com.belrorix.voxox.sip.SipCall;
import com.belrorix.voxox.sip.SipService;
import com.belrorix.voxox.test.ApiServerRule;
import com.belrorix.voxox.ui.VoxoxTabsActivity;
import com.belrorix.voxox.ui.contacts.ContactsListActivity;
import com.belrorix.voxox.ui.preferences.call.CallSetupPerCallActivity;
import com.belrorix.voxox.ui.preferences.call.CountrySelectionActivity;
import com.digi.omni.R;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Call;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import stubs.contacts.ContactsProvider;
import stubs.server.ApiServer;

/**
 * The calling jobs through the app's screens: the keypad tab, the in-call screen, the first-call, number and
 * call-setup screens, against the SIP stand-in and the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VoxoxApp.class)
public class CallingScreensTest {
    /**
     * The full form of the 3105550123 that most tests type on the keypad.
     */
    private static final String NUMBER = "+13105550123";

    @Rule
    public final ApiServerRule rule = new ApiServerRule();

    private Application app;
    private ApiServer.User user;
    private ServiceController<SipService> service;
    private int startId;
    private ActivityController<VoxoxTabsActivity> keypad;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Permissions.REQUIRED_PERMISSIONS);
        // Telephony is declared so feature checks on it pass on the host.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The active network reports validated Wi-Fi with internet, so the app sees a usable
        // connection.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        user = rule.signIn("sam@example.com", "secret");
        new UserAccountRestfulApi().syncAccountState();
        // The service is only created here. await feeds it the commands the app starts.
        service = Robolectric.buildService(SipService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    @Test
    public void keypadNumberIsCalledAndConnects() throws Exception {
        // The rate for the 1310 prefix drives the keypad label: "0.02" is shown as 2¢/min.
        rule.server().addRate("1310", "United States", "US", "0.02", "0.01", false);
        SessionManager.INSTANCE.dismissFirstCallPrompt(app);
        Activity tabs = openKeypad();

        // A long press on 0 enters the plus sign that the formatted number starts with.
        tabs.findViewById(R.id.button0).performLongClick();
        type(tabs, "13105550123");
        assertEquals("+1 310-555-0123", text(tabs, R.id.Dialer_phone_number_digits));
        TextView rate = tabs.findViewById(R.id.Dialer_call_rate_text);
        await(() -> rate.isShown() && "2\u00a2/min".contentEquals(rate.getText()));

        tabs.findViewById(R.id.Dialer_place_call).performClick();
        InCallActivity screen = openInCallScreen();
        await(() -> isConnected(screen));
        assertEquals(NUMBER, SessionManager.INSTANCE.getLastSubscriberNumber(app));
    }

    @Test
    public void aDialRequestFromAnotherAppFillsTheKeypadOnAColdStart() {
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + NUMBER));
        Activity tabs = Robolectric.buildActivity(VoxoxTabsActivity.class, dial).setup().get();
        // The dial intent is handled on the main looper after setup.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("+1 310-555-0123", text(tabs, R.id.Dialer_phone_number_digits));
    }

    @Test
    public void muteSpeakerAndKeypadActOnTheCall() throws Exception {
        InCallActivity screen = callFromKeypad();
        SipCall call = CallRegistry.INSTANCE.getPreferredEntry();
        int callId = call.getSipCallInfo().getCallId();

        tap(button(screen, R.id.InCall_calling_mute_button));
        await(() -> call.getSipCallInfo().isMuted() && dump(callId).contains("microphone off"));

        AudioManager audio = app.getSystemService(AudioManager.class);
        // The speaker check compares against the starting state, so it holds whichever way the
        // route began.
        boolean speaker = audio.isSpeakerphoneOn();
        tap(button(screen, R.id.InCall_calling_speaker_button));
        await(() -> audio.isSpeakerphoneOn() != speaker);

        tap(button(screen, R.id.InCall_calling_keypad_button));
        Dialog keypad = ((DtmfDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        keypad.findViewById(R.id.button5).performClick();
        keypad.findViewById(R.id.buttonpound).performClick();
        assertEquals("5#", ((TextView) keypad.findViewById(R.id.dtmf_digitsText)).getText().toString());
        await(() -> dump(callId).endsWith("DTMF sent: 5#"));
    }

    @Test
    public void answeredCallIsHeldAndRecorded() throws Exception {
        ApiServer.LiveCall live = ringingPushCall();
        InCallActivity screen = openInCallScreen();
        answer(screen, live);

        // A long click does not go through tap, so this waits out the control's 2.5-second
        // throttle here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        button(screen, R.id.InCall_calling_mute_button).performLongClick();
        await(() -> rule.server().getRequests().contains("holdCall"));

        tap(button(screen, R.id.InCall_calling_record_button));
        SipCall call = CallRegistry.INSTANCE.getPreferredEntry();
        await(() -> live.isRecording() && call.getSipCallInfo().isRecording());
        tap(button(screen, R.id.InCall_calling_record_button));
        await(() -> !live.isRecording() && !call.getSipCallInfo().isRecording());
    }

    @Test
    public void callIsTransferredToAPickedContact() throws Exception {
        addContact("Ann Lee", "+14155550111");
        ApiServer.LiveCall live = ringingPushCall();
        InCallActivity screen = openInCallScreen();
        answer(screen, live);

        tap(button(screen, R.id.InCall_calling_flip_button));
        pickContact(screen);
        await(() -> "transferred".equals(live.state));
        assertEquals("+14155550111", live.transferredTo);
    }

    @Test
    public void callAddedFromThePickerHoldsTheFirstUntilItEnds() throws Exception {
        addContact("Ann Lee", "+14155550111");
        ApiServer.LiveCall live = ringingPushCall();
        InCallActivity screen = openInCallScreen();
        answer(screen, live);

        SessionManager.INSTANCE.dismissFirstCallPrompt(app);
        tap(button(screen, R.id.InCall_calling_add_call_button));
        pickContact(screen);
        // The picked contact becomes the preferred, connected call while the first one is held.
        await(() -> live.held && CallRegistry.INSTANCE.countSessions() == 2
                && "+14155550111".equals(CallRegistry.INSTANCE.getPreferredEntry().getPhoneNumber())
                && CallRegistry.INSTANCE.getPreferredEntry().getSipCallInfo().isConnected());
        await(() -> screen.findViewById(R.id.InCall_calling_merge_calls_button).isShown());

        tap(screen.findViewById(R.id.InCall_endButton));
        // Ending the second call releases the hold on the first and leaves one session.
        await(() -> !live.held && CallRegistry.INSTANCE.countSessions() == 1);
    }

    @Test
    public void waitingCallIsAnsweredAndMerged() throws Exception {
        ApiServer.LiveCall first = ringingPushCall();
        InCallActivity screen = openInCallScreen();
        answer(screen, first);

        ApiServer.LiveCall second = ringingPushCall();
        await(() -> screen.findViewById(R.id.inCallAnswerControls).isShown());
        // With a call already up, the right target answers the waiting call and holds the first.
        // On a lone ringing call, the same slide declines.
        slide(screen, 1);
        await(() -> "answered".equals(second.state) && first.held
                && screen.findViewById(R.id.InCall_calling_merge_calls_button).isShown());

        tap(button(screen, R.id.InCall_calling_merge_calls_button));
        await(() -> second.conferenceId != null && rule.server().getConference(second.conferenceId).size() == 2);
    }

    @Test
    public void connectedCallIsReinvitedWhenTheNetworkComesBackAfterALoss() throws Exception {
        callFromKeypad();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        ConnectivityManager.NetworkCallback monitor = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        // This first availability may start services. The loop drains them so the next assertion
        // sees only what the loss and return start.
        monitor.onAvailable(network);
        while (shadowOf(app).getNextStartedService() != null) {
        }

        monitor.onLost(network);
        monitor.onAvailable(network);
        // A reinvite is sent only when the network comes back after a loss, not on availability
        // alone.
        assertEquals("protocols.sip.SipServiceCommand.reinviteCall", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void hangUpShowsTheEndCallCard() throws Exception {
        InCallActivity screen = callFromKeypad();
        SipCall call = CallRegistry.INSTANCE.getPreferredEntry();

        tap(screen.findViewById(R.id.InCall_endButton));
        await(() -> call.getSipCallInfo().isDisconnected());
        Intent card = nextStarted(EndCallCardActivity.class.getName());
        EndCallCardActivity endCard = Robolectric.buildActivity(EndCallCardActivity.class, card).setup().get();
        assertEquals("+1 310-555-0123", text(endCard, R.id.EndCallCard_contact_name_display_name));
        // The duration reads as two-digit minutes and seconds, for example 00:05.
        assertTrue(text(endCard, R.id.EndCallCard_duration).matches("\\d\\d:\\d\\d"));
        // The card finishes itself within four seconds of idle time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(endCard.isFinishing());
    }

    @Test
    public void farEndHangUpEndsTheCall() throws Exception {
        callFromKeypad();
        SipCall call = CallRegistry.INSTANCE.getPreferredEntry();

        Call.lookup(call.getSipCallInfo().getCallId()).remoteHangup();
        // Once its last call ends, the service stops itself.
        await(() -> call.getSipCallInfo().isDisconnected() && shadowOf(service.get()).isStoppedBySelf());
        nextStarted(EndCallCardActivity.class.getName());
    }

    @Test
    public void incomingCallIsAnswered() throws Exception {
        ApiServer.LiveCall live = ringingPushCall();
        InCallActivity screen = openInCallScreen();
        assertTrue(screen.findViewById(R.id.inCallAnswerControls).isShown());
        assertTrue(screen.findViewById(R.id.incomingcall_media_controls).isShown());

        answer(screen, live);
        assertFalse(screen.findViewById(R.id.inCallAnswerControls).isShown());
    }

    @Test
    public void incomingCallIsDeclined() throws Exception {
        ApiServer.LiveCall live = ringingPushCall();
        InCallActivity screen = openInCallScreen();

        slide(screen, 1);
        await(() -> "declined".equals(live.state));
    }

    @Test
    public void incomingCallIsDeclinedWithAMessage() throws Exception {
        ApiServer.LiveCall live = ringingPushCall();
        InCallActivity screen = openInCallScreen();

        screen.findViewById(R.id.InCall_message_response).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DeclineCallWithMessageDialog replies = null;
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DeclineCallWithMessageDialog) {
                replies = (DeclineCallWithMessageDialog) fragment;
            }
        }
        ListView list = replies.getDialog().findViewById(R.id.DeclineCallWithMessage_list);
        // The decline dialog offers three canned replies. The first one is sent as an SMS.
        assertEquals(3, list.getCount());
        shadowOf(list).performItemClick(0);
        await(() -> "declined".equals(live.state));
        assertTrue(rule.server().getRequests().contains("sendSms"));
    }

    @Test
    public void firstCallAsksForTheMethodAndTheMobileNumber() throws Exception {
        // An empty mobile number, with the first-call prompt still active, sends the first call
        // through the method and number screens.
        SessionManager.INSTANCE.setMobileNumber("");
        Activity tabs = openKeypad();
        type(tabs, "3105550123");
        tabs.findViewById(R.id.Dialer_place_call).performClick();

        FirstCallActivity first = Robolectric.buildActivity(FirstCallActivity.class,
                nextStarted(FirstCallActivity.class.getName())).setup().get();
        first.findViewById(R.id.CallMethod_cell_service).performClick();
        assertTrue(first.findViewById(R.id.CallMethod_cell_service_check_image).isShown());
        assertTrue(SessionManager.INSTANCE.isCellServiceCalling());
        first.findViewById(R.id.FirstCall_submit_button).performClick();

        MobileNumberRetrievalActivity retrieval = Robolectric.buildActivity(MobileNumberRetrievalActivity.class,
                nextStarted(MobileNumberRetrievalActivity.class.getName())).setup().get();
        ((EditText) retrieval.findViewById(R.id.MobileNumberRetrieval_mobile_number)).setText("12");
        retrieval.findViewById(R.id.MobileNumberRetrieval_save_mobile_number).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.error_invalid_phone_number), ShadowToast.getTextOfLatestToast());
        ((EditText) retrieval.findViewById(R.id.MobileNumberRetrieval_mobile_number)).setText("310 555 0199");
        retrieval.findViewById(R.id.MobileNumberRetrieval_save_mobile_number).performClick();
        assertTrue(retrieval.isFinishing());
        assertEquals("+13105550199", SessionManager.INSTANCE.getMobileNumber());

        // Now that a mobile number is set, submitting shows a confirmation dialog instead of
        // asking again.
        first.findViewById(R.id.FirstCall_submit_button).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
    }

    @Test
    public void cellServiceCallDialsThrough() throws Exception {
        SessionManager.INSTANCE.dismissFirstCallPrompt(app);
        SessionManager.INSTANCE.setCellServiceCalling(true);
        SessionManager.INSTANCE.setMobileNumber("+13105550199");
        Activity tabs = openKeypad();
        type(tabs, "3105550123");
        tabs.findViewById(R.id.Dialer_place_call).performClick();

        Intent dial = nextStarted(Intent.ACTION_CALL);
        assertEquals("tel:" + SessionManager.INSTANCE.getDisplayName(app), dial.getDataString());
        // The server records the dial-through as the pair of mobile number and target.
        String[] dialThrough = user.getDialThroughs().get(0);
        assertEquals("+13105550199", dialThrough[0]);
        assertEquals(NUMBER, dialThrough[1]);
    }

    @Test
    public void callSetupComesBeforeTheCallWhenSwitchedOn() throws Exception {
        SessionManager.INSTANCE.dismissFirstCallPrompt(app);
        SessionManager.INSTANCE.setPushEnabled(true);
        SessionManager.INSTANCE.setCellServiceCalling(true);
        Activity tabs = openKeypad();
        type(tabs, "3105550123");
        tabs.findViewById(R.id.Dialer_place_call).performClick();

        CallSetupPerCallActivity setup = Robolectric.buildActivity(CallSetupPerCallActivity.class,
                nextStarted(CallSetupPerCallActivity.class.getName())).setup().get();
        RecyclerView choices = setup.findViewById(R.id.CallSetup_list);
        // Choosing the second option and applying turns cell-service calling off, so the call goes
        // through SIP to the in-call screen.
        choices.findViewHolderForAdapterPosition(1).itemView.performClick();
        setup.findViewById(R.id.CallSetup_apply).performClick();
        assertFalse(SessionManager.INSTANCE.isCellServiceCalling());
        InCallActivity screen = openInCallScreen();
        await(() -> isConnected(screen));
    }

    @Test
    public void keypadCountryIsChosenWithSearch() throws Exception {
        Activity tabs = openKeypad();
        tabs.findViewById(R.id.Dialer_country_flag).performClick();
        Intent request = nextStarted(CountrySelectionActivity.class.getName());
        CountrySelectionActivity countries = Robolectric.buildActivity(CountrySelectionActivity.class, request).setup().get();
        shadowOf(countries).clickMenuItem(R.id.menuitem_search);
        ((EditText) countries.findViewById(R.id.CountrySelection_searchbox_text)).setText("germ");
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = countries.findViewById(android.R.id.list);
        // The match checked is the row at position 1, the same row the click picks.
        assertEquals("Germany", text(list.getAdapter().getView(1, null, list), R.id.countryName));
        shadowOf(list).performItemClick(1);
        assertTrue(countries.isFinishing());

        // The result is delivered while the activity is paused and then resumed, the order a
        // returning screen sees on a device.
        keypad.pause();
        shadowOf(tabs).receiveResult(request, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        keypad.resume();
        type(tabs, "030123456");
        // German grouping after choosing Germany: 030123456 is shown as "030 123456".
        assertEquals("030 123456", text(tabs, R.id.Dialer_phone_number_digits));
        assertEquals(R.drawable.country_flag_de, shadowOf(((ImageView) tabs.findViewById(R.id.Dialer_country_flag)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void callKeyOnAnEmptyKeypadFillsInTheLastNumber() {
        SessionManager.INSTANCE.setLastSubscriberNumber(app, NUMBER);
        Activity tabs = openKeypad();

        tabs.findViewById(R.id.Dialer_place_call).performClick();
        assertEquals("+1 310-555-0123", text(tabs, R.id.Dialer_phone_number_digits));
        // On an empty keypad, the call key only fills in the last number and places no call.
        assertNull(CallRegistry.INSTANCE.getPreferredEntry());
    }

    private Activity openKeypad() {
        keypad = Robolectric.buildActivity(VoxoxTabsActivity.class).setup();
        Activity tabs = keypad.get();
        ViewGroup bar = tabs.findViewById(R.id.VoxoxTabs_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // The tab is found by its label, so this depends on the English string "Keypad".
            if ("Keypad".contentEquals(((TextView) bar.getChildAt(i)).getText())) {
                bar.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return tabs;
    }

    private InCallActivity callFromKeypad() throws InterruptedException {
        SessionManager.INSTANCE.dismissFirstCallPrompt(app);
        Activity tabs = openKeypad();
        type(tabs, "3105550123");
        tabs.findViewById(R.id.Dialer_place_call).performClick();
        InCallActivity screen = openInCallScreen();
        await(() -> isConnected(screen));
        return screen;
    }

    private ApiServer.LiveCall ringingPushCall() {
        ApiServer.LiveCall live = rule.server().addLiveCall(user, "+13105550150", user.did, true);
        Bundle push = new Bundle();
        push.putString("id", live.httpListenerId);
        // The payload uses the live call's listener id in both the id and the SIP address. The
        // ring duration is in milliseconds (30000 is 30 s).
        push.putString("data", "{\"t\":\"sipcall\",\"httpListenerId\":\"" + live.httpListenerId + "\",\"sipAddress\":\"pushcall"
                + live.httpListenerId + "@localhost\",\"callerExt\":\"+13105550150\",\"ringDuration\":\"30000\"}");
        // The message goes straight to a created service, with no FCM delivery involved.
        Robolectric.buildService(FcmMessagingListenerService.class).create().get().onMessageReceived(new RemoteMessage(push));
        return live;
    }

    private void answer(InCallActivity screen, ApiServer.LiveCall live) throws InterruptedException {
        slide(screen, 0);
        await(() -> "answered".equals(live.state) && isConnected(screen));
    }

    /**
     * Drags the answer control's handle to the left (0) or the right (1) target.
     */
    private void slide(InCallActivity screen, int target) throws InterruptedException {
        ViewGroup controls = screen.findViewById(R.id.inCallAnswerControls);
        // The handle has no width before layout. Without this wait, every coordinate would be 0.
        await(() -> controls.getChildCount() > 0 && controls.getChildAt(0).getWidth() > 0);
        View locker = controls.getChildAt(0);
        float x = locker.getWidth() / 2f;
        float y = locker.getHeight() / 2f;
        // The target edge is 0 for the left and the full width for the right.
        float to = target == 0 ? 0 : locker.getWidth();
        long now = SystemClock.uptimeMillis();
        // Down at the centre, then a move and an up 50 ms apart at the target edge.
        locker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        locker.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, to, y, 0));
        locker.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, to, y, 0));
    }

    private void addContact(String name, String number) {
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Granted here so the picker can read the contact just added.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        contacts.addContact(name, false, number);
    }

    /**
     * Picks the only contact in the contacts picker the screen opened, and hands the result back to the screen.
     */
    private void pickContact(InCallActivity screen) throws InterruptedException {
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ContactsListActivity.class.getName(), request.getComponent().getClassName());
        ContactsListActivity picker = Robolectric.buildActivity(ContactsListActivity.class, request).setup().get();
        ListView list = picker.findViewById(R.id.ContactsListParent_fragment_container).findViewById(android.R.id.list);
        await(() -> list.getCount() == 1);
        shadowOf(list).performItemClick(0);
        assertTrue(picker.isFinishing());
        // The picker's result goes back to the screen as though it had returned on its own.
        shadowOf(screen).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private InCallActivity openInCallScreen() throws InterruptedException {
        return Robolectric.buildActivity(InCallActivity.class, nextStarted("com.digi.omni.phone.action.INCALL")).setup().get();
    }

    /**
     * @return the next screen the app started with the given action or class.
     */
    private Intent nextStarted(String actionOrClass) throws InterruptedException {
        // A one-element array, because the lambda can only capture effectively final locals.
        Intent[] found = new Intent[1];
        await(() -> {
            // Each poll consumes one started activity. Non-matching ones are dropped and cannot be
            // found by a later call.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && (actionOrClass.equals(next.getAction())
                    || next.getComponent() != null && actionOrClass.equals(next.getComponent().getClassName()))) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean isConnected(Activity screen) {
        // Connected here means the timer is shown, the status text is hidden, and mute is enabled.
        return screen.findViewById(R.id.elapsedTime).isShown() && !screen.findViewById(R.id.InCall_status_text).isShown()
                && button(screen, R.id.InCall_calling_mute_button).isEnabled();
    }

    private static View button(Activity screen, int item) {
        // Each control is a wrapper, and the clickable part is its inner image button.
        return screen.findViewById(item).findViewById(R.id.InCall_item_image_button);
    }

    /**
     * Clicks a call control; the card takes one action per 2.5 seconds.
     */
    private static void tap(View control) {
        // Three seconds of idle time clears the 2.5-second limit between actions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(control);
        control.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String dump(int callId) {
        return Call.lookup(callId).dump(true, "");
    }

    private static void type(Activity screen, String keys) {
        int[] ids = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
                R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        for (char key : keys.toCharArray()) {
            // Only digits are valid. Any other character indexes outside the table and throws.
            screen.findViewById(ids[key - '0']).performClick();
        }
    }

    /**
     * Runs the commands sent to SipService and the app's main looper until the condition holds.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds of real time, since SIP and network work run on other threads.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Intent command;
            while ((command = shadowOf(app).getNextStartedService()) != null) {
                // Started services other than SipService are consumed and dropped.
                if (SipService.class.getName().equals(command.getComponent().getClassName())) {
                    // Each command gets a new, rising start id, as the system would assign.
                    service.withIntent(command).startCommand(0, ++startId);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads time to move before the next check.
            Thread.sleep(10);
        }
    }
}
