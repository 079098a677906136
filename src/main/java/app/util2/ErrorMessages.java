/*
 * Turns an error string resource id into the text of its matching untranslated resource, so
 * callers get that wording in place of the localised one. A single static method switches on the
 * id and, for each known error, reads the paired untranslated string through the application
 * singleton. An unknown id yields a diagnostic message rather than an exception, so every call
 * returns a non-null string.
 */
package app.util2;

import com.digi.omni.R;
import com.belrorix.voxox.internal.VoxoxApp;

/**
 * Stateless holder; every lookup goes through the static method, and the class keeps no cache
 * between calls.
 */
public class ErrorMessages {

    /**
     * Maps an error string resource to its untranslated counterpart.
     */
    public static String getErrorMessage(int errorMessageToTranslate){

        // Case labels must be compile-time constants, so each R.string field used here has to be a
        // constant, and two labels sharing one id would stop the switch from compiling.
        switch (errorMessageToTranslate){
            // Each branch fetches the running application through VoxoxApp.getInstance() on every
            // call and resolves the paired resource then, for example error_enter_email returns
            // the app's text for untranslated_error_enter_email.
            case R.string.error_enter_username:
                return VoxoxApp.getInstance().getString(R.string.untranslated_error_enter_username);

            case R.string.error_enter_password:
                return VoxoxApp.getInstance().getString(R.string.untranslated_error_enter_password);

            case R.string.error_password_not_matched:
                return VoxoxApp.getInstance().getString(R.string.untranslated_error_password_not_matched);

            case R.string.error_enter_email:
                return VoxoxApp.getInstance().getString(R.string.untranslated_error_enter_email);

            case R.string.error_signup:
                return VoxoxApp.getInstance().getString(R.string.untranslated_error_signup);

            case R.string.error_enter_mobile:
                return VoxoxApp.getInstance().getString(R.string.untranslated_error_enter_mobile);

            case R.string.error_invalid_phone_number:
                return VoxoxApp.getInstance().getString(R.string.untranslated_error_invalid_phone_number);

            case R.string.error_send_sms_code:
                return VoxoxApp.getInstance().getString(R.string.untranslated_error_send_sms_code);

            case R.string.error_send_voice_code:
                return VoxoxApp.getInstance().getString(R.string.untranslated_error_send_voice_code);

            case R.string.error_resend_limit_reached:
                return VoxoxApp.getInstance().getString(R.string.untranslated_error_resend_limit_reached);

            case R.string.error_verification_limit_reached:
                return VoxoxApp.getInstance().getString(R.string.untranslated_error_verification_limit_reached);

            case R.string.error_verification_code_invalid:
                return VoxoxApp.getInstance().getString(R.string.untranslated_error_verification_code_invalid);

            // The length and character checks for user names and passwords each have their own
            // pair, so a new validation error needs a new case here as well as its untranslated
            // resource.
            case R.string.error_invalid_user_name_too_short:
                return VoxoxApp.getInstance().getString(R.string.untranslated_error_invalid_user_name_too_short);

            case R.string.error_invalid_user_name_too_long:
                return VoxoxApp.getInstance().getString(R.string.untranslated_error_invalid_user_name_too_long);

            case R.string.error_invalid_password_too_short:
                return VoxoxApp.getInstance().getString(R.string.untranslated_error_invalid_password_too_short);

            case R.string.error_invalid_password_too_long:
                return VoxoxApp.getInstance().getString(R.string.untranslated_error_invalid_password_too_long);

            case R.string.error_invalid_password_characters:
                return VoxoxApp.getInstance().getString(R.string.untranslated_error_invalid_password_characters);

            case R.string.error_invalid_request:
                return VoxoxApp.getInstance().getString(R.string.untranslated_error_invalid_request);

            case R.string.error_email_sign_in:
                return VoxoxApp.getInstance().getString(R.string.untranslated_error_email_sign_in);

            case R.string.error_mobile_sign_in:
                return VoxoxApp.getInstance().getString(R.string.untranslated_error_mobile_sign_in);

            case R.string.error_username_sign_in:
                return VoxoxApp.getInstance().getString(R.string.untranslated_error_username_sign_in);

            // The untranslated key leaves out the word request that this input key carries, so
            // searching by the input name alone will not find its partner.
            case R.string.error_mobile_otp_request_exceeded_number_of_codes_allowed:
                return VoxoxApp.getInstance().getString(R.string.untranslated_error_mobile_otp_exceeded_number_of_codes_allowed);

            case R.string.error_insufficient_credits_to_purchase:
                return VoxoxApp.getInstance().getString(R.string.untranslated_error_insufficient_credits_to_purchase);

            case R.string.error_mobile_otp_sign_in_code_verification:
                return VoxoxApp.getInstance().getString(R.string.untranslated_error_mobile_otp_sign_in_code_verification);

            case R.string.error_general_purchase_fail:
                return VoxoxApp.getInstance().getString(R.string.untranslated_error_general_purchase_fail);

            // Reached for any id without a case, including valid resources that are not error
            // strings.
            default:
                // The message embeds the raw integer id, so passing 42 returns "String was not
                // found for resource id = 42".
                String error = "String was not found for resource id = " + errorMessageToTranslate;
                return error;
        }


    }
}
