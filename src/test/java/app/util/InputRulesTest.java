package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.util2.PhoneNumberHelper;

import com.digi.omni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {

    @Test
    public void passwordAndEmailRulesGiveTheAppsErrorMessages() {
        assertEquals(-1, InputValidator.validatePassword("secret1"));
        assertEquals(R.string.error_enter_password, InputValidator.validatePassword(""));
        assertEquals(R.string.error_invalid_password_too_short, InputValidator.validatePassword("abc"));
        assertEquals(R.string.error_invalid_password_too_long, InputValidator.validatePassword("x".repeat(51)));
        assertEquals(R.string.error_invalid_password_characters, InputValidator.validatePassword("with space"));

        assertEquals(-1, InputValidator.validateEmail("user@example.com"));
        assertEquals(R.string.error_enter_email, InputValidator.validateEmail("user@"));
    }

    @Test
    public void phoneNumbersAreNormalizedAndBadOnesRefused() {
        assertEquals("+13105550100", PhoneNumberHelper.formatToE164("(310) 555-0100", "US"));
        assertEquals("+442079460000", PhoneNumberHelper.formatToE164("+44 20 7946 0000", "US"));
        assertEquals("alice", PhoneNumberHelper.formatToE164("alice", "US"));
        assertEquals("+13105550100", PhoneNumberHelper.toE164("3105550100", "us"));
        assertNull(PhoneNumberHelper.toE164("12", "us"));

        assertTrue(PhoneNumberHelper.isSameNumber("+1 310 555 0100", "(310) 555-0100"));
        assertFalse(PhoneNumberHelper.isValidInCountry("555", "US"));
        assertEquals("GB", PhoneNumberHelper.getCountryIsoCode("+44 20 7946 0000"));
    }
}
