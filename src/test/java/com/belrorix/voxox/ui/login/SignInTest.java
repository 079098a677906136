package com.belrorix.voxox.ui.login;

import static com.belrorix.voxox.test.ApiServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.belrorix.voxox.internal.AccountSession;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.test.ApiServerRule;
import com.belrorix.voxox.ui.PermissionsActivity;
import com.belrorix.voxox.ui.VoxoxTabsActivity;
import com.belrorix.voxox.ui.welcometour.WelcomeTourFragment;
import com.digi.omni.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = VoxoxApp.class)
public class SignInTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    private final Application app = ApplicationProvider.getApplicationContext();

    private ActivityController<LoginActivity> loginController;

    @Before
    public void setUp() {
        api.server().addUser("alice", "secret99", "+13105550100", "+13105550199").email = "alice@example.com";
    }

    /** Starts the launcher activity, which hands over to the sign-in screens, and returns them. */
    private LoginActivity launch() {
        VoxoxTabsActivity tabs = Robolectric.buildActivity(VoxoxTabsActivity.class).setup().get();
        Intent next = shadowOf(tabs).getNextStartedActivity();
        assertTrue(tabs.isFinishing());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        loginController = Robolectric.buildActivity(LoginActivity.class, next).setup();
        return loginController.get();
    }

    private Fragment page(LoginActivity login) {
        return login.getSupportFragmentManager().findFragmentById(R.id.Login_container);
    }

    /** Goes from the prompt to the credentials page once the sign-in configuration has arrived. */
    private LoginActivity openCredentials() throws InterruptedException {
        SessionManager.INSTANCE.disableFlag1005(app);
        LoginActivity login = launch();
        View loginButton = login.findViewById(R.id.preLoginPrompt_action_login);
        waitFor(() -> loginButton.getVisibility() == View.VISIBLE);
        loginButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(login) instanceof LoginCredentialsFragment);
        return login;
    }

    private void submit(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.loginCredentials_user_name)).setText(user);
        ((EditText) login.findViewById(R.id.loginCredentials_password)).setText(password);
        login.findViewById(R.id.loginCredentials_submit_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartShowsTheWelcomeTourAndSkipGoesToThePrompt() {
        LoginActivity login = launch();
        assertTrue(page(login) instanceof WelcomeTourFragment);

        login.findViewById(R.id.welcomeTourActivity_calls_history_skip).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = login.findViewById(R.id.pager);
        assertEquals(3, pager.getCurrentItem());
        assertTrue(login.findViewById(R.id.preLoginPrompt_environment_chooser).isShown());
        assertFalse(SessionManager.INSTANCE.isFlag1005Enabled(app));
    }

    @Test
    public void badUserNameOrPasswordShowsTheAppsError() throws Exception {
        LoginActivity login = openCredentials();
        submit(login, "", "");
        assertEquals(app.getString(R.string.error_enter_email), ShadowToast.getTextOfLatestToast());
        submit(login, "alice@example.com", "abc");
        assertEquals(app.getString(R.string.error_invalid_password_too_short), ShadowToast.getTextOfLatestToast());
        submit(login, "alice@", "secret99");
        assertEquals(app.getString(R.string.error_enter_email), ShadowToast.getTextOfLatestToast());
        assertTrue(page(login) instanceof LoginCredentialsFragment);
        assertFalse(SessionManager.INSTANCE.isSessionActive(app));
    }

    @Test
    public void wrongPasswordShowsTheAppsError() throws Exception {
        LoginActivity login = openCredentials();
        submit(login, "alice@example.com", "wrong-password");
        waitFor(() -> page(login) instanceof LoginCredentialsFragment && ShadowToast.getTextOfLatestToast() != null);

        assertEquals(app.getString(R.string.error_email_sign_in), ShadowToast.getTextOfLatestToast());
        assertFalse(SessionManager.INSTANCE.isSessionActive(app));
    }

    @Test
    public void signInShowsTheTabsAndSignOutReturnsToSignIn() throws Exception {
        LoginActivity login = openCredentials();
        submit(login, "alice@example.com", "secret99");
        waitFor(login::isFinishing);

        assertTrue(SessionManager.INSTANCE.isSessionActive(app));
        assertFalse(app.getSharedPreferences("VoxoxSessionPref", Context.MODE_PRIVATE).getAll().containsValue("secret99"));
        Intent tabsIntent = shadowOf(login).getNextStartedActivity();
        assertEquals(VoxoxTabsActivity.class.getName(), tabsIntent.getComponent().getClassName());
        ActivityController<VoxoxTabsActivity> tabs = Robolectric.buildActivity(VoxoxTabsActivity.class, tabsIntent).setup();
        assertFalse(tabs.get().isFinishing());
        assertEquals(PermissionsActivity.class.getName(),
                shadowOf(tabs.get()).getNextStartedActivity().getComponent().getClassName());

        AccountSession.INSTANCE.signOut();
        Intent logout = shadowOf(app).getNextStartedActivity();
        tabs.newIntent(logout);

        assertFalse(SessionManager.INSTANCE.isSessionActive(app));
        assertTrue(tabs.get().isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(tabs.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInThatEndsWhileTheAppIsAwayOpensTheTabsOnReturn() throws Exception {
        LoginActivity login = openCredentials();
        ((EditText) login.findViewById(R.id.loginCredentials_user_name)).setText("alice@example.com");
        ((EditText) login.findViewById(R.id.loginCredentials_password)).setText("secret99");
        login.findViewById(R.id.loginCredentials_submit_button).performClick();
        loginController.pause().stop();
        waitFor(() -> SessionManager.INSTANCE.isSessionActive(app));
        shadowOf(Looper.getMainLooper()).idle();

        loginController.restart().resume();

        assertTrue(login.isFinishing());
        assertEquals(VoxoxTabsActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInWithMobileNumberAndSmsCode() throws Exception {
        api.server().setLoginType("nativeLogin-mobile-otp");
        LoginActivity login = openCredentials();
        submit(login, "+13105550199", "secret99");
        waitFor(() -> page(login) instanceof VerifyCodeFragment);

        String code = api.server().getLoginCode("+13105550199");
        int[] digits = {R.id.verifyCode_pin_digit_1, R.id.verifyCode_pin_digit_2,
                R.id.verifyCode_pin_digit_3, R.id.verifyCode_pin_digit_4};
        for (int i = 0; i < 4; i++) {
            ((EditText) login.findViewById(digits[i])).setText(code.substring(i, i + 1));
        }
        waitFor(login::isFinishing);

        assertTrue(SessionManager.INSTANCE.isSessionActive(app));
    }
}
