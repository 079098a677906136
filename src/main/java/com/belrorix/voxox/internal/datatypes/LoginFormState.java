package com.belrorix.voxox.internal.datatypes;

import app.util.InputValidator;
import app.util2.DialogUtils;
import app.util2.ErrorMessages;
import app.util2.MixpanelTracker;
import app.util2.PhoneNumberHelper;
import com.digi.omni.R;

/**
 * Wraps a LoginForm together with the text the user typed, and tells one optional listener when
 * the input or the form changes.
 */
public class LoginFormState
{
    /**
     * Used for responding to login form state changes.
     */
    public interface LoginFormListener
    {
        /**
         * Called when the form instance has been changed.
         */
        void onFormChanged();
    }

    private String displayName;
    private String formattedInput;

    private LoginFormListener listener;
    private LoginForm loginForm;
    private String rawInput;
    private String trimmedInput;
    private String lastValidatedInput;

    public LoginFormState()
    {
        // new LoginForm() loads its settings from SessionManager straight away.
        this.loginForm = new LoginForm();
    }

    private void notifyListener()
    {
        // The listener is optional; without one, changes are simply not reported.
        if (listener != null)
        {
            listener.onFormChanged();
        }
    }

    /**
     * Gets the original input entered by the user. This has not been formatted.
     *
     * @return Currently entered input.
     */
    public String getRawInput()
    {
        return rawInput;
    }

    /**
     * Gets the formatted user input.
     *
     * @return The formatted user input.
     */
    public String getFormattedInput()
    {
        return formattedInput;
    }

    public int getPromptId()
    {
        return loginForm.getForgotPasswordPromptId();
    }

    /**
     * Gets the login method represented by the login type of the login form.
     *
     * @return A enumerated value representing the login method of
     *         {@link LoginForm.LoginMethod#Unspecified}, {@link LoginForm.LoginMethod#Email}
     *         or {@link LoginForm.LoginMethod#MobileOtp}.
     */
    public LoginForm.LoginMethod getLoginMethod()
    {
        return loginForm.getLoginMethodType();
    }

    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Gets the last input that was validated via the last call to
     * {@link #validateInput(String)}. If a validation has not occurred, this returns
     * {@code null}.
     *
     * @return
     *     The last input string that was validated via {@link #validateInput(String)}; otherwise,
     *     {@code null}.
     */
    public String getLastValidatedInput()
    {
        return lastValidatedInput;
    }

    /**
     * Returns the signup target of the login form.
     *
     * @return Target of signup.
     */
    public String getSignupTarget()
    {
        return loginForm.getSignupTarget();
    }

    public String getTrimmedInput()
    {
        return this.trimmedInput;
    }

    /**
     * Shows and tracks a sign-in error for a valid string resource.
     *
     * @param reId A valid Resource identifier for a string. Must be
     *             greater than 0 to be valid.
     */
    public void reportError(int reId)
    {
        // Ids of 0 or below are ignored, which covers the -1 and 0 that the validators return for
        // valid input.
        if (reId > 0)
        {
            DialogUtils.showLongToast(reId);

            MixpanelTracker.getInstance()
                           .trackError("signin", ErrorMessages.getErrorMessage(reId));
        }
    }

    /**
     * Checks whether the user is using email or mobile for login purposes.
     *
     * @return {@code true} if the user is using email or mobile login; {@code false} otherwise.
     */
    public boolean isEmailOrMobileLogin()
    {
        return loginForm.isEmailOrMobileLogin();
    }

    /**
     * A convenience method wrapping {@link com.belrorix.voxox.internal.datatypes.LoginForm#isInAppSignup()}.
     *
     * @return {@code true} if the form state indicates such; {@code false} otherwise.
     */
    public boolean isInAppSignup()
    {
        return loginForm.isInAppSignup();
    }

    /**
     * A convenience method wrapping {@link com.belrorix.voxox.internal.datatypes.LoginForm#isWebSignup()}.
     *
     * @return {@code true} if the form state indicates such; {@code false} otherwise.
     */
    public boolean isWebSignup()
    {
        return loginForm.isWebSignup();
    }

    /**
     * Convenience method for checking mobile login.
     *
     * @return {@code true} if the user is using mobile OTP login; {@code false} otherwise.
     */
    public boolean isMobileOtpLogin()
    {
        return loginForm.isMobileOtpLogin();
    }

    public void setRawInput(String input)
    {
        rawInput = input;
        // Raw and formatted input are both updated before the listener fires, so it sees a
        // matching pair.
        formattedInput = PhoneNumberHelper.formatForCountry(input);
        notifyListener();
    }

    public void setLoginForm(LoginForm loginForm)
    {
        this.loginForm = loginForm;
        notifyListener();
    }

    public void setListener(LoginFormListener listener)
    {
        this.listener = listener;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public void setTrimmedInput(String input)
    {
        // Trims via LoginForm.trimInput, so a null input throws before the listener is notified.
        trimmedInput = LoginForm.trimInput(input);
        notifyListener();
    }

    /**
     * Delegates to {@link LoginForm#hasEmptyInput()} of the login form.
     */
    public boolean hasEmptyInput()
    {
        return loginForm.hasEmptyInput();
    }

    /**
     * Validates the input of the form and returns a resource id representing the error state.
     *
     * @param input
     *     Text to be validated by the form/mode.
     * @return
     *     Resource identifier representing the current validation state from
     *     {@link app.util.InputValidator}.
     */
    public int validateInput(String input)
    {
        InputValidator.normalizeInput(input);
        // Stored before validation, so it reflects this call whether or not the password passes.
        this.lastValidatedInput = input;
        return InputValidator.validatePassword(input);
    }

    /**
     * Returns 0 for a valid phone number but -1 for a valid username. Both mean no error only when
     * callers test for a positive id, as reportError does.
     */
    public int getValidationError(String input)
    {
        int error = 0;

        // The phone check uses the default country, not the country code stored in the form.
        if (loginForm.isMobileOtpLogin())
        {
            if (!PhoneNumberHelper.isValidForDefaultCountry(input))
            {
                error = R.string.error_invalid_phone_number;
            }
        }
        else
        {
            error = loginForm.validateUsername(input);
        }

        return error;
    }
}
