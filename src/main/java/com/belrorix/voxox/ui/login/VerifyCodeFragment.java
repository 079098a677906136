/*
 * Collects a verification code through four single-character fields and submits it through the
 * listener once all four are filled. One shared text watcher moves focus to the first empty field
 * after each edit, and when none is empty it joins the digits, clears the fields and submits the
 * result. Delete listeners on fields two to four clear the previous field when delete is pressed
 * on an empty one, and the resend button resends to the number stored in the shared form state,
 * which is also the number displayed.
 */
package com.belrorix.voxox.ui.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.digi.omni.R;
import com.belrorix.voxox.ui.views.VerifyCodeEditText;
import com.belrorix.voxox.ui.views.VerifyCodeLayout;

import app.util2.PhoneNumberHelper;

/**
 * Asks for the four digit verification code sent to the mobile number.
 */
public class VerifyCodeFragment extends BaseLoginFragment {

	private VerifyCodeEditText pinDigit1;
	private VerifyCodeEditText pinDigit2;
	private VerifyCodeEditText pinDigit3;
	private VerifyCodeEditText pinDigit4;
	private Button sendSmsButton;

	/**
	 * Enables every field and gives focus to the first so typing starts at the first digit.
	 */
	private void enablePinFields() {
		pinDigit1.setEnabled(true);
		pinDigit2.setEnabled(true);
		pinDigit3.setEnabled(true);
		pinDigit4.setEnabled(true);
		pinDigit1.requestFocus();
	}

	/**
	 * Each setText call re-runs the shared watcher, which ends with focus on the first, now empty,
	 * field without submitting.
	 */
	private void clearPinFields() {
		pinDigit1.setText(null);
		pinDigit2.setText(null);
		pinDigit3.setText(null);
		pinDigit4.setText(null);
		pinDigit1.requestFocus();
	}

	/**
	 * Shared by all four fields, so it checks them all rather than only the one that changed.
	 */
	final TextWatcher pinWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		}

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			if (pinDigit1.getText().toString().isEmpty()) {
				pinDigit1.requestFocus();
			} else if (pinDigit2.getText().toString().isEmpty()) {
				pinDigit2.requestFocus();
			} else if (pinDigit3.getText().toString().isEmpty()) {
				pinDigit3.requestFocus();
			} else if (pinDigit4.getText().toString().isEmpty()) {
				pinDigit4.requestFocus();
			} else {
				// The code must be joined before the fields are cleared, or it would be empty; for
				// example fields holding 1, 2, 3 and 4 give the code 1234.
				final String accessCode = joinPin();
				clearPinFields();
				submitPin(accessCode);
			}
		}

		@Override
		public void afterTextChanged(final Editable s) {
		}
	};

	/**
	 * Concatenates the fields in order with no separator or length check.
	 */
	private String joinPin() {
		return pinDigit1.getText().toString() + pinDigit2.getText().toString() + pinDigit3.getText().toString() +
				pinDigit4.getText().toString();
	}

	private void resendCode() {
		final String mobileNumber = getLoginData().getTrimmedInput();
		// Nothing is sent when no number is stored.
		if (!TextUtils.isEmpty(mobileNumber)) {
			listener.resendCode(mobileNumber);
		}
	}

	private void bindPinListeners() {
		pinDigit1.addTextChangedListener(pinWatcher);
		pinDigit2.addTextChangedListener(pinWatcher);
		pinDigit3.addTextChangedListener(pinWatcher);
		pinDigit4.addTextChangedListener(pinWatcher);

		// No keyboard action is requested, so submission happens only when the watcher sees all
		// fields filled.
		pinDigit1.setImeOptions(EditorInfo.IME_ACTION_NONE);
		pinDigit2.setImeOptions(EditorInfo.IME_ACTION_NONE);
		pinDigit3.setImeOptions(EditorInfo.IME_ACTION_NONE);
		pinDigit4.setImeOptions(EditorInfo.IME_ACTION_NONE);

		// Deleting on an empty second field clears the first; the watcher then focuses the first
		// as the first empty field. The first field gets no delete listener.
		pinDigit2.setDeletePressedListener(new VerifyCodeEditText.DeletePressedListener() {
			@Override
			public void onDeletePressed() {
				if (pinDigit2.getText().toString().isEmpty()) {
					pinDigit1.setText(null);
				}
			}
		});


		pinDigit3.setDeletePressedListener(new VerifyCodeEditText.DeletePressedListener() {
			@Override
			public void onDeletePressed() {
				if (pinDigit3.getText().toString().isEmpty()) {
					pinDigit2.setText(null);
				}
			}
		});
		pinDigit4.setDeletePressedListener(new VerifyCodeEditText.DeletePressedListener() {
			@Override
			public void onDeletePressed() {
				if (pinDigit4.getText().toString().isEmpty()) {
					pinDigit3.setText(null);
				}
			}
		});
		sendSmsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				resendCode();
			}
		});
	}

	private void submitPin(final String accessCode) {
		listener.submit(accessCode);
	}



	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onLoginDataChanged() {
	}

	@Override
	public void onResume() {
		super.onResume();
		showKeyboard();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final View ret = inflater.inflate(R.layout.fragment_verify_code, container, false);
		pinDigit1 = (VerifyCodeEditText) ret.findViewById(R.id.verifyCode_pin_digit_1);
		pinDigit2 = (VerifyCodeEditText) ret.findViewById(R.id.verifyCode_pin_digit_2);
		pinDigit3 = (VerifyCodeEditText) ret.findViewById(R.id.verifyCode_pin_digit_3);
		pinDigit4 = (VerifyCodeEditText) ret.findViewById(R.id.verifyCode_pin_digit_4);
		sendSmsButton = (Button)ret.findViewById(R.id.verifyCode_send_sms_code);
		final TextView mobileNumberView = (TextView)ret.findViewById(R.id.verifyCode_mobile_number);

		// Shows the same stored number that resendCode later uses, formatted for display.
		mobileNumberView.setText(PhoneNumberHelper.formatForDisplay(getLoginData().getTrimmedInput()));
		enablePinFields();
		final VerifyCodeLayout layout = (VerifyCodeLayout)ret.findViewById(R.id.verifyCode_root_layout);
		// Forwards the back key from the keyboard to the activity's own back handling.
		layout.setKeyboardBackPressedListener(new VerifyCodeLayout.KeyboardBackListener()
		{
			@Override
			public void onBackPressed() {
				getActivity().onBackPressed();
			}
		});
		bindPinListeners();
		requestTitleRefresh();
		return ret;
	}

}
