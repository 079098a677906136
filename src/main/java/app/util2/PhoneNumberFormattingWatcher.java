/*
 * Reformats phone text in an editable field as digits are typed, using libphonenumber's
 * as-you-type formatter for a fixed region. After each change it replays every non-separator
 * character through the formatter, replaces the whole text with the result and restores the cursor
 * to the formatter's remembered position. Two flags coordinate the callbacks: isReplacingText
 * suppresses reaction to its own replacement, and ignoreNextChange switches formatting off once an
 * edit touches a separator-class character, until the field is emptied.
 */
package app.util2;

import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class PhoneNumberFormattingWatcher implements TextWatcher {
    private AsYouTypeFormatter formatter;

    private boolean ignoreNextChange;

    private boolean isReplacingText;

    public PhoneNumberFormattingWatcher(String regionCode) {
        this.isReplacingText = false;
        if (regionCode == null) {
            throw new IllegalArgumentException();
        }
        this.formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(regionCode);
    }

    /**
     * Only the digit flagged for position tracking uses the remembering variant, so
     * getRememberedPosition refers to that digit's place in the formatted output.
     */
    private String formatDigit(char digit, boolean rememberPosition) {
        return rememberPosition ? this.formatter.inputDigitAndRememberPosition(digit) : this.formatter.inputDigit(digit);
    }

    /**
     * Returns true at the first character in the count-long range that PhoneNumberUtils does not
     * classify as a non-separator; a count of zero returns false.
     */
    private boolean hasDigitsInRange(CharSequence text, int start, int count) {
        int end = count + start;
        while (start < end) {
            if (!PhoneNumberUtils.isNonSeparator(text.charAt(start))) {
                return true;
            }
            start++;
        }
        return false;
    }

    // Feeds every digit into the formatter, remembering the position of the digit just before the cursor.
    private String formatText(CharSequence text, int cursor) {
        // Each non-separator character is held one step so the remember flag can be decided first;
        // the flag lands on the last one at or before cursorIndex. For "12-3" with cursor 3,
        // cursorIndex is 2, the dash, so "2" is remembered. A cursor of 0 never matches and
        // remembers nothing; text without non-separators returns null.
        int cursorIndex = cursor - 1;
        String result = null;
        this.formatter.clear();
        int length = text.length();
        char pendingDigit = 0;
        boolean rememberPosition = false;
        for (int index = 0; index < length; index++) {
            char charAt = text.charAt(index);
            if (PhoneNumberUtils.isNonSeparator(charAt)) {
                if (pendingDigit != 0) {
                    result = formatDigit(pendingDigit, rememberPosition);
                    rememberPosition = false;
                }
                pendingDigit = charAt;
            }
            if (index == cursorIndex) {
                rememberPosition = true;
            }
        }
        return pendingDigit != 0 ? formatDigit(pendingDigit, rememberPosition) : result;
    }

    private void onUserInput() {
        this.ignoreNextChange = true;
        this.formatter.clear();
    }

    public synchronized void afterTextChanged(Editable editable) {
        boolean keepIgnoring = true;
        // Once set, the flag is only cleared when the text becomes empty, so formatting resumes
        // only after the field is cleared.
        if (this.ignoreNextChange) {
            if (editable.length() == 0) {
                keepIgnoring = false;
            }
            this.ignoreNextChange = keepIgnoring;
        } else if (!this.isReplacingText) {
            int selectionEnd = Selection.getSelectionEnd(editable);
            String formatText = formatText(editable, selectionEnd);
            if (formatText != null) {
                int rememberedPosition = this.formatter.getRememberedPosition();
                // Set before replace because replace fires this watcher's callbacks again; the
                // flag makes them return without reformatting.
                this.isReplacingText = true;
                editable.replace(0, editable.length(), formatText, 0, formatText.length());
                // The cursor is moved only if the editable now holds exactly the formatted string,
                // so the remembered position fits that text.
                if (formatText.equals(editable.toString())) {
                    Selection.setSelection(editable, rememberedPosition);
                }
                this.isReplacingText = false;
            }
        }
    }

    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        if (!(this.isReplacingText || this.ignoreNextChange)) {
            if (count > 0 && hasDigitsInRange(text, start, count)) {
                onUserInput();
            }
        }
    }

    public void onTextChanged(CharSequence text, int start, int before, int count) {
        if (!(this.isReplacingText || this.ignoreNextChange)) {
            if (count > 0 && hasDigitsInRange(text, start, count)) {
                onUserInput();
            }
        }
    }
}
