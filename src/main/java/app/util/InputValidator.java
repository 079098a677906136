/*
 * Trims and Unicode-normalises input and validates e-mail addresses and passwords; each validator
 * tests its conditions in order and reports only the first one that fails.
 */
package app.util;

import android.text.TextUtils;
import android.util.Patterns;

import com.digi.omni.R;

import java.text.Normalizer;

/**
 * Checks of user input. Each check returns the string resource id of the error message, or -1
 * when the input is valid.
 */
public final class InputValidator {

    private static final int PASSWORD_MIN_LENGTH = 6;
    private static final int PASSWORD_MAX_LENGTH = 50;

    private InputValidator() {
    }

    public static String normalizeInput(String input) {
        if (input == null) {
            return "";
        }
        // Trimming happens before NFC, so a padded e followed by a combining accent becomes the
        // single composed character é.
        return Normalizer.normalize(input.trim(), Normalizer.Form.NFC);
    }

    public static int validateEmail(String email) {
        // isEmpty sees the untrimmed text but the pattern sees the trimmed text, so surrounding
        // spaces are accepted while an all-space entry fails the pattern.
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
            return R.string.error_enter_email;
        }
        return -1;
    }

    public static int validatePassword(String password) {
        if (TextUtils.isEmpty(password)) {
            return R.string.error_enter_password;
        }
        // Lengths count UTF-16 chars and both bounds are inclusive: 5 chars is too short, 6 and 50
        // pass, and 51 is too long.
        if (password.length() < PASSWORD_MIN_LENGTH) {
            return R.string.error_invalid_password_too_short;
        }
        if (password.length() > PASSWORD_MAX_LENGTH) {
            return R.string.error_invalid_password_too_long;
        }
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c)) {
                return R.string.error_invalid_password_characters;
            }
        }
        return -1;
    }
}
