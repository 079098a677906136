package com.belrorix.voxox.test;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.belrorix.voxox.sip.SipService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the host's part for SipService: creates it and delivers the commands the app starts it with.
 */
public class SipServiceDriver {
    private final Application app;
    private final ServiceController<SipService> service = Robolectric.buildService(SipService.class).create();
    private int startId;

    public SipServiceDriver(Application app) {
        this.app = app;
    }

    public SipService get() {
        return service.get();
    }

    public void destroy() {
        service.destroy();
    }

    /**
     * Runs the commands sent to SipService and the app's main looper until the condition holds.
     */
    public void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Intent command;
            while ((command = shadowOf(app).getNextStartedService()) != null) {
                if (SipService.class.getName().equals(command.getComponent().getClassName())) {
                    service.withIntent(command).startCommand(0, ++startId);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
