package com.belrorix.voxox.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import app.model.ConfigResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSessionTest {

    @Test
    public void applicationFromTheManifestStartsWithItsNotificationChannels() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof VoxoxApp);
        assertTrue(app == VoxoxApp.getInstance());

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("main_channel"));
        assertNotNull(notifications.getNotificationChannel("sync_channel"));
        assertNotNull(notifications.getNotificationChannel("call_channel"));
    }

    @Test
    public void storedLoginIsReadBackUnderItsOtherNamesAndSignOutKeepsOnlyWhatIsRemembered() {
        Context app = RuntimeEnvironment.getApplication();
        SessionManager session = SessionManager.INSTANCE;
        ConfigResponse config = new ConfigResponse();
        config.setPhone("1001");
        config.setVendorCode("key-1001");

        assertFalse(session.createLoginSession2("alice", "secret1", new ConfigResponse(), true));
        assertFalse(session.isSessionActive(app));

        assertTrue(session.createLoginSession2("alice", "secret1", config, true));
        assertTrue(session.isSessionActive(app));
        assertEquals("alice", session.getCarrierName(app));
        assertEquals("secret1", session.getDecodedNumber(app));
        assertTrue(session.isRememberMe());

        session.reloadSession();
        assertFalse(session.isSessionActive(app));
        assertEquals("alice", session.getCarrierName(app));
        assertEquals("", session.getDecodedNumber(app));

        assertTrue(session.createLoginSession2("bob", "secret2", config, false));
        session.reloadSession();
        assertEquals("", session.getCarrierName(app));
    }
}
