/*
 * Keeps the editable in-memory list of find-me numbers along with a feature flag, a mode value and
 * a default-enable flag, all loaded from SessionManager and DatabaseManager when the object is
 * created. Screens validate input with validateNumber or validateLabel, which clear errorMessage
 * and then set it on failure. Next they call addNumber, updateNumber, moveNumber, toggleEnabled or
 * removeNumber. backup stores a snapshot in a second manager and restore copies it back, so edits
 * can be undone.
 */
package com.belrorix.voxox.internal.datatypes;

import android.content.Context;
import android.text.TextUtils;

import com.digi.omni.R;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.database.DatabaseManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util2.MixpanelTracker;
import app.util2.PhoneNumberHelper;

/**
 * Editable list of find-me numbers with validation, backup and restore.
 */
public class FindMeNumberManager {

    private String errorMessage;
    private FindMeNumberManager backup;
    private int mode;
    private boolean enabledByDefault;
    private boolean featureEnabled;
    private List<FindMeNumber> numbers;
    private Context context;

    public FindMeNumberManager() {
        context = VoxoxApp.getInstance();
        load();
    }

    /**
     * Adds only while no error is pending, so a failed validation just before addNumber keeps the
     * number out of the list.
     */
    private void addIfValid(final FindMeNumber number) {
        if ( !hasError() ) {
            numbers.add(number);
        }
    }

    public void setFeatureEnabled(final boolean value) {
        featureEnabled = value;
    }

    public void useModeSix() {
        mode = 6;
    }
    public void useModeTwo() {
        mode = 2;
    }

    private void clearError() {
        errorMessage = null;
    }

    /**
     * Maps a numeric error code to a localized message that includes the application name; any
     * code other than the one listed yields the fixed text Unknown error.
     */
    public static String getErrorForCode(final int errorValue) {
        final Context context = VoxoxApp.getInstance().getApplicationContext();
        final String APPLICATION_NAME = context.getString(R.string.application_name);
        switch (errorValue) {
            case -32049: // number associated with another cloud phone account:
                return context.getString(R.string.error_number_associated_with_another_cloud_phone_account, APPLICATION_NAME);
        }
        return "Unknown error";
    }

    /**
     * An empty string counts the same as null, so only a non-empty message blocks addIfValid.
     */
    private boolean hasError() {
        return !TextUtils.isEmpty(errorMessage);
    }

    private boolean isValidIndex(final int index) {
        return ((index >= 0) && (index < numbers.size()));
    }

    /**
     * Formats the input for display first and then trims it, the same steps validateNumber uses,
     * so the stored number matches the one that was validated.
     */
    private String normalizeNumber(final String number) {
        return PhoneNumberHelper.trimToFifteenDigits(PhoneNumberHelper.formatForDisplay(number));
    }
    // values are kept in sync with order of list
    private void reindex() {
        // Sets each entry's priority to its position; for example, after C is moved to the front,
        // the entries C, A, B get priorities 0, 1, 2, which indexOfId relies on.
        for (int index = 0; index < numbers.size(); index++) {
            numbers.set(index, getNumber(index).withPriority(index));
        }
    }
    /*
     *  returns whether or not the state of the toggle switch changed
     */
    public boolean toggleEnabled(final int index, final boolean enabled) {
        // The index is not checked, so an out-of-range index throws IndexOutOfBoundsException from
        // List.get; the entry is replaced even when the flag does not change.
        final FindMeNumber number = numbers.get(index);
        final boolean changed = (number.isEnabled() != enabled);
        numbers.set(index, number.withEnabled(enabled));
        return changed;
    }

    public void reportMode() {
        MixpanelTracker.getInstance().trackReachMe(mode, numbers.size());
    }

    public void updateNumber(final int index, final String number, final String label) {
        // An invalid index is ignored; for a valid one, the entry keeps its priority, timeout and
        // enabled flag and gets the normalized number and the new label.
        if ( isValidIndex(index) ) {
            final FindMeNumber prototype = getNumber(index);
            numbers.set(index, prototype.withOffnetNumber(normalizeNumber(number)).withLabel(label));
        }
    }

    public boolean moveNumber(final int from, final int to) {
        boolean processed = false;
        // Both indexes are checked against the size before removal; with A, B, C, moving 0 to 2
        // removes A and then inserts it at 2, the new size, giving B, C, A. Equal indexes return
        // true without changing the list.
        if ( isValidIndex(from) && isValidIndex(to) ) {
            processed = true;
            if ( from != to ) {
                final FindMeNumber mover = getNumber(from);
                removeNumber(from);
                numbers.add(to, mover);
                reindex();
            }
        }
        return processed;
    }

    public void addNumber(final String number, final String label) {
        final String validNumber = normalizeNumber(number);
        FindMeNumber.FindMeNumberBuilder numberBuilder = new FindMeNumber.FindMeNumberBuilder();
        numberBuilder.setOffnetNumber(validNumber);
        numberBuilder.setEnabled(true);
        numberBuilder.setLabel(label);
        // A new entry gets priority 100 and timeout 15 and keeps that priority until a move
        // reindexes the list.
        numberBuilder.setPriority(getDefaultPriority());
        numberBuilder.setTimeout(getDefaultTimeout());
        addIfValid(numberBuilder.build());
    }

    public void doNothing() {

    }
    public String getErrorMessage() {
        return errorMessage;
    }

    public FindMeNumber getNumber(final int index) {
        return numbers.get(index);
    }

    public List<FindMeNumber> getNumbers() {
        return numbers;
    }


    // interpreting id as priority
    public int indexOfId(final int id) {
        // Returns the position of the first entry whose priority equals id, or -1 when no entry
        // matches.
        int result = -1;
        int index = 0;
        final Iterator<FindMeNumber> iterator = numbers.iterator();
        while (iterator.hasNext()) {
            FindMeNumber number = iterator.next();
            if ( number.getPriority() == id ) {
                result = index;
                break;
            }
            index++;
        }
        return result;
    }

      public static int getModeCount() {
        return 6;
    }

    public int getMode() {
        return mode;
    }

    public boolean hasNumbers() {
        return !getNumbers().isEmpty();
    }

    public boolean isFeatureEnabled() {
        return featureEnabled;
    }
    public boolean validateLabel(final String label) {
        boolean result;
        clearError();

        if ( result = TextUtils.isEmpty(label) ) {
            errorMessage = VoxoxApp.getInstance().getString(R.string.error_missing_phone_label);
        }
        return !result;
    }

    public boolean validateNumber(final String number) {
        final Context context = VoxoxApp.getInstance().getApplicationContext();
        final String normalizedNumber = PhoneNumberHelper.trimToFifteenDigits(PhoneNumberHelper.formatForDisplay(number));
        clearError();
        final String APPLICATION_NAME = context.getString(R.string.application_name);
        // The length check runs first; only a number that is long enough is then compared,
        // ignoring case, with the session device id.
        if ( PhoneNumberHelper.hasMinimumLength(normalizedNumber) ) {
          if ( normalizedNumber.equalsIgnoreCase(SessionManager.INSTANCE.getDeviceId(context)) ) {
                errorMessage = context.getString(R.string.error_number_is_your_cloud_phone_number, APPLICATION_NAME);
                return false; // early out
            }
        } else {
            errorMessage = context.getString(R.string.error_number_length_short);
            return false;
        }

        return true;
    }

    public boolean isModeTwo() {
        return mode == 2;
    }

    public void load() {
        final SessionManager session = SessionManager.INSTANCE;
        featureEnabled = session.isCallerIdAllowed(context);
        mode = session.getPlanLevel(context);
        enabledByDefault = session.isFlag410Enabled(context);
        numbers = DatabaseManager.INSTANCE.readFindMeNumbers();
    }

    public void removeNumber(final int index) {
        if ( isValidIndex(index) ) {
            numbers.remove(index);
        }
    }

    public void restore() {
        if ( backup != null ) {
            // Copies the saved list instead of sharing it, so edits after restore leave the backup
            // intact and restore can run again.
            numbers = new ArrayList<>(backup.numbers);
            featureEnabled = backup.featureEnabled;
            mode = backup.mode;
            enabledByDefault = backup.enabledByDefault;
            errorMessage = backup.errorMessage;
        }
    }
    public void backup() {

        // The constructor also runs load, which reads the session and the database; the copies
        // below then overwrite those values.
        backup = new FindMeNumberManager();
        backup.numbers = new ArrayList<>(numbers);
        backup.featureEnabled = featureEnabled;
        backup.mode = mode;
        backup.enabledByDefault = enabledByDefault;
        backup.errorMessage = errorMessage;
    }

    private static int getDefaultPriority() {
        return 100;
    }

    private static int getDefaultTimeout() {
        return 15;
    }
}
