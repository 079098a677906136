package com.belrorix.voxox.internal.datatypes;

import android.text.TextUtils;

public class OpenSourceLibraryAbout
{
    public static class OpenSourceLibraryAboutBuilder
    {
        /**
         * These are protected rather than private, so subclasses of the builder can set them
         * directly. The outer constructor reads them without going through getters.
         */
        protected String copyright;
        protected String licenseInfo;
        protected String name;
        protected String url;

        public OpenSourceLibraryAboutBuilder()
        {
        }

        public OpenSourceLibraryAbout build()
        {
            return new OpenSourceLibraryAbout(this);
        }

        public OpenSourceLibraryAboutBuilder setCopyright(String copyrightV)
        {
            this.copyright = copyrightV;
            return this;
        }

        public OpenSourceLibraryAboutBuilder setLicenseInfo(String licenseInfoV)
        {
            this.licenseInfo = licenseInfoV;
            return this;
        }

        public OpenSourceLibraryAboutBuilder setName(String nameV)
        {
            this.name = nameV;
            return this;
        }

        public OpenSourceLibraryAboutBuilder setUrl(String urlV)
        {
            this.url = urlV;
            return this;
        }
    }

    private final String copyright;
    private final String licenseInfo;
    private final String name;
    private final String url;

    /**
     * Because the constructor is private, build() is the only way to get an instance.
     */
    private OpenSourceLibraryAbout(OpenSourceLibraryAboutBuilder libraryAboutBuilderV)
    {
        // Check required parameters
        if (TextUtils.isEmpty(libraryAboutBuilderV.name)
                || TextUtils.isEmpty(libraryAboutBuilderV.url))
        {
            // This is an Error, not a checked exception, so it propagates out of build() with no
            // throws clause needed.
            throw new ExceptionInInitializerError("Object missing required parameters");
        }

        this.name = libraryAboutBuilderV.name;
        this.url = libraryAboutBuilderV.url;
        this.copyright = libraryAboutBuilderV.copyright;
        this.licenseInfo = libraryAboutBuilderV.licenseInfo;
    }

    public String getCopyright()
    {
        return copyright;
    }

    public String getLicenseInfo()
    {
        return licenseInfo;
    }

    public String getName()
    {
        return name;
    }

    public String getUrl()
    {
        return url;
    }

    @Override
    public String toString()
    {
        // Unset optional fields appear as "null" in this text.
        return "OpenSourceLibraryAbout { {name : " + getName() + "} {url : "
                + getUrl() + "} {copyright : " + getCopyright()
                + "} {licenseInfo : " + getLicenseInfo() + "} ";
    }
}
