package com.belrorix.voxox.ui.login;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.digi.omni.R;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.datatypes.LoginForm;
import com.belrorix.voxox.internal.datatypes.LoginFormState;
import com.belrorix.voxox.internal.network.ApiUrls;
import com.belrorix.voxox.internal.network.UserAccountRestfulApi;
import com.belrorix.voxox.ui.VoxoxTabsActivity;
import com.belrorix.voxox.ui.welcometour.WelcomeTourFragment;
import com.belrorix.voxox.workers.UserAccountIntentService;

import app.util2.DialogUtils;
import app.util2.MixpanelTracker;
import app.util2.ServiceStarter;

/**
 * Hosts the sign-in pages: the welcome tour, the prompt, the credentials, the SMS code and the wait screen.
 * It signs the user in with user name and password, or with a mobile number and a code sent by SMS.
 */
public class LoginActivity extends AppCompatActivity implements LoginActions, LoginFormState.LoginFormListener {

	/**
	 * Created in onCreate with this activity as its listener. It is rebuilt on recreation.
	 */
	private LoginFormState loginData;

	/**
	 * True from signIn until the result is handled. It blocks back navigation and a second submit.
	 */
	private boolean signingIn;

	/**
	 * Holds a sign-in result that arrived after the state was saved. onResumeFragments delivers
	 * it.
	 */
	private Integer pendingSignInResult;

	private void showPage(final Fragment page, final boolean addToBackStack) {
		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.Login_container, page);
		if (addToBackStack) {
			ft.addToBackStack(null);
		}
		ft.commit();
	}

	private Fragment getCurrentPage() {
		return getSupportFragmentManager().findFragmentById(R.id.Login_container);
	}

	/**
	 * Walks child fragment managers recursively, but only resumed BaseLoginFragment pages are
	 * told.
	 */
	private void notifyPages(final FragmentManager fm) {
		for (final Fragment fragment : fm.getFragments()) {
			if (fragment instanceof BaseLoginFragment && fragment.isResumed()) {
				((BaseLoginFragment) fragment).onLoginDataChanged();
			}
			notifyPages(fragment.getChildFragmentManager());
		}
	}

	private void loadLoginConfig() {
		final VoxoxApp app = VoxoxApp.getInstance();
		app.getExecutor().execute(() -> {
			if (new UserAccountRestfulApi().loadLoginConfig()) {
				// The form is rebuilt on the main thread, and only when the config loaded.
				app.getMainHandler().post(() -> loginData.setLoginForm(new LoginForm()));
			}
		});
	}

	private void signIn(final String user, final String secret, final boolean withCode) {
		signingIn = true;
		// The splash page goes on the back stack so that a failed sign-in pops back to the page
		// that submitted.
		showPage(new SplashScreenFragment(), true);
		final VoxoxApp app = VoxoxApp.getInstance();
		app.getExecutor().execute(() -> {
			final UserAccountRestfulApi api = new UserAccountRestfulApi();
			// Runs off the main thread. 0 means signed in, 2 means the server could not be
			// reached, and any other value is a sign-in error.
			final int result = withCode ? api.loginWithCode(user, secret, true) : api.login(user, secret, true);
			app.getMainHandler().post(() -> onSignInFinished(result));
		});
	}

	private void onSignInFinished(final int result) {
		// A fragment transaction after the state is saved would throw, so the result waits for
		// onResumeFragments. A finishing activity does not wait.
		if (!isFinishing() && getSupportFragmentManager().isStateSaved()) {
			pendingSignInResult = result;
			return;
		}
		signingIn = false;
		// Every result is tracked, even when the activity is finishing.
		MixpanelTracker.getInstance().trackLogin(0 == result, new LoginForm().getLoginMethod());
		if (isFinishing()) {
			return;
		}
		if (0 == result) {
			final Intent init = new Intent(this, UserAccountIntentService.class);
			init.setAction("services.UserAccountIntentService.ACTION_INIT");
			ServiceStarter.startService(this, init);
			startActivity(new Intent(this, VoxoxTabsActivity.class));
			finish();
		} else {
			// Pops the splash page to return to the page that submitted.
			getSupportFragmentManager().popBackStack();
			loginData.reportError(2 == result ? R.string.error_connecting_to_server
					: LoginForm.getSignInErrorResId(loginData.getLoginMethod()));
		}
	}

	private void requestCode(final String mobileNumber, final boolean showCodePage) {
		final VoxoxApp app = VoxoxApp.getInstance();
		app.getExecutor().execute(() -> {
			final boolean sent = new UserAccountRestfulApi().sendLoginCode(mobileNumber);
			app.getMainHandler().post(() -> onCodeRequested(sent, showCodePage));
		});
	}

	private void onCodeRequested(final boolean sent, final boolean showCodePage) {
		if (!sent) {
			loginData.reportError(R.string.error_mobile_sign_in);
		} else if (showCodePage && !isFinishing() && !getSupportFragmentManager().isStateSaved()) {
			showPage(new VerifyCodeFragment(), true);
		}
	}

	private void openPage(final String url) {
		// An empty url is ignored. A missing browser shows a toast instead of crashing.
		if (!TextUtils.isEmpty(url)) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (final ActivityNotFoundException e) {
				DialogUtils.showLongToast(R.string.error_no_browser);
			}
		}
	}

	/**
	 * Shows the title and the action bar that suit the given page.
	 */
	void refreshTitle(final BaseLoginFragment page) {
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) {
			return;
		}
		if (page instanceof LoginCredentialsFragment || page instanceof VerifyCodeFragment) {
			actionBar.setTitle(page instanceof VerifyCodeFragment ? R.string.title_verify_code : R.string.label_sign_in);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.show();
		} else {
			actionBar.hide();
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		loginData = new LoginFormState();
		loginData.setListener(this);
		if (savedInstanceState == null) {
			// Only on a fresh start. After recreation the fragment manager restores the current
			// page.
			if (SessionManager.INSTANCE.isFlag1005Enabled(this)) {
				showPage(new WelcomeTourFragment(), false);
			} else {
				showPage(new PreLoginPromptFragment(), false);
			}
		}
		// The login config is reloaded on every create, recreation included.
		loadLoginConfig();
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		if (pendingSignInResult != null) {
			final int result = pendingSignInResult;
			pendingSignInResult = null;
			onSignInFinished(result);
		}
	}

	@Override
	public void onBackPressed() {
		// Back, and Up through onSupportNavigateUp, do nothing while signing in.
		if (!signingIn) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	@Override
	public void onFormChanged() {
		notifyPages(getSupportFragmentManager());
	}

	@Override
	public boolean validatePhone(final String rawInput) {
		loginData.setRawInput(rawInput);
		final int error = loginData.getValidationError(rawInput);
		loginData.reportError(error);
		// An error value of 0 or less means the number is valid.
		return error <= 0;
	}

	@Override
	public void resetLogin() {
		// Pops the whole back stack, back to the first page.
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Override
	public boolean submit(final String rawInput) {
		if (signingIn) {
			return false;
		}
		// On the code page the input is the SMS code. In mobile-code mode the first submit
		// requests a code, and otherwise the input is the password.
		if (getCurrentPage() instanceof VerifyCodeFragment) {
			signIn(loginData.getTrimmedInput(), rawInput, true);
		} else if (loginData.isMobileOtpLogin()) {
			requestCode(loginData.getTrimmedInput(), true);
		} else {
			signIn(loginData.getTrimmedInput(), rawInput, false);
		}
		return true;
	}

	@Override
	public boolean resendCode(final String rawInput) {
		// Here rawInput is the mobile number. A resend does not open the code page again.
		requestCode(rawInput, false);
		return true;
	}

	@Override
	public void chooseEnvironment() {
		final EditText hostField = new EditText(this);
		hostField.setText(ApiUrls.getHost());
		new AlertDialog.Builder(this)
				.setTitle(R.string.label_environment)
				.setView(hostField)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					final String host = hostField.getText().toString().trim();
					// A blank host is ignored. A new host reloads the login config from it.
					if (!host.isEmpty()) {
						ApiUrls.setHost(this, host);
						loadLoginConfig();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	@Override
	public void goToSignup() {
		openPage(loginData.getSignupTarget());
	}

	@Override
	public void startInAppSignup() {
		goToSignup();
	}

	@Override
	public void login() {
		showPage(new LoginCredentialsFragment(), true);
	}

	@Override
	public void sendPasswordReset(final String rawInput) {
		final String portal = SessionManager.INSTANCE.getRoute551(this);
		// With blank input or no portal, a toast with the prompt is shown instead.
		if (TextUtils.isEmpty(rawInput.trim()) || TextUtils.isEmpty(portal)) {
			DialogUtils.showLongToast(loginData.getPromptId());
		} else {
			// Example: ".../signupvx" becomes ".../vxlogin".
			openPage(portal.replace("signupvx", "") + "vxlogin");
		}
	}

	@Override
	public void chooseNumber() {
		goToSignup();
	}

	@Override
	public void onResumeLogo() {
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
	}

	@Override
	public LoginFormState getLoginData() {
		return loginData;
	}
}
