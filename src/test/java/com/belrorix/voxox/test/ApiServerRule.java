package com.belrorix.voxox.test;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrorix.voxox.internal.network.ApiUrls;
import com.belrorix.voxox.internal.network.UserAccountRestfulApi;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ApiServer;

/**
 * Starts the replacement server on a free loopback port for each test and points the app at it.
 */
public class ApiServerRule extends ExternalResource {
    private ApiServer server;

    @Override
    protected void before() throws Throwable {
        // Port 0 lets the system pick a free port. getHost() then reports the real one.
        server = new ApiServer(0);
        server.start();
        // The app is pointed at this server before any test code runs.
        ApiUrls.setHost(RuntimeEnvironment.getApplication(), server.getHost());
    }

    @Override
    protected void after() {
        server.stop();
    }

    public ApiServer server() {
        return server;
    }

    /** Adds a user to the server and signs the app in as that user. */
    public ApiServer.User signIn(String login, String password) {
        // Every user added here gets the same two numbers.
        ApiServer.User user = server.addUser(login, password, "+13105550100", "+13105550199");
        // login() returns 0 on success. Any other value fails the test.
        if (new UserAccountRestfulApi().login(login, password, true) != 0) {
            throw new IllegalStateException("sign-in failed");
        }
        return user;
    }

    /** Runs the main looper while the app's background work finishes, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of a looper idle and a 25 ms sleep, about 5 s, before the assertion
        // fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }
}
