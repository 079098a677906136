package com.belrorix.voxox.ui.messages;

import static com.belrorix.voxox.test.ApiServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LiveData;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.NetworkStateTracker;
import androidx.work.impl.constraints.trackers.Trackers;

import com.belrorix.voxox.internal.MessagesManager;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.database.DatabaseManager;
import com.belrorix.voxox.internal.datatypes.SmsMessage;
import com.belrorix.voxox.internal.network.UserAccountRestfulApi;
import com.belrorix.voxox.test.ApiServerRule;
import com.belrorix.voxox.ui.contacts.ContactsListActivity;
import com.belrorix.voxox.ui.contacts.ContactsListParentFragment;
import com.belrorix.voxox.workers.WorkScheduler;
import com.digi.omni.R;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.server.ApiServer;

/**
 * Each test starts with an empty database and conversation list, no leftover work, a validated
 * network, and alice signed in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VoxoxApp.class)
public class UniversalMessagingActivityTest {

    /**
     * Every conversation opened in this class is with this number. Messages for other numbers must
     * not appear in it.
     */
    private static final String CONTACT = "+14155550111";

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    private final Application app = ApplicationProvider.getApplicationContext();
    private ApiServer.User user;
    private ActivityController<UniversalMessagingActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The database and the conversation list outlive the test's application: start each test empty
        DatabaseManager.INSTANCE.deleteDatabaseFile(app);
        DatabaseManager.INSTANCE.reopenDatabase();
        // This runs before refreshThreads, so the refresh's own posted values are scheduled again
        // instead of being swallowed behind a stale pending value.
        deliverPendingPosts(MessagesRepository.INSTANCE);
        MessagesManager.INSTANCE.refreshThreads();
        shadowOf(Looper.getMainLooper()).idle();
        // No work left from earlier tests, and the host reports a validated network, on which the app's
        // network-bound work may run
        WorkManager.getInstance(app).cancelAllWork().getResult().get();
        shadowOf(Looper.getMainLooper()).idle();
        connectNetwork(app);
        WorkManagerImpl workManager = (WorkManagerImpl) WorkManager.getInstance(app);
        // WorkManager can hold a different context from this test's application, so both are given
        // the network.
        connectNetwork(workManager.getApplicationContext());
        // WorkManager outlives the test's application and its network callback: give it the new state
        NetworkStateTracker tracker = Trackers.getInstance(workManager.getApplicationContext(),
                workManager.getWorkTaskExecutor()).getNetworkStateTracker();
        // getInitialState reads the network configured just above, and setState passes it to the
        // constraint listeners.
        tracker.setState(tracker.getInitialState());
        user = api.signIn("alice", "secret99");
        // setUp fails at this point if the data summary load reports false.
        assertTrue(new UserAccountRestfulApi().loadDataSummary());
    }

    /**
     * Robolectric drops the main-looper messages left at the end of a test, and a LiveData whose posted value
     * was dropped never posts again: deliver such values now.
     */
    private static void deliverPendingPosts(Object owner) throws ReflectiveOperationException {
        // These are private fields of androidx LiveData. If a library version renames them,
        // getDeclaredField throws and every test fails in setUp.
        Field pending = LiveData.class.getDeclaredField("mPendingData");
        Field notSet = LiveData.class.getDeclaredField("NOT_SET");
        Field post = LiveData.class.getDeclaredField("mPostValueRunnable");
        pending.setAccessible(true);
        notSet.setAccessible(true);
        post.setAccessible(true);
        // Only fields declared on the owner's own class are scanned, not those of superclasses. A
        // null LiveData field makes pending.get throw.
        for (Field field : owner.getClass().getDeclaredFields()) {
            if (LiveData.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                LiveData<?> data = (LiveData<?>) field.get(owner);
                // NOT_SET is static, hence get(null). Any other value means a post is still
                // waiting.
                if (pending.get(data) != notSet.get(null)) {
                    ((Runnable) post.get(data)).run();
                }
            }
        }
    }

    /** Closes the screen and lets the app's last background loads deliver before the next test. */
    @After
    public void tearDown() throws InterruptedException {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Ten rounds of a 30 ms sleep followed by an idle give background loads about 300 ms to
        // post. Each idle then delivers what they posted on the main thread.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void connectNetwork(Context context) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are set on whatever network is currently active.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Opens the conversation as the contact details and recent-calls screens do. */
    private UniversalMessagingActivity open(int expectedCount) throws InterruptedException {
        Intent intent = new Intent(app, UniversalMessagingActivity.class)
                .putExtra("ContactPhoneNumber", CONTACT).putExtra("PopupKeypad", true);
        controller = Robolectric.buildActivity(UniversalMessagingActivity.class, intent).setup();
        UniversalMessagingActivity activity = controller.get();
        // Messages load asynchronously, so the test polls until the expected number of rows is
        // present.
        waitFor(() -> list(activity).getCount() == expectedCount);
        return activity;
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.UniversalMessaging_list);
    }

    private static SmsMessage item(Activity activity, int position) {
        return (SmsMessage) list(activity).getItemAtPosition(position);
    }

    private static View row(Activity activity, int position) {
        ListView list = list(activity);
        // The layout uses the list's current size so child views exist. getChildAt counts from the
        // first visible position, so a position off screen gives null.
        list.layout(0, 0, list.getWidth(), list.getHeight());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void send(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.UniversalMessaging_compose_text)).setText(text);
        activity.findViewById(R.id.UniversalMessaging_send_button).performClick();
    }

    /** Long-presses a message bubble and picks an option of the message options dialog. */
    private void choose(UniversalMessagingActivity activity, int position, int bubbleId, int optionLabel) {
        row(activity, position).findViewById(bubbleId).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog =
                (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        ListView options = dialog.getDialog().findViewById(R.id.messageOptionsListView);
        for (int i = 0; i < options.getCount(); i++) {
            if (app.getString(optionLabel).equals(options.getItemAtPosition(i))) {
                // The list's own item click handler is invoked with a null view and with the
                // position as the id.
                options.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The test fails if the options dialog lacks the requested label.
        throw new AssertionError("no option " + app.getString(optionLabel));
    }

    private ApiServer.Message serverMessage(String to, String body) {
        for (ApiServer.Message m : user.getMessages()) {
            // Only outbound server messages are searched, matched on recipient and body. The first
            // match is returned, or null if there is none.
            if (!m.inbound && m.to.equals(to) && m.body.equals(body)) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void openingAConversationShowsTheMessagesTheServerHoldsForTheContact() throws Exception {
        api.server().addMessage(user, true, CONTACT, user.did, "Are you in?");
        api.server().addMessage(user, true, "+14155550122", user.did, "Someone else");
        assertTrue(new UserAccountRestfulApi().syncNumberStatuses());

        UniversalMessagingActivity activity = open(1);

        assertEquals("Are you in?", item(activity, 0).getBody());
        TextView body = row(activity, 0).findViewById(R.id.UniversalMessaging_incoming_message_body);
        assertEquals("Are you in?", body.getText().toString());
        assertTrue(body.isShown());
    }

    /**
     * Native graphics make drawing into a bitmap produce real pixel values.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bubblesAreDrawnInTheColoursChosenInTheChatBubbleSettings() throws Exception {
        // The assertions below expect incoming bubbles in the colour given to setGateway and
        // outgoing bubbles in the colour given to setTertiaryValue.
        SessionManager.INSTANCE.setTertiaryValue("#FF9800", app);
        SessionManager.INSTANCE.setGateway("#9C27B0", app);
        api.server().addMessage(user, true, CONTACT, user.did, "Ping");
        api.server().addMessage(user, false, user.did, CONTACT, "Pong");
        assertTrue(new UserAccountRestfulApi().syncNumberStatuses());
        UniversalMessagingActivity activity = open(2);

        // The order of the two messages is not assumed, so the incoming one is located by its
        // flag.
        int incoming = item(activity, 0).isInbound() ? 0 : 1;
        assertEquals(0xFF9C27B0, centreColour(row(activity, incoming)
                .findViewById(R.id.UniversalMessaging_incoming_chat_bubble).getBackground()));
        assertEquals(0xFFFF9800, centreColour(row(activity, 1 - incoming)
                .findViewById(R.id.UniversalMessaging_outgoing_chat_bubble).getBackground()));
    }

    private static int centreColour(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 200, 100);
        drawable.draw(new Canvas(bitmap));
        // The centre pixel of the 200x100 bitmap is read, away from any edges or corners of the
        // shape.
        return bitmap.getPixel(100, 50);
    }

    @Test
    public void scrollingToTheTopLoadsTheOlderMessages() throws Exception {
        for (int i = 0; i < 60; i++) {
            api.server().addMessage(user, true, CONTACT, user.did, "Message " + i);
        }
        assertTrue(new UserAccountRestfulApi().syncNumberStatuses());
        UniversalMessagingActivity activity = open(50);
        // Without any scrolling the count stays at 50, which shows that the first page holds only
        // 50 of the 60 messages.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, list(activity).getCount());

        // Selecting the first row starts the load of the older 10 messages, bringing the total to
        // 60.
        list(activity).setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        waitFor(() -> list(activity).getCount() == 60);
    }

    @Test
    public void aSentMessageIsHeldByTheServerAndShownAsSent() throws Exception {
        UniversalMessagingActivity activity = open(0);

        send(activity, "On my way");

        waitFor(() -> serverMessage(CONTACT, "On my way") != null);
        assertEquals(user.did, serverMessage(CONTACT, "On my way").from);
        waitFor(() -> list(activity).getCount() == 1 && item(activity, 0).isSent());
        assertEquals("", ((EditText) activity.findViewById(R.id.UniversalMessaging_compose_text)).getText().toString());
        assertTrue(row(activity, 0).findViewById(R.id.UniversalMessaging_message_status).isShown());
    }

    @Test
    public void aMessageTheServerRefusesShowsAsFailedAndCanBeResent() throws Exception {
        // With a zero balance the server refuses the send. Raising the balance to 10 later lets
        // the resend go through.
        user.balance = 0;
        UniversalMessagingActivity activity = open(0);

        send(activity, "Call me");

        waitFor(() -> list(activity).getCount() == 1 && item(activity, 0).isFailed());
        View row = row(activity, 0);
        assertTrue(row.findViewById(R.id.UniversalMessage_message_status_image).isShown());
        assertTrue(((TextView) row.findViewById(R.id.UniversalMessaging_message_status)).getText().toString()
                .startsWith(app.getString(R.string.message_failed_status)));
        assertEquals(null, serverMessage(CONTACT, "Call me"));

        user.balance = 10;
        choose(activity, 0, R.id.UniversalMessaging_outgoing_chat_bubble, R.string.prompt_action_resend);

        waitFor(() -> serverMessage(CONTACT, "Call me") != null);
        // The resend updates the same row at position 0 rather than adding a new one.
        waitFor(() -> item(activity, 0).isSent());
    }

    @Test
    public void copyPutsTheMessageOnTheClipboard() throws Exception {
        api.server().addMessage(user, true, CONTACT, user.did, "Gate code 4821");
        assertTrue(new UserAccountRestfulApi().syncNumberStatuses());
        UniversalMessagingActivity activity = open(1);

        choose(activity, 0, R.id.UniversalMessaging_incoming_chat_bubble, R.string.action_copy);

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Gate code 4821", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void forwardSendsTheMessageToTheNumberPickedInTheContactList() throws Exception {
        api.server().addMessage(user, true, CONTACT, user.did, "Meeting moved to 3pm");
        assertTrue(new UserAccountRestfulApi().syncNumberStatuses());
        UniversalMessagingActivity activity = open(1);

        choose(activity, 0, R.id.UniversalMessaging_incoming_chat_bubble, R.string.action_forward);

        ShadowActivity shadow = shadowOf(activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ContactsListActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(ContactsListParentFragment.ContactsListMode.FORWARD_MESSAGE.ordinal(),
                picker.getIntExtra("ContactsActivity.ListMode", -1));
        // The picker's result is simulated here. The forward goes to the number it returns.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("phoneNumber", "+14155550133"));

        waitFor(() -> serverMessage("+14155550133", "Meeting moved to 3pm") != null);
    }

    @Test
    public void deleteRemovesTheMessageAndTheServerMarksItDeleted() throws Exception {
        ApiServer.Message held = api.server().addMessage(user, true, CONTACT, user.did, "Old news");
        assertTrue(new UserAccountRestfulApi().syncNumberStatuses());
        UniversalMessagingActivity activity = open(1);

        choose(activity, 0, R.id.UniversalMessaging_incoming_chat_bubble, R.string.action_delete);

        waitFor(() -> list(activity).getCount() == 0);
        waitFor(() -> held.status == 4);
    }

    @Test
    public void anIncomingMessageReachesTheOpenConversationAfterTheHistorySync() throws Exception {
        // The conversation is opened before the message exists, so only the history sync can bring
        // it in.
        UniversalMessagingActivity activity = open(0);
        api.server().addMessage(user, true, CONTACT, user.did, "Just landed");

        WorkScheduler.INSTANCE.scheduleGetMessageHistory();

        waitFor(() -> list(activity).getCount() == 1);
        assertEquals("Just landed", item(activity, 0).getBody());
    }

    @Test
    public void sendingWithAnEmptyComposeBoxSendsNothing() throws Exception {
        UniversalMessagingActivity activity = open(0);

        // A whitespace-only text counts as empty. The sleep and idle give a send the chance to
        // happen before the test asserts that none did.
        send(activity, "   ");
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, list(activity).getCount());
        assertTrue(user.getMessages().isEmpty());
    }
}
