package com.belrorix.voxox.internal.datatypes;

import android.content.Context;
import android.text.TextUtils;

import app.util.InputValidator;
import app.util2.MixpanelTracker;
import com.digi.omni.R;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;

/**
 * Login and signup settings mirrored from SessionManager. The login type string selects email,
 * mobile OTP or neither, and that choice drives validation, error messages and prompts.
 */
public class LoginForm
{
    /**
     * Enumerated values representing the form login types.
     */
    public enum LoginMethod
    {
        /**
         * Used when the login method is neither email nor mobile number.
         */
        Unspecified,
        /**
         * Used for email-based login.
         */
        Email,
        /**
         * Used for mobile number-based (with OTP/one-time password) login.
         */
        MobileOtp
    }

    private String countryCode;
    private String email;
    private String loginType;
    private String mobileNumber;
    private String phoneNumber;
    private String signupSource;
    private String signupTarget;
    private String username;

    public LoginForm()
    {
        this(true);
    }

    /**
     * With autoLoad false every field stays null, so isEmailLogin and isMobileOtpLogin both return
     * false until setLoginType is called.
     */
    public LoginForm(boolean autoLoad)
    {
        if (autoLoad)
        {
            loadSettings();
        }
    }

    private void clearSignInState(SessionManager.SyncState syncState)
    {
        // Noop
    }

    private Context getContext()
    {
        return VoxoxApp.getInstance();
    }

    /**
     * Gets a sign-in error string resource identifier for the specified login method, i.e.,
     * <p>An "incorrect email" string resource identifier for {@link LoginForm.LoginMethod#Email},</p>
     * <p>An "incorrect verification" string resource identifier for {@link LoginForm.LoginMethod#MobileOtp}, or</p>
     * <p>An "incorrect username" string resource identifier for any other method.</p>
     * @param loginMethod Method type to be used to retrieve the appropriate resource identifier.
     * @return The identifier for the string resource.
     */
    public static int getSignInErrorResId(LoginMethod loginMethod)
    {
        int rtnVal;

        // A null loginMethod makes this switch throw NullPointerException. Unspecified falls to
        // the username message.
        switch (loginMethod)
        {
            case Email:
            {
                rtnVal = R.string.error_email_sign_in;
                break;
            }
            case MobileOtp:
            {
                rtnVal = R.string.error_mobile_otp_sign_in_code_verification;
                break;
            }
            default:
            {
                rtnVal = R.string.error_username_sign_in;
                break;
            }
        }

        return rtnVal;
    }

    /**
     * Only email login gets the email prompt; mobile OTP and unspecified both get the username
     * one.
     */
    private int getEnterIdentifierErrorResId()
    {
        int rtnVal;

        if (isEmailLogin())
        {
            rtnVal = R.string.error_enter_email;
        }
        else
        {
            rtnVal = R.string.error_enter_username;
        }

        return rtnVal;
    }

    /**
     * Shared with LoginFormState. A null input throws NullPointerException.
     */
    static String trimInput(String input)
    {
        return input.trim();
    }

    /**
     * Each field is read from the SessionManager key that a save method writes it back to, e.g.
     * signupSource from the subscriber id and signupTarget from the web token.
     */
    private void loadSettings()
    {
        final SessionManager sm = SessionManager.INSTANCE;

        setSignupSource(sm.getSubscriberId(getContext()));
        setSignupTarget(sm.getWebToken(getContext()));
        setLoginType(sm.getRoute521(getContext()));
        setUsername(sm.getRoute522(getContext()));
        setCountryCode(sm.getRoute523(getContext()));
        setPhoneNumber(sm.getRoute524(getContext()));
        setEmail(sm.getRoute550(getContext()));
        setMobileNumber(sm.getRoute551(getContext()));
        clearSignInState(sm.getSyncState(getContext()));
    }

    // Saves sign-in-specific settings.
    private void saveSignInSettings()
    {
        final SessionManager sm = SessionManager.INSTANCE;

        // Save sign-in-specific email
        sm.setSecondaryRoute(getContext(), email);

        // Save sign-in-specific mobile number
        sm.setRoute551(getContext(), mobileNumber);
    }

    // Saves contact settings which may have been changed via the
    // authentication-related forms.
    private void saveContactSettings()
    {
        final SessionManager sm = SessionManager.INSTANCE;

        sm.setRoute521(getContext(), loginType);
        sm.setRoute522(getContext(), username);
        sm.setRoute523(getContext(), countryCode);
        sm.setRoute524(getContext(), phoneNumber);
    }

    private void saveLoginTarget()
    {
        final SessionManager sm = SessionManager.INSTANCE;

        sm.setSubscriberId(getContext(), getSignupSource());
        sm.setWebToken(getContext(), getSignupTarget());
    }

    public void setMobileNumber(String mobileNumber)
    {
        this.mobileNumber = mobileNumber;
    }

    public void setSignupSource(String signupSource)
    {
        this.signupSource = signupSource;
    }

    public void setSignupTarget(String signupTarget)
    {
        this.signupTarget = signupTarget;
    }

    /**
     * Marks the sign-in sync state as done.
     */
    public void markSignupDone()
    {
        SessionManager.INSTANCE.setSyncState(getContext(), SessionManager.SyncState.DONE);
    }

    /**
     * True only when username is empty and the login type is email or mobile OTP. For any other
     * type an empty username is not reported here.
     */
    boolean hasEmptyInput()
    {
        boolean rtnVal = false;

        if (TextUtils.isEmpty(username))
        {
            rtnVal = isEmailOrMobileLogin();
        }

        return rtnVal;
    }

    /**
     * Gets the login method represented by the login type ({@link #isEmailLogin()} or
     * {@link #isMobileOtpLogin()}).
     * @return An enumerated value of {@link app.util2.MixpanelTracker.LoginType}.
     */
    public MixpanelTracker.LoginType getLoginMethod()
    {
        // Email is checked before mobile OTP; the two type strings differ, so at most one applies.
        MixpanelTracker.LoginType type;

        if (isEmailLogin())
        {
            type = MixpanelTracker.LoginType.EMAIL;
        }
        else if (isMobileOtpLogin())
        {
            type = MixpanelTracker.LoginType.MOBILE_NUMBER;
        }
        else
        {
            type = MixpanelTracker.LoginType.UNDEFINED;
        }

        return type;
    }

    public int getForgotPasswordPromptId()
    {
        // Mobile OTP login falls to the username prompt.
        return isEmailLogin()
                ? R.string.prompt_forgot_password_email
                : R.string.prompt_forgot_password_username;
    }

    /**
     * Gets the login method type that the user's account presently uses.
     *
     * @return
     *     A enumerated value of {@link LoginForm.LoginMethod#Unspecified},
     *     {@link LoginForm.LoginMethod#Email}, or {@link LoginForm.LoginMethod#MobileOtp}.
     */
    LoginMethod getLoginMethodType()
    {
        LoginMethod type;

        if (isEmailLogin())
        {
            type = LoginMethod.Email;
        }
        else if (isMobileOtpLogin())
        {
            type = LoginMethod.MobileOtp;
        }
        else
        {
            type = LoginMethod.Unspecified;
        }

        return type;
    }

    /**
     * Gets the signup source, which is saved via
     * {@link SessionManager#setSubscriberId(android.content.Context, String)}.
     */
    public String getSignupSource()
    {
        return signupSource;
    }

    public String getSignupTarget()
    {
        return signupTarget;
    }

    public boolean isEmailOrMobileLogin()
    {
        return isEmailLogin() || isMobileOtpLogin();
    }

    /**
     * Checks if the signup source represents that the user is signing up via the app.
     *
     * @return {@code true} if they are signing up via the app; {@code false} otherwise.
     */
    public boolean isInAppSignup()
    {
        return "inAppSignup".equals(signupSource);
    }

    /**
     * Checks if the signup source represents that the user is signing up via the web.
     *
     * @return
     *     {@code true} if they are signing up via the web;
     *     {@code false} otherwise.
     */
    public boolean isWebSignup()
    {
        return "webSignup".equals(signupSource);
    }

    /**
     * Checks if the specified username is valid.
     *
     * @param username
     *     Username entered by the user; it is trimmed before being checked.
     * @return
     *     The resource identifier for the string describing the error; {@code -1} if
     *     the username is valid.
     */
    public int validateUsername(String username)
    {
        // Trimming first means lengths count without surrounding spaces: " ab " becomes "ab"
        // (length 2) and passes. A null username throws here.
        username = trimInput(username);

        // -1 means valid; any other value is a string resource id.
        int errorId = -1;

        if (TextUtils.isEmpty(username))
        {
            errorId = getEnterIdentifierErrorResId();
        }
        else if (username.length() < 2)
        {
            errorId = R.string.error_invalid_user_name_too_short;
        }
        else if (username.length() > 50)
        {
            errorId = R.string.error_invalid_user_name_too_long;
        }

        // The email format check runs only once the length checks pass. Its result is returned as
        // is, so it has to follow the same rule that -1 means valid.
        if (errorId == -1 && (isEmailLogin()))
        {
            errorId = InputValidator.validateEmail(username);
        }

        return errorId;
    }

    /**
     * Checks if the user is currently using a login method based on email.
     *
     * @return {@code true} if they are using email-based login; {@code false} otherwise.
     */
    public boolean isEmailLogin()
    {
        // Exact, case-sensitive match; a null loginType yields false.
        return "nativeLogin-email".equals(loginType);
    }

    /**
     * Checks if the user is currently using a login method based on mobile number (OTP).
     *
     * @return {@code true} if they are using mobile number-based login; {@code false} otherwise.
     */
    public boolean isMobileOtpLogin()
    {
        return "nativeLogin-mobile-otp".equals(loginType);
    }

    /**
     * Saves all login settings and marks sign up done.
     */
    public void saveAll()
    {
        // Settings are written first, and markSignupDone runs last, so the sync state reaches DONE
        // only after every value is stored.
        saveLoginTarget();

        // Sets the permanent username and login type.
        saveContactSettings();

        saveSignInSettings();

        markSignupDone();
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    /**
     * Sets the current login type to store and use for subsequent authentication forms.
     * @param loginType New type to use.
     */
    public void setLoginType(String loginType)
    {
        this.loginType = loginType;
    }

    public void setCountryCode(String countryCode)
    {
        this.countryCode = countryCode;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }
}
