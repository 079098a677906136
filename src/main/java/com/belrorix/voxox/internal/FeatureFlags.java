/*
 * Enum singleton that answers feature questions by reading SessionManager and CountryConfig on
 * every call, with nothing cached.
 */
package com.belrorix.voxox.internal;

public enum FeatureFlags {
    INSTANCE;

    public boolean isCoreFeaturesEnabled() {
        SessionManager session = SessionManager.INSTANCE;
        return session.isVoicemailEnabled() && session.isVoicemailSetup();
    }

    public boolean isEnhancedCallingEnabled() {
        // The constant is the receiver of equals, so a null status reads as disabled rather than
        // throwing.
        return "FEATURE_ENABLED".equals(SessionManager.INSTANCE.getFeatureStatus());
    }

    public boolean isVideoEnabled() {
        return "FEATURE_ENABLED".equals(SessionManager.INSTANCE.getFeatureEnabledStatus());
    }

    public boolean isHandlerBypassed() {
        return !CountryConfig.INSTANCE.isHandlerBlocked();
    }

    public boolean isGateOpen() {
        return !CountryConfig.INSTANCE.isGateClosed();
    }

    public boolean isAlwaysEnabled() {
        return true;
    }
}
