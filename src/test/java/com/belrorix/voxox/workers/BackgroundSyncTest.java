package com.belrorix.voxox.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import androidx.work.WorkInfo;

import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.database.DatabaseManager;
import com.belrorix.voxox.test.ApiServerRule;
import com.belrorix.voxox.test.BackgroundWorkRule;
import com.belrorix.voxox.ui.VoxoxTabsActivity;
import com.belrorix.voxox.ui.preferences.other.ServerApiVersionMismatchActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import stubs.contacts.ContactsProvider;
import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = VoxoxApp.class)
public class BackgroundSyncTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();
    @Rule
    public final BackgroundWorkRule work = new BackgroundWorkRule();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void afterSignInTheTokenIsRegisteredAndSettingsAndHistoryFillTheDatabase() throws Exception {
        ApiServer server = api.server();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The +44 contact number matches the rate seeded below with prefix 44, which getCallRate
        // is then expected to find.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY)
                .addContact("Bob London", false, "+442071234567");
        server.addRate("44", "United Kingdom", "44", "0.02", "0.05", false);
        // Stored before the service starts; getPrimaryToken is expected to return it unchanged.
        SessionManager.INSTANCE.saveEncodedPin("fcm-token-1");
        ApiServer.User alice = api.signIn("alice", "secret");
        ApiServer.User bob = server.addUser("bob", "secret", "+13105550111", "+13105550112");
        // Exactly one missed call and one message, as the counts below expect.
        server.addCall(alice, "+14155550111", alice.did, false, true, 0, System.currentTimeMillis());
        server.addMessage(alice, true, "+14155550111", alice.did, "Call me back");

        // the sign-in screen starts the sync service; the host runs it
        Intent init = new Intent(app, UserAccountIntentService.class)
                .setAction("services.UserAccountIntentService.ACTION_INIT");
        ServiceController<UserAccountIntentService> service =
                Robolectric.buildService(UserAccountIntentService.class, init).create().startCommand(0, 1);
        // Waits at most 400 × 25 ms = 10 s for the service to stop itself; on timeout the
        // assertions below report what is missing.
        for (int i = 0; i < 400 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(25);
        }

        assertTrue(SessionManager.INSTANCE.isSessionActive(app));
        assertEquals("fcm-token-1", SessionManager.INSTANCE.getPrimaryToken(app));
        assertTrue(server.getRequests().contains("registerGcmToken"));
        assertTrue(server.getRequests().contains("getDataSummary"));
        assertEquals(1, DatabaseManager.INSTANCE.countMissedCalls());
        assertEquals(1, DatabaseManager.INSTANCE.countMessages());
        assertNotNull(DatabaseManager.INSTANCE.getCallRate("+442071234567"));
        assertNotNull(DatabaseManager.INSTANCE.getExtension(bob.extension));
    }

    @Test
    public void comingToTheForegroundWithASessionEnqueuesTheDailySync() throws Exception {
        api.signIn("alice", "secret");

        Robolectric.buildActivity(VoxoxTabsActivity.class).setup();

        // No pending work is run here, unlike the mismatch test, so syncAll should still be
        // ENQUEUED.
        assertEquals(WorkInfo.State.ENQUEUED, work.state("syncAll"));
    }

    @Test
    public void apiVersionMismatchOpensTheMismatchScreen() {
        api.signIn("alice", "secret");
        // The server now accepts only version 24, so getInitOptions with any other version fails
        // with -32044.
        api.server().setApiVersion("24");

        Robolectric.buildActivity(VoxoxTabsActivity.class).setup();
        work.runPending();

        boolean opened = false;
        // Other activities may start too, so every started intent is checked until the mismatch
        // screen appears.
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null && !opened;
             next = shadowOf(app).getNextStartedActivity()) {
            opened = ServerApiVersionMismatchActivity.class.getName().equals(next.getComponent().getClassName());
        }
        assertTrue(opened);
        assertFalse(SessionManager.INSTANCE.isCallRecordingAllowed(app));
    }
}
