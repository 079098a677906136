/*
 * Launches the system contacts app to insert, edit or insert-or-edit a contact, driven by an
 * immutable options object that a nested builder fills in. launch reads the operation type, builds
 * the matching Intent with the phone, name or contact id it needs, and starts it from the caller
 * activity. When the operation cannot be expressed, for example EDIT without a positive contact
 * id, no intent is built and nothing starts.
 */
package app.util2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

public final class ContactIntents {

    /**
     * Each operation type gets its own action and data. NONE, an unset type, or EDIT with a
     * contact id of zero or less leaves the intent null, so the call does nothing. A null options
     * object fails on the first getter.
     */
    public static void launch(
        Activity callerActivity, ContactIntentOptions options) {

        Intent intent = null;

        if (ContactIntentOptions.OperationType.INSERT == options.getOperationType()) {
            intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);

            // Phone takes priority: with phone "555" and name "Ann", only PHONE is put, and the
            // name is dropped.
            if (!TextUtils.isEmpty(options.getPhone())) {
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, options.getPhone());
            } else if (!TextUtils.isEmpty(options.getName())) {
                intent.putExtra(ContactsContract.Intents.Insert.NAME, options.getName());
            }
        } else if (ContactIntentOptions.OperationType.EDIT == options.getOperationType()) {
            if (options.getContactId() > 0) {
                intent = new Intent(Intent.ACTION_EDIT);
                // A contact id of 42 gives the contacts content URI with "/42" appended; the
                // explicit item type is set together with the data because setData alone would
                // clear any type.
                Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf((options.getContactId())));
                intent.setDataAndType(contactUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            }
        } else if (ContactIntentOptions.OperationType.INSERT_OR_EDIT == options.getOperationType()) {
            intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            // Only a phone number is passed here; name is ignored for this operation.
            if (!TextUtils.isEmpty(options.getPhone())) {
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, options.getPhone());
            }
        }


        if (intent != null) {
            // This extra is added to every intent that is actually launched, whatever the
            // operation.
            intent.putExtra("finishActivityOnSaveCompleted", true);

            // A request code of zero or less means the caller expects no result, so the plain
            // start is used.
            if (options.getRequestCode() > 0) {
                callerActivity.startActivityForResult(intent, options.getRequestCode());
            } else {
                callerActivity.startActivity(intent);
            }
        }

    }


    /**
     * Holds a snapshot of the builder's values at construction; later builder changes do not
     * affect it.
     */
    public static final class ContactIntentOptions {
        private final OperationType operationType;
        private final String phone;
        private final String name;
        private final int contactId;

        /**
         * Passed to startActivityForResult only when positive.
         */
        private final int requestCode;

        public ContactIntentOptions(ContactIntentBuilder builder) {
            this.operationType = builder.operationType;
            this.phone = builder.phone;
            this.name = builder.name;
            this.contactId = builder.contactId;
            this.requestCode = builder.requestCode;
        }

        int getRequestCode() {
            return requestCode;
        }

        int getContactId() {
            return contactId;
        }

        String getName() {
            return name;
        }

        OperationType getOperationType() {
            return operationType;
        }

        String getPhone() {
            return phone;
        }

        public enum OperationType {
            NONE,
            INSERT,
            EDIT,
            INSERT_OR_EDIT
        }

        /**
         * Setters return the builder so calls can be chained before build(); fields keep Java
         * defaults, null and 0, when never set.
         */
        public final static class ContactIntentBuilder {

            private OperationType operationType;
            private String phone;
            private String name;
            private int contactId;
            private int requestCode;

            public ContactIntentBuilder setRequestCode(int requestCode) {
                this.requestCode = requestCode;

                return this;
            }

            public ContactIntentBuilder setOperationType(OperationType operationType) {
                this.operationType = operationType;

                return this;
            }

            public ContactIntentBuilder setContactId(int contactId) {
                this.contactId = contactId;

                return this;
            }

            public ContactIntentBuilder setPhone(String phone) {
                this.phone = phone;

                return this;
            }

            /**
             * The options are built even if no operation type was set; launch then matches no
             * branch and starts nothing.
             */
            public ContactIntentOptions build() {
                if (operationType == null) {
                    new IllegalStateException("operation type must be initialized");
                }

                return new ContactIntentOptions(this);
            }
        }
    }
}
