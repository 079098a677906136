package com.belrorix.voxox.internal.datatypes;

import android.graphics.Bitmap;

/**
 * this holds the information used to provide the name and a maybe a photo of a contact
 * <b>Photo</b> is set to null when no photo available
 */
public class DisplayNameInfo {

    private final Bitmap photo;
    private final String displayName;
    private final boolean defaultsToPhone;

    public Bitmap getPhoto() {
        return photo;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isDefaultToPhone() {
        return defaultsToPhone;
    }
    @Override
    public String toString() {
        return "Display name: " + displayName + " and " + ((photo != null) ? "a photo" : "no photo") + " and " +((defaultsToPhone) ? "Display Name DOES Default To Phone Number" : "Display Name does NOT Default To Phone Number");
    }

    private DisplayNameInfo(final DisplayNameInfoBuilder builder) {
        photo = builder.photo;
        displayName = builder.displayName;
        defaultsToPhone = builder.defaultsToPhone;
    }

    /**
     * this holds the information used to provide the name and a maybe a photo of a contact
     * <b>Photo</b> is set to null when no photo available
     */
    public static class DisplayNameInfoBuilder {
        private Bitmap photo;
        private String displayName;
        private boolean defaultsToPhone;

        public DisplayNameInfo build() {
            return new DisplayNameInfo(this);
        }

        public DisplayNameInfoBuilder setDefaultToPhone(final boolean defaultsToPhone) {
            this.defaultsToPhone = defaultsToPhone;
            return this;
        }

        public DisplayNameInfoBuilder setDisplayName(final String displayName) {
            this.displayName = displayName;
            return this;
        }

        public DisplayNameInfoBuilder setPhoto(final Bitmap photo) {
            this.photo = photo;
            return  this;
        }
    }
}
