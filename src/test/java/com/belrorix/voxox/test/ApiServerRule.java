package com.belrorix.voxox.test;

import com.belrorix.voxox.internal.network.ApiUrls;
import com.belrorix.voxox.internal.network.UserAccountRestfulApi;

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
        server = new ApiServer(0);
        server.start();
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
        ApiServer.User user = server.addUser(login, password, "+13105550100", "+13105550199");
        if (new UserAccountRestfulApi().login(login, password, true) != 0) {
            throw new IllegalStateException("sign-in failed");
        }
        return user;
    }
}
