package com.belrorix.voxox.internal.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.database.DatabaseManager;
import com.belrorix.voxox.internal.network.UserAccountRestfulApi;
import com.belrorix.voxox.test.ApiServerRule;
import com.belrorix.voxox.test.BackgroundWorkRule;
import com.belrorix.voxox.ui.VoxoxTabsActivity;
import com.belrorix.voxox.ui.messages.UniversalMessagingActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = VoxoxApp.class)
public class PushMessagingTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();
    @Rule
    public final BackgroundWorkRule work = new BackgroundWorkRule();

    private Application app;
    private NotificationManager notifications;
    private ApiServer.User alice;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        alice = api.signIn("alice", "secret");
    }

    private FcmMessagingListenerService service() {
        return Robolectric.buildService(FcmMessagingListenerService.class).create().get();
    }

    /** Delivers an FCM data message as the host does: "id" is the server time, "data" the event. */
    private void push(String id, String data) {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("data", data);
        service().onMessageReceived(new RemoteMessage(bundle));
        work.runPending();
    }

    @Test
    public void smsPushStoresTheMessageAndItsNotificationOpensTheConversation() {
        new UserAccountRestfulApi().syncAccountState();

        push("1700000000", "{\"e\":\"EVENT_SMS\",\"t\":\"sms\",\"id\":\"9001\",\"f\":\"+14155550111\",\"m\":\"See you at noon\"}");

        assertEquals(1, DatabaseManager.INSTANCE.countMessages());
        Notification notification = shadowOf(notifications).getNotification(110);
        assertNotNull(notification);
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        Intent open = intents[intents.length - 1];
        assertEquals(UniversalMessagingActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("ContactPhoneNumber").endsWith("4155550111"));
    }

    @Test
    public void smsFromTwoContactsNotifyAndOpenTheMessagesTab() throws Exception {
        new UserAccountRestfulApi().syncAccountState();
        SessionManager.INSTANCE.markTutorialSeen(app);
        push("1700000000", "{\"e\":\"EVENT_SMS\",\"t\":\"sms\",\"id\":\"9001\",\"f\":\"+14155550111\",\"m\":\"See you at noon\"}");
        push("1700000005", "{\"e\":\"EVENT_SMS\",\"t\":\"sms\",\"id\":\"9006\",\"f\":\"+14155550122\",\"m\":\"Running late\"}");

        Intent open = shadowOf(shadowOf(notifications).getNotification(110).contentIntent).getSavedIntent();
        VoxoxTabsActivity tabs = Robolectric.buildActivity(VoxoxTabsActivity.class, open).setup().get();
        ListView conversations = tabs.findViewById(android.R.id.list);
        ApiServerRule.waitFor(() -> conversations.getAdapter() != null && conversations.getAdapter().getCount() == 2);

        shadowOf(conversations).performItemClick(0);
        Intent conversation = shadowOf(tabs).getNextStartedActivity();
        assertEquals(UniversalMessagingActivity.class.getName(), conversation.getComponent().getClassName());
        assertTrue(conversation.getStringExtra("ContactPhoneNumber").endsWith("4155550122"));
    }

    @Test
    public void voicemailPushNotificationOpensTheApp() {
        push("1700000001", "{\"e\":\"EVENT_VM\",\"id\":\"9002\",\"m\":\"New voicemail from +14155550111\"}");

        Notification notification = shadowOf(notifications).getNotification(150);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(VoxoxTabsActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void callHistoryPushSyncsTheHistory() {
        api.server().addCall(alice, "+14155550111", alice.did, false, true, 0, System.currentTimeMillis());

        push("1700000002", "{\"e\":\"EVENT_CALL_HISTORY\",\"id\":\"9003\"}");

        assertEquals(1, DatabaseManager.INSTANCE.countMissedCalls());
    }

    @Test
    public void logoutPushSignsOut() {
        push("1700000003", "{\"e\":\"EVENT_LOGOUT\",\"id\":\"9004\"}");

        assertFalse(SessionManager.INSTANCE.isSessionActive(app));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(VoxoxTabsActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("com.belrorix.voxox.ui.logout", false));
    }

    @Test
    public void duplicatePushIsIgnored() {
        String data = "{\"e\":\"EVENT_VM\",\"id\":\"9005\",\"m\":\"New voicemail\"}";
        push("1700000004", data);
        notifications.cancelAll();

        push("1700000004", data);

        assertNull(shadowOf(notifications).getNotification(150));
    }

    @Test
    public void newTokenIsStoredAndRegistered() {
        service().onNewToken("fcm-token-2");
        work.runPending();

        assertEquals("fcm-token-2", SessionManager.INSTANCE.getPinSecret(app));
        assertTrue(api.server().getRequests().contains("registerGcmToken"));
        assertEquals("fcm-token-2", SessionManager.INSTANCE.getPrimaryToken(app));
    }
}
