package com.belrorix.voxox.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.test.ApiServerRule;
import com.belrorix.voxox.test.BackgroundWorkRule;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = VoxoxApp.class)
public class BootAndUpdateReceiversTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();
    @Rule
    public final BackgroundWorkRule work = new BackgroundWorkRule();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A stored token that the receivers can re-register. It is expected back as the primary
        // token.
        SessionManager.INSTANCE.saveEncodedPin("fcm-token-1");
    }

    private void broadcast(String action) {
        // Reaches the manifest receivers. runPending() then runs the work they enqueued.
        app.sendBroadcast(new Intent(action));
        work.runPending();
    }

    @Test
    public void bootReRegistersAndSyncsWhenSignedIn() {
        api.signIn("alice", "secret");

        broadcast(Intent.ACTION_BOOT_COMPLETED);

        List<String> requests = api.server().getRequests();
        assertTrue(requests.contains("registerGcmToken"));
        assertTrue(requests.contains("getDataSummary"));
        assertTrue(requests.contains("getCallHistory"));
        assertEquals("fcm-token-1", SessionManager.INSTANCE.getPrimaryToken(app));
    }

    @Test
    public void packageReplacedReRegistersAndForcesTheApiCheckWhenSignedIn() {
        api.signIn("alice", "secret");

        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);

        assertTrue(api.server().getRequests().contains("registerGcmToken"));
        // A feature expiry of 0 makes the next API check happen.
        assertEquals(0L, SessionManager.INSTANCE.getFeatureExpiry(app));
    }

    @Test
    public void bootAndPackageReplacedDoNothingWhenSignedOut() throws Exception {
        // Signed out, neither broadcast may reach the server or enqueue these named works.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);

        assertTrue(api.server().getRequests().isEmpty());
        assertNull(work.state("registerGcmToken"));
        assertNull(work.state("syncHistory"));
    }
}
