/*
 * Shows a user name and password form, validates both fields against the shared login form state,
 * and hands valid input on to the listener. The Done key and the submit button both go through the
 * same validation, while the forgot-password and signup buttons forward straight to the listener.
 * Fields are refilled from the form state on every resume and whenever that state changes, so the
 * screen shows the stored input rather than keeping its own copy.
 */
package com.belrorix.voxox.ui.login;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.digi.omni.R;
import com.belrorix.voxox.ui.listeners.InputTextWatcher;

import app.util2.AppUtils;

/**
 * Login form asking for the user name and the password.
 */
public class LoginCredentialsFragment extends BaseLoginFragment {

	private EditText userNameField;
	private EditText passwordField;

	/**
	 * Checks the user name first and the password only if the user name passes, so at most one
	 * field is marked and given focus; a code above zero means an error.
	 */
	private boolean validateInput() {
		// Clears marks left from an earlier attempt so a field that is now valid does not stay
		// flagged.
		clearErrors();

		final String userNameString = userNameField.getText().toString();
		final String password = passwordField.getText().toString();

		int code = getLoginData().getValidationError(userNameString);

		if (code > 0) {
			AppUtils.setFieldError(userNameField, true, null);
			userNameField.requestFocus();
		} else {
			code = getLoginData().validateInput(password);
			if (code > 0) {
				AppUtils.setFieldError(passwordField, true, null);
				passwordField.requestFocus();
			}
		}
		// Called on success too, with a code of zero or less.
		getLoginData().reportError(code);
		return code <= 0;
	}



	/**
	 * Passes the user name as typed, without validation or trimming.
	 */
	private void sendPasswordReset() {
		final String userName = userNameField.getText().toString();
		listener.sendPasswordReset(userName);
	}

	private void submitLogin() {
		if (validateInput()) {
			final String userName = userNameField.getText().toString();
			final String password = passwordField.getText().toString();
			// Stores the user name in the form state before submitting, because submit receives
			// only the password.
			getLoginData().setTrimmedInput(userName);
			listener.submit(password);
		}
	}

	private void goToSignup() {
		listener.goToSignup();
	}

	private void clearErrors() {
		AppUtils.setFieldError(userNameField, false, null);
		AppUtils.setFieldError(passwordField, false, null);
	}

	private void setupFields() {
		userNameField.addTextChangedListener(new InputTextWatcher(userNameField));
		userNameField.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// Empty stored values leave the fields as they are, so text already typed is not wiped.
		fillUserName(getLoginData().getTrimmedInput());
		fillPassword(getLoginData().getLastValidatedInput());
		// Focus goes to the first field the user still needs: the user name when it is empty,
		// otherwise the password.
		if (TextUtils.isEmpty(userNameField.getText().toString())) {
			userNameField.requestFocus();
		} else {
			passwordField.requestFocus();
		}
	}

	private void fillPassword(final String password) {
		if (!TextUtils.isEmpty(password)) {
			passwordField.setText(password);
			// Places the cursor after the restored text.
			passwordField.setSelection(password.length());
		}
	}

	private void fillUserName(final String userName) {
		if (!TextUtils.isEmpty(userName)) {
			userNameField.setText(userName);
			userNameField.setSelection(userName.length());
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		setupFields();
		showKeyboard();
	}

	@Override
	public void onLoginDataChanged() {
		// Refills and refocuses the fields from the changed form state.
		setupFields();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final View ret = inflater.inflate(R.layout.fragment_login_credentials, container, false);
		userNameField = (EditText) ret.findViewById(R.id.loginCredentials_user_name);
		passwordField = (EditText)ret.findViewById(R.id.loginCredentials_password);
		passwordField.addTextChangedListener(new InputTextWatcher(passwordField));
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
			{

				// IME_NULL arrives for the Enter key and IME_ACTION_DONE for the keyboard's Done
				// action; both submit and consume the event, and other actions fall through to
				// default handling.
				if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE)
				{
					submitLogin();
					return true;
				}
				return false;
			}
		});
		final Button submitButton = (Button) ret.findViewById(R.id.loginCredentials_submit_button);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				submitLogin();
			}
		});
		final Button forgotPasswordButton = (Button) ret.findViewById(R.id.loginCredentials_forgot_password_button);
		forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				sendPasswordReset();
			}
		});
		final Button goToSignup = (Button) ret.findViewById(R.id.loginCredentials_go_to_signup_button);
		goToSignup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				goToSignup();
			}
		});
		requestTitleRefresh();
		return ret;
	}

}
