/*
 * Converts cursor rows and raw numbers into the app's value objects. It builds forwarding entries,
 * SMS or voicemail/recording messages, and PhoneNumber objects. The cursor-based PhoneNumber
 * builder collects every matching contact name into one string joined by "|||", and
 * cleanDisplayName later turns that separator into a localized "or" for display. Each method that
 * takes a nullable input either returns null or falls back to phoneNumberFromNumber, so the
 * callers decide which behaviour they rely on.
 */
package app.util2;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.digi.omni.R;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.cursors.CommunicationCursor;
import com.belrorix.voxox.internal.cursors.ForwardingRuleCursor;
import com.belrorix.voxox.internal.datatypes.ContactEntry;
import com.belrorix.voxox.internal.datatypes.FindMeNumber;
import com.belrorix.voxox.internal.datatypes.Message2;
import com.belrorix.voxox.internal.datatypes.MessageRecord;
import com.belrorix.voxox.internal.datatypes.PhoneNumber;
import com.belrorix.voxox.internal.datatypes.SmsMessage;

import java.util.ArrayList;

public final class ContactMapper {
    /**
     * Copies the forwarding rule at the cursor's current row into a FindMeNumber; returns null
     * when the cursor is null and does not move the cursor.
     */
    public static FindMeNumber convertThread(ForwardingRuleCursor forwardingRuleCursor) {
        FindMeNumber retVal = null;
        if (null != forwardingRuleCursor) {
            // A null label from the cursor becomes an empty string, so the built object never
            // holds a null label.
            String label = "";
            if (null != forwardingRuleCursor.getLabel()) {
                label = forwardingRuleCursor.getLabel();
            }
            final FindMeNumber.FindMeNumberBuilder builder = new FindMeNumber.FindMeNumberBuilder();
            builder.setEnabled(forwardingRuleCursor.isEnabled());
            builder.setOffnetNumber(forwardingRuleCursor.getOffnetNumber());
            builder.setLabel(label);
            builder.setTimeout(forwardingRuleCursor.getTimeout());
            builder.setPriority(forwardingRuleCursor.getPriority());
            retVal = builder.build();
        }
        return retVal;
    }

    /**
     * Builds a message from the current row, choosing the concrete type by the row's kind; returns
     * null for a null cursor or an unrecognised kind.
     */
    public static Message2 buildMessage(CommunicationCursor communicationCursor) {
        Message2 retVal = null;
        if (null != communicationCursor) {
            final boolean extension = communicationCursor.isExtension();
            // The SMS check comes first, so a row that also answers true to isVoicemailOrRecording
            // is built as an SmsMessage. For SMS the message id goes into the subject, and the
            // extension flag is passed as hasContent.
            if (communicationCursor.isSms()) {
                final SmsMessage.Builder builder = new SmsMessage.Builder();
                builder.setStatus(communicationCursor.getStatus())
                        .setDirection(communicationCursor.getDirection())
                        .setFromAddress(communicationCursor.getFromDid())
                        .setToAddress(communicationCursor.getToDid())
                        .setBody(communicationCursor.getBody())
                        .setReceivedTime(communicationCursor.getTimestamp())
                        .setSendTime(communicationCursor.getServerTimestamp())
                        .setSubject(communicationCursor.getMessageId())
                        .setHasContent(extension);
                retVal = builder.build();
            } else if (communicationCursor.isVoicemailOrRecording()) {
                final MessageRecord.MessageRecordBuilder builder = new MessageRecord.MessageRecordBuilder();
                builder.setStatus(communicationCursor.getStatus())
                        .setDirection(communicationCursor.getDirection())
                        .setCategory(communicationCursor.getEventType())
                        .setFromAddress(communicationCursor.getFromDid())
                        .setToAddress(communicationCursor.getToDid())
                        .setBody(communicationCursor.getBody())
                        .setReceivedTime(communicationCursor.getTimestamp())
                        .setSendTime(communicationCursor.getServerTimestamp())
                        .setSubject(communicationCursor.getMessageId())
                        .setFileName(communicationCursor.getFileLocal())
                        .setCount(communicationCursor.getDuration())
                        .setDialedName(communicationCursor.getDialedName())
                        .setDialedNumber(communicationCursor.getDialedNumber())
                        .setFromName(communicationCursor.getFromName())
                        .setExtension(extension);
                retVal = builder.build();
            } else {
                // Unknown kinds are reported to analytics with the id, type and text, then logged,
                // and null is returned to the caller.
                MixpanelTracker.getInstance().trackInvalidDeviceData("DatabaseManagerHelper", "buildMessage() : message type error",
                        "id = " + communicationCursor.getMessageId() + " type = " + communicationCursor.getEventType() +
                                " body = " + communicationCursor.getText());
                AppLog.warn("DatabaseManagerHelper", "getMessageToSend() : no message found!");
            }
        }
        return retVal;
    }

    /**
     * Builds one PhoneNumber from a contacts lookup cursor that may hold several rows for the same
     * number; returns phoneNumberFromNumber(number, false) when the cursor is null or already past
     * its last row.
     */
    @SuppressWarnings({"TryFinallyCanBeTryWithResources", "WeakerAccess"})
    public static PhoneNumber phoneNumberFromCursor(String number, Cursor cursor) {
        PhoneNumber retVal = null;
        if (null != cursor) {
            // The caller's cursor position is saved here and restored at the end, because the name
            // scan below moves the cursor through every row.
            int savedPosition = cursor.getPosition();
            if (!cursor.isAfterLast()) {
                // These single-value fields come from the row the cursor is on when the method is
                // called, which is not necessarily the first row.
                String lastDisplayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                String lastLabel = cursor.getString(cursor.getColumnIndex("label"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                String normalizedNumber = cursor.getString(cursor.getColumnIndex("normalized_number"));
                // The photo-thumbnail URI column is read here and passed on as the region.
                String region = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
                String displayNumber = "";
                if (null != number) {
                    displayNumber = PhoneNumberHelper.formatForDisplay(number);
                }
                // The phone type code is turned into Android's standard type label, such as Home
                // or Mobile, and stored as the formatted number.
                String formattedNumberName = VoxoxApp.getInstance().getResources()
                        .getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type));

                ArrayList<Integer> contactIds = new ArrayList<>();
                String allNames = "";

                // The scan restarts from the first row so that every matching row contributes,
                // whatever position the cursor was given in.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int contactId = Integer.parseInt(cursor.getString(cursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)));

                    // add to the contact ids
                    try {
                        // Rows whose id was already seen are skipped, and only positive ids are
                        // recorded, so the id list holds distinct positive values.
                        if (!contactIds.contains(contactId)) {
                            String name = cursor.getString(cursor.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                            // add to the name string of all found names
                            if (name != null) {
                                // This is a substring test on the joined string, so a name already
                                // contained in an earlier one is not appended. For example, "Front
                                // Desk" then "Home Office" gives "Front Desk|||Home Office".
                                if (!allNames.contains(name)) {
                                    if (!"".equals(allNames)) {
                                        allNames += "|||";
                                    }
                                    allNames += name;
                                }
                            }
                            // Moving to the next row is done in the finally block, so the loop
                            // advances even when a row's name is null or skipped.
                            if (contactId > 0) {
                                contactIds.add(contactId);
                            }
                        }
                    } catch (NumberFormatException ignored) {
                    } finally {
                        cursor.moveToNext();
                    }
                }

                // A null or non-numeric id from the starting row leaves the Android id at -1
                // rather than failing.
                int idAsInt = -1;
                try {
                    idAsInt = Integer.parseInt(id);
                } catch (NumberFormatException ignored) {
                }

                // With no display name, the raw number is used as the name.
                if (TextUtils.isEmpty(lastDisplayName)) {
                    lastDisplayName = number;
                }
                String numberName = lastDisplayName;
                // When any names were collected, the joined "|||" string takes over from the
                // single display name; it is stored in the normalizedNumber field.
                if (!TextUtils.isEmpty(allNames)) {
                    numberName = allNames;
                }
                String normNumber = normalizedNumber;
                // Without a stored normalized number, the number is reduced to a leading plus and
                // digits instead.
                if (TextUtils.isEmpty(normalizedNumber)) {
                    normNumber = PhoneNumberHelper.stripToPlusAndDigits(number);
                }

                PhoneNumber.PhoneNumberBuilder builder = new PhoneNumber.PhoneNumberBuilder();
                builder.setAndroidId(idAsInt);
                builder.setContacts(contactIds);
                builder.setName(lastDisplayName);
                builder.setNormalizedNumber(numberName);
                builder.setLabel(lastLabel);
                builder.setFormattedNumber(formattedNumberName);
                builder.setRegion(region);
                builder.setNumber(normNumber);
                builder.setDisplayNumber(displayNumber);
                retVal = builder.build();
            }
            // Restored whether or not a PhoneNumber was built, so the caller's position is kept in
            // both branches.
            cursor.moveToPosition(savedPosition);
        }
        if (null == retVal) {
            retVal = phoneNumberFromNumber(number, false);
        }
        return retVal;
    }

    /**
     * Builds a PhoneNumber from the number alone: the stripped form is the number, the display
     * form fills both the display and the normalizedNumber fields, and the raw input becomes the
     * name.
     */
    public static PhoneNumber phoneNumberFromNumber(String number, Boolean extension) {
        PhoneNumber retVal;
        String normNumber = PhoneNumberHelper.stripToPlusAndDigits(number);
        String displayNumber = PhoneNumberHelper.formatForDisplay(number);
        PhoneNumber.PhoneNumberBuilder builder = new PhoneNumber.PhoneNumberBuilder();
        builder.setNumber(normNumber);
        builder.setDisplayNumber(displayNumber);
        builder.setName(number);
        builder.setNormalizedNumber(displayNumber);
        builder.setExtension(extension);
        retVal = builder.build();
        return retVal;
    }

    /**
     * Builds an extension PhoneNumber from a directory contact, using the contact's id as both the
     * number and the display number and "first last" as both the name and the normalizedNumber.
     */
    @SuppressWarnings("unused")
    public static PhoneNumber phoneNumberFromContact(String number, ContactEntry contact) {
        PhoneNumber retVal = null;
        if (null != contact) {
            // A null first or last name is concatenated as the text "null", because plain string
            // concatenation is used.
            String name = contact.getFirstName() + " " + contact.getLastName();
            PhoneNumber.PhoneNumberBuilder builder = new PhoneNumber.PhoneNumberBuilder();
            builder.setNumber(contact.getId());
            builder.setDisplayNumber(contact.getId());
            builder.setName(name);
            builder.setNormalizedNumber(name);
            builder.setExtension(true);
            retVal = builder.build();
        }
        // A null contact falls back to the number, still flagged as an extension.
        if (null == retVal) {
            retVal = phoneNumberFromNumber(number, true);
        }
        return retVal;
    }

    /**
     * This is a simple helper to clean a displayName.
     *
     * @param displayName the input display name.
     * @return The display name if  is not null, empty if is null,
     * but if displayName contains the separator "|||" this will be changed by
     * "or" in text.
     */
    public static String cleanDisplayName(String displayName) {
        // Maps null to an empty string, so callers can display the result without a null check.
        if (null == displayName) {
            displayName = "";
        } else if (displayName.contains("|||")) {
            displayName = displayName.replace("|||", " "
                    + VoxoxApp.getInstance().getString(R.string.simple_or_text) + " ");
        } // end if
        return displayName;
    }
}
