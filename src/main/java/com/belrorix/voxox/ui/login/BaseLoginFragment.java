package com.belrorix.voxox.ui.login;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.belrorix.voxox.internal.datatypes.LoginFormState;

/**
 * Base of the pages of the sign-in flow. The hosting activity carries out the actions of the pages.
 */
public abstract class BaseLoginFragment extends Fragment {

	protected LoginActions listener;

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		listener = (LoginActions) requireActivity();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	protected LoginFormState getLoginData() {
		return listener.getLoginData();
	}

	/**
	 * Asks the host to update its title and action bar for this page.
	 */
	protected void requestTitleRefresh() {
		final Activity activity = getActivity();
		if (activity instanceof LoginActivity) {
			((LoginActivity) activity).refreshTitle(this);
		}
	}

	/**
	 * Shows the soft keyboard for the focused field of this page.
	 */
	protected void showKeyboard() {
		final View root = getView();
		final View focused = root == null ? null : root.findFocus();
		if (focused != null) {
			final InputMethodManager imm = (InputMethodManager) requireContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Called by the host when the login form data has changed.
	 */
	public void onLoginDataChanged() {
	}
}
