/*
 * Holds this build's brand and country switches as a single-constant enum, so INSTANCE is one
 * process-wide object whose values are fixed at compile time. Code reads the switches through the
 * getters; changing a switch means editing the argument list of INSTANCE.
 */
package com.belrorix.voxox.internal;

/**
 * Brand and country settings of this build.
 */
public enum CountryConfig {
    /**
     * The nine booleans are positional and map in order to the fields below, so a swap still
     * compiles. Here only privacyNoticeEnabled and extensionsAvailable are true. With
     * handlerBlocked false, the comment on its getter means the emergency disclaimer is shown.
     */
    INSTANCE(false, false, false, true, true, false, false, false, false);

    private final boolean handlerBlocked;
    private final boolean gateClosed;
    private final boolean dialingCodePrefixEnabled;
    private final boolean privacyNoticeEnabled;
    private final boolean extensionsAvailable;
    private final boolean infoStyledWithRoboto;
    private final boolean numberChoiceHidden;
    private final boolean loginInfoHidden;
    private final boolean loginInfoSuppressed;

    CountryConfig(boolean handlerBlocked,
                  boolean gateClosed,
                  boolean dialingCodePrefixEnabled,
                  boolean privacyNoticeEnabled,
                  boolean extensionsAvailable,
                  boolean infoStyledWithRoboto,
                  boolean numberChoiceHidden,
                  boolean loginInfoHidden,
                  boolean loginInfoSuppressed) {
        this.handlerBlocked = handlerBlocked;
        this.gateClosed = gateClosed;
        this.dialingCodePrefixEnabled = dialingCodePrefixEnabled;
        this.privacyNoticeEnabled = privacyNoticeEnabled;
        this.extensionsAvailable = extensionsAvailable;
        this.infoStyledWithRoboto = infoStyledWithRoboto;
        this.numberChoiceHidden = numberChoiceHidden;
        this.loginInfoHidden = loginInfoHidden;
        this.loginInfoSuppressed = loginInfoSuppressed;
    }

    /** When false, the emergency-service disclaimer is shown on the dialer. */
    public boolean isHandlerBlocked() {
        return handlerBlocked;
    }

    public boolean isGateClosed() {
        return gateClosed;
    }

    /** Prefix numbers that can't be made E.164 with the selected dialing code. */
    public boolean isDialingCodePrefixEnabled() {
        return dialingCodePrefixEnabled;
    }

    public boolean isPrivacyNoticeEnabled() {
        return privacyNoticeEnabled;
    }

    public boolean isExtensionsAvailable() {
        return extensionsAvailable;
    }

    /**
     * Unlike its neighbours, this getter has no "is" prefix; it returns infoStyledWithRoboto,
     * which is false in INSTANCE.
     */
    public boolean styleInfoWithRoboto() {
        return infoStyledWithRoboto;
    }

    public boolean isNumberChoiceHidden() {
        return numberChoiceHidden;
    }

    public boolean isLoginInfoHidden() {
        return loginInfoHidden;
    }

    public boolean isLoginInfoSuppressed() {
        return loginInfoSuppressed;
    }
}
