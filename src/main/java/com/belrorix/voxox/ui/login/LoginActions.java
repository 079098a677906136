/*
 * Declares the requests a login screen can make: validating, submitting or resending for raw
 * input, password reset, signup, number or environment choice, and reading the shared form state.
 */
package com.belrorix.voxox.ui.login;

import com.belrorix.voxox.internal.datatypes.LoginFormState;

public interface LoginActions {
	boolean validatePhone(final String rawInput);

	void resetLogin();

	boolean submit(final String rawInput);

	boolean resendCode(final String rawInput);

	void chooseEnvironment();

	void goToSignup();

	void startInAppSignup();

	void login();

	void sendPasswordReset(final String rawInput);

	void chooseNumber();

	void onResumeLogo();

	LoginFormState getLoginData();
}
