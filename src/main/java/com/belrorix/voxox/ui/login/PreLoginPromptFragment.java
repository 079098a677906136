/*
 * Shows the start screen with the logo, the app version and buttons to log in, choose a number or
 * choose an environment, each click forwarded to the listener. Views and the Roboto typeface are
 * set up in onCreateView; on every resume and on each form state change the buttons and info text
 * are made visible according to the login type and the settings in CountryConfig.
 */
package com.belrorix.voxox.ui.login;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.digi.omni.R;

import app.util2.BuildInfo;
import com.belrorix.voxox.internal.CountryConfig;

/**
 * Prompt shown before login, offering to log in, to choose a number or to choose an environment.
 * The logo and the application version are also displayed on this page.
 */
public class PreLoginPromptFragment extends BaseLoginFragment implements View.OnClickListener {
	private Button environmentButton;


	private Button loginButton;
	private Button chooseNumberButton;
	private TextView infoText;

	private Typeface robotoTypeface;

	private TextView versionText;
	private ImageView logoImage;

	private void onResumeLogo() {
		listener.onResumeLogo();
	}

	private void hideAll() {
	}

	/**
	 * Loads the font from the app's assets; createFromAsset throws if the file is missing.
	 */
	private Typeface loadRobotoTypeface(final Activity a) {
		return Typeface.createFromAsset(a.getAssets(), "Roboto-Regular.ttf");
	}

	/**
	 * Only turns views visible and never hides them, so their starting visibility comes from the
	 * layout.
	 */
	private void updateButtons() {
		final Activity a = getActivity();
		// Skips all view changes while the fragment is not attached to its activity.
		if (a != null && isAdded()) {
			if (getLoginData().isEmailOrMobileLogin()) {
				final CountryConfig cc = CountryConfig.INSTANCE;
				// When Roboto styling applies, only the info font changes here and the
				// choose-number button is left as the layout set it.
				if (cc.styleInfoWithRoboto()) {
					infoText.setTypeface(robotoTypeface);
				} else if (!cc.isNumberChoiceHidden()) {
					chooseNumberButton.setVisibility(View.VISIBLE);
				}

				loginButton.setVisibility(View.VISIBLE);
				// The info text appears only when none of the three hide flags is set.
				if (!cc.isLoginInfoHidden() && !cc.isLoginInfoSuppressed() && !cc.isNumberChoiceHidden()) {
					infoText.setVisibility(View.VISIBLE);
				}

			}
		}
		hideAll();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The logo callback runs before the buttons are updated.
		onResumeLogo();
		updateButtons();
	}

	@Override
	public void onLoginDataChanged() {
		updateButtons();
	}

	@Override
	public void onClick(final View v) {
		// Dispatches on the clicked view's id; ids other than the three buttons are ignored.
		switch (v.getId()) {
			case R.id.preLoginPrompt_action_choose_number:
				listener.chooseNumber();
				break;
			case R.id.preLoginPrompt_action_login:
				listener.login();
				break;
			case R.id.preLoginPrompt_environment_chooser:
				listener.chooseEnvironment();
				break;
			default:
				break;
		}

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final View ret = inflater.inflate(R.layout.activity_pre_login_prompt, container, false);
		// Loaded here so the typeface exists before updateButtons uses it on resume.
		robotoTypeface = loadRobotoTypeface(getActivity());

		logoImage = (ImageView) ret.findViewById(R.id.preLoginPrompt_launch_logo_login);
		infoText = (TextView) ret.findViewById(R.id.preLoginPrompt_info_login);

		loginButton = (Button) ret.findViewById(R.id.preLoginPrompt_action_login);
		chooseNumberButton = (Button) ret.findViewById(R.id.preLoginPrompt_action_choose_number);
		environmentButton = (Button) ret.findViewById(R.id.preLoginPrompt_environment_chooser);




		versionText = (TextView) ret.findViewById(R.id.preLoginPrompt_applicationVersion);

		logoImage.setImageResource(R.drawable.main_logo);
		versionText.setText(BuildInfo.getAppVersion());

		// Hook up click listeners
		loginButton.setOnClickListener(PreLoginPromptFragment.this);
		chooseNumberButton.setOnClickListener(PreLoginPromptFragment.this);
		environmentButton.setOnClickListener(this);

		hideAll();
		requestTitleRefresh();
		return ret;
	}

}
