package com.belrorix.voxox.internal.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.database.DatabaseManager;
import com.belrorix.voxox.test.ApiServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = VoxoxApp.class)
public class UserAccountRestfulApiTest {

    /**
     * Each test gets a fresh server, and signs in through the rule.
     */
    @Rule
    public final ApiServerRule rule = new ApiServerRule();

    private final UserAccountRestfulApi api = new UserAccountRestfulApi();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void callHistoryXmlReachesTheDatabase() {
        ApiServer.User user = rule.signIn("alice", "secret");
        // The call added here must be stored as one missed call once getCallHistory succeeds.
        rule.server().addCall(user, "+14155550111", user.did, false, true, 0, System.currentTimeMillis());

        assertTrue(api.getCallHistory());

        assertEquals(1, DatabaseManager.INSTANCE.countMissedCalls());
        // A successful history sync records a sync time.
        assertTrue(SessionManager.INSTANCE.getLastSyncTime(context) > 0);
    }

    @Test
    public void companyDirectoryJsonReachesTheDatabase() {
        rule.signIn("alice", "secret");
        // Bob is added after Alice signs in, and his first name is set on the server object before
        // the sync, so the sync must fetch it.
        ApiServer.User bob = rule.server().addUser("bob", "pw", "+13105550102", "+13105550198");
        bob.firstName = "Bob";

        assertTrue(api.syncCompanyNumbers());

        assertNotNull(DatabaseManager.INSTANCE.getExtension(bob.extension));
        assertEquals("Bob", DatabaseManager.INSTANCE.getExtension(bob.extension).getFirstName());
    }

    @Test
    public void invalidCredentialsReplySignsTheUserOut() {
        ApiServer.User user = rule.signIn("alice", "secret");
        // After the password changes on the server, the app's stored credentials fail. The call
        // returns false and the session ends.
        rule.server().changePassword(user, "changed elsewhere");

        assertFalse(api.loadDataSummary());

        assertFalse(SessionManager.INSTANCE.isSessionActive(context));
    }
}
