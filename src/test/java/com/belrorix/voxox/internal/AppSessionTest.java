package com.belrorix.voxox.internal;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSessionTest {

    /**
     * Robolectric creates the manifest's application. Its startup must already have created the
     * three channels.
     */
    @Test
    public void applicationFromTheManifestStartsWithItsNotificationChannels() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof VoxoxApp);
        // getInstance() must return that same application object.
        assertTrue(app == VoxoxApp.getInstance());

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("main_channel"));
        assertNotNull(notifications.getNotificationChannel("sync_channel"));
        assertNotNull(notifications.getNotificationChannel("call_channel"));
    }
}
