/*
 * Immutable phone-number record that is built only through the nested PhoneNumberBuilder, whose
 * private constructor copies every builder field into final fields. For Android Parcel transport,
 * writeToParcel writes the raw fields and CREATOR reads them back in the same order into a fresh
 * builder, so a round trip also passes through build(). The display and normalized getters do not
 * return the stored strings as they are: they run them through helper formatting and cleaning.
 * getBestNumber then chooses between those two results.
 */
package com.belrorix.voxox.internal.datatypes;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.util2.MixpanelTracker;
import app.util2.ContactMapper;
import app.util2.PhoneNumberHelper;

import java.util.ArrayList;
import java.util.List;

public class PhoneNumber implements Parcelable {
    /**
     * Rebuilds an instance by reading fields in exactly the order writeToParcel writes them;
     * adding, removing or reordering a field on one side without the other shifts every later
     * read.
     */
    public final static Parcelable.Creator<PhoneNumber> CREATOR = new Parcelable.Creator<PhoneNumber>() {
        public PhoneNumber createFromParcel(Parcel inParcel) {

            PhoneNumberBuilder phoneNumberbuilder = new PhoneNumberBuilder();
            phoneNumberbuilder.setAndroidId(inParcel.readInt());
            phoneNumberbuilder.setVoxoxUserId(inParcel.readInt());
            phoneNumberbuilder.setNumber(inParcel.readString());
            phoneNumberbuilder.setDisplayNumber(inParcel.readString());
            phoneNumberbuilder.setName(inParcel.readString());
            phoneNumberbuilder.setLabel(inParcel.readString());
            phoneNumberbuilder.setNormalizedNumber(inParcel.readString());
            phoneNumberbuilder.setRegion(inParcel.readString());
            phoneNumberbuilder.setContactType(inParcel.readInt());
            // Booleans travel as ints, and any non-zero value reads as true, which matches the 1/0
            // written out.
            phoneNumberbuilder.setMobile(inParcel.readInt() != 0);
            phoneNumberbuilder.setMobileRegistration(inParcel.readInt() != 0);
            phoneNumberbuilder.setExtension(inParcel.readInt() != 0);
            phoneNumberbuilder.setFormattedNumber(inParcel.readString());
            // readList appends into the supplied list, so a fresh empty list is passed in and then
            // handed to the builder.
            List<Integer> contacts = new ArrayList<Integer>();
            inParcel.readList(contacts, Integer.class.getClassLoader());
            phoneNumberbuilder.setContacts(contacts);

            return phoneNumberbuilder.build();
        }

        public PhoneNumber[] newArray(int size) {
            return new PhoneNumber[size];
        }
    };
    private final int androidId;
    private final int voxoxUserId;
    private final String number;
    private final String displayNumber;
    private final String name;
    private final String normalizedNumber;
    private final String region;
    private final String label;
    private final int contactType;
    /**
     * Holds the very list given to setContacts (or the builder's default empty list), not a copy,
     * so later changes by whoever holds that list show through here.
     */
    private final List<Integer> contacts;
    private final String formattedNumber;
    private final boolean mobile;
    private final boolean mobileRegistration;
    /**
     * Boxed, but never null for builder-made instances: the builder defaults it to false and its
     * setter takes a primitive, so isExtension can safely unbox it.
     */
    private final Boolean extension;

    public int getAndroidId() {
        return androidId;
    }

    /**
     * This method will return the contact's normalized number if that exists
     * Otherwise it will return the contact's display number.
     */
    public String getBestNumber() {
        // Both candidates come through their getters, so the test is made on the cleaned
        // normalized value and the fallback is the formatted display value. A null or empty
        // cleaned value selects the fallback.
        String number = getNormalizedNumber();
        return TextUtils.isEmpty(number) ? getDisplayNumber() : number;
    }

    public String getNormalizedNumber() {
        // Returns the stored value after ContactMapper.cleanDisplayName rather than the raw field;
        // writeToParcel and isNumberMatching use the raw field instead.
        return ContactMapper.cleanDisplayName(this.normalizedNumber);
    }

    public String getDisplayNumber() {
        // Formatted through PhoneNumberHelper.formatForDisplay on every call; the raw string is
        // what gets parceled.
        return PhoneNumberHelper.formatForDisplay(this.displayNumber);
    }

    public String getLabel() {
        return this.label;
    }

    public String getName() {
        return this.name;
    }

    public String getNumber() {
        return this.number;
    }

    public String getRegion() {
        return this.region;
    }

    public String getFormattedNumber() {
        return formattedNumber;
    }

    public int getVoxoxUserId() {
        return voxoxUserId;
    }

    public boolean hasMultipleContacts() {
        // True only with two or more linked ids: [4, 7] gives true, while [4] or an empty list
        // gives false.
        return contacts.size() > 1;
    }

    public boolean hasValidAndroidId() {
        // The builder defaults androidId to -1, so an instance built without setAndroidId reports
        // false; 0 is also treated as invalid.
        return getAndroidId() > 0;
    }

    /**
     * Check if phoneNumber and normalizedPhoneNumber are the same
     * @return true if the numbers match, false if phoneNumber is null/empty
     */
    public boolean isNumberMatching() {
        if (TextUtils.isEmpty(this.number)) return false;
        // Compares the PhoneNumberHelper.lastNineDigits results for the raw number and the raw
        // normalized number, not the cleaned getter values. An empty number returns false before
        // the helper is called.
        return PhoneNumberHelper.lastNineDigits(this.number)
                .equals(PhoneNumberHelper.lastNineDigits(this.normalizedNumber));
    }

    public boolean isExtension() {
        return extension;
    }

    public boolean isMobileRegistration() {
        return mobileRegistration;
    }

    @Override
    public String toString() {
        // Uses the formatted display number and the derived flags rather than raw fields, and
        // leaves out label, region, contact type, the normalized and formatted numbers and the
        // contact list.
        return new StringBuilder()
                .append(" { PhoneNumber { androidId: ").append(getAndroidId()).append("} ")
                .append(" { voxoxUserId: ").append(getVoxoxUserId()).append("} ")
                .append(" { number: ").append(getNumber()).append("} ")
                .append(" { displayNumber: ").append(getDisplayNumber()).append("} ")
                .append(" { name: ").append(getName()).append("} ")
                .append(" { mobileRegistration: ").append(isMobileRegistration()).append("} ")
                .append(" { isExtension: ").append(isExtension()).append("} ")
                .append(" { hasMultipleContacts: ").append(hasMultipleContacts()).append("} ")
                .append(" { hasValidAndroidId: ").append(hasValidAndroidId()).append("} ")
                .toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order is the wire format shared with CREATOR, and it writes the raw stored
        // strings, not the getter results.
        out.writeInt(this.androidId);
        out.writeInt(this.voxoxUserId);
        out.writeString(this.number);
        out.writeString(this.displayNumber);
        out.writeString(this.name);
        out.writeString(this.label);
        out.writeString(this.normalizedNumber);
        out.writeString(this.region);
        out.writeInt(this.contactType);
        out.writeInt(this.mobile ? 1 : 0);
        out.writeInt(this.mobileRegistration ? 1 : 0);
        // Unboxes extension, which the builder keeps non-null.
        out.writeInt(this.extension ? 1 : 0);
        out.writeString(this.formattedNumber);
        out.writeList(this.contacts);
    }

    /**
     * Reached only from build(); it takes the builder's values as they are, including its contacts
     * list reference.
     */
    private PhoneNumber(PhoneNumberBuilder builder) {
        this.androidId = builder.androidId;
        this.voxoxUserId = builder.voxoxUserId;
        this.number = builder.number;
        this.displayNumber = builder.displayNumber;
        this.name = builder.name;
        this.normalizedNumber = builder.normalizedNumber;
        this.label = builder.label;
        this.formattedNumber = builder.formattedNumber;
        this.region = builder.region;
        this.contactType = builder.contactType;
        this.mobile = builder.mobile;
        this.mobileRegistration = builder.mobileRegistration;
        this.extension = builder.extension;
        this.contacts = builder.contacts;
    }

    static public class PhoneNumberBuilder {
        private String number;
        private String displayNumber;
        private String normalizedNumber;
        private String region;
        private String formattedNumber;
        private String name;
        private String label;
        /**
         * -1 marks an unset id, and hasValidAndroidId treats anything not above 0 as invalid.
         */
        private int androidId = -1;
        private int voxoxUserId = -1;
        private boolean mobile;
        private boolean mobileRegistration;
        private Boolean extension = false;
        private int contactType = -1;
        /**
         * Starts empty so that an instance built without setContacts still answers
         * hasMultipleContacts with false.
         */
        private List<Integer> contacts = new ArrayList<Integer>();

        public PhoneNumberBuilder setRegion(String region) {
            this.region = region;
            return this;
        }

        public PhoneNumberBuilder setFormattedNumber(String formattedNumber) {
            this.formattedNumber = formattedNumber;
            return this;
        }

        public PhoneNumberBuilder setVoxoxUserId(int voxoxUserId) {
            this.voxoxUserId = voxoxUserId;
            return this;
        }

        public PhoneNumberBuilder setAndroidId(int androidId) {
            this.androidId = androidId;
            return this;
        }

        public PhoneNumberBuilder setContacts(List<Integer> contacts) {
            this.contacts = contacts;
            return this;
        }

        public PhoneNumber build() {
            // The object is built first and checked afterwards. A null number does not stop
            // construction: it is reported to MixpanelTracker as invalid device data, with the
            // builder's display number in the message, and the instance is still returned.
            PhoneNumber ret = new PhoneNumber(this);
            if (ret.getNumber() == null) {
                MixpanelTracker.getInstance().trackInvalidDeviceData("PhoneNumber", "PhoneNumber",
                        "mNormalizedNumber = null,  mDisplayNumber = " + displayNumber);
            }
            return ret;
        }

        public PhoneNumberBuilder setContactType(int contactType) {
            this.contactType = contactType;
            return this;
        }

        public PhoneNumberBuilder setNormalizedNumber(String normalizedNumber) {
            this.normalizedNumber = normalizedNumber;
            return this;
        }

        public PhoneNumberBuilder setDisplayNumber(String displayNumber) {
            this.displayNumber = displayNumber;
            return this;
        }

        public PhoneNumberBuilder setExtension(boolean extension) {
            this.extension = extension;
            return this;
        }

        public PhoneNumberBuilder setMobileRegistration(boolean mobileRegistration) {
            this.mobileRegistration = mobileRegistration;
            return this;
        }

        public PhoneNumberBuilder setMobile(boolean mobile) {
            this.mobile = mobile;
            return this;
        }

        public PhoneNumberBuilder setLabel(String label) {
            this.label = label;
            return this;
        }

        public PhoneNumberBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public PhoneNumberBuilder setNumber(String number) {
            this.number = number;
            return this;
        }
    }
}
