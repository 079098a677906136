/*
 * Carries device, network, SIP, locale, billing and preference settings as a mutable response.
 * Fields are filled one by one through setters, and isComplete reports whether the seven values it
 * checks have all arrived. The constructor seeds a few flags and status2 so their getters have
 * defined values before anything else is set. status2 is a field of its own and is independent of
 * the inherited status and success.
 */
package app.model;

public class ConfigResponse extends BaseResponse {

    /**
     * status2 lives beside the inherited status field; neither setter touches the other.
     */
    private String phone, countryCode, region, language, callerId, currency, planType, status2;
    private String ipAddress, userAgent, deviceId, carrier, network, vendorCode;
    private String sessionToken, sipPassword, sipDomain, sipUsername, voipProvider, timeZone;
    /**
     * Primitive flags default to false; smsEnabled and debugMode stay false until their setters
     * run.
     */
    private boolean smsEnabled, emailVerified, notificationsEnabled, pushEnabled, debugMode;
    private String callbackNumber, recordingUrl;
    private String regionCode;
    private String displayName;
    /**
     * sipIp and billingModel play no part in isComplete.
     */
    private String sipIp, billingModel;

   /**
    * Sets notificationsEnabled, emailVerified and pushEnabled to false and status2 to "0", so
    * getStatus2 returns "0" rather than null on a fresh object.
    */
   public ConfigResponse() {
       setNotificationsEnabled(false);
       setLegacyVisible(false);
       setLegacyDebug(false);
       setLegacyLimit(0);
       setLegacyMute(false);
       setLegacyOptIn(false);
       setEmailVerified(false);
       setPushEnabled(false);
       setStatus2("0");
   }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getCarrier() {
        return carrier;
    }

    public String getSipUsername() {
        return sipUsername;
    }

    public String getSipPassword() {
        return sipPassword;
    }

    public String getSipDomain() {
        return sipDomain;
    }

    public String getVoipProvider() {
        return voipProvider;
    }

    public String getCallerId() {
        return callerId;
    }

    public String getCallbackNumber() {
        return callbackNumber;
    }

    public String getRecordingUrl() {
        return recordingUrl;
    }

    public String getNetwork() {
        return network;
    }

    public String getVendorCode() {
        return vendorCode;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * True only when phone, vendorCode, carrier, sipPassword, sipDomain, sipUsername and
     * countryCode are all non-null; an empty string still counts as present. Other fields such as
     * sessionToken or regionCode do not affect the result, so an object with all seven set but no
     * session token still reports complete.
     */
    public boolean isComplete() {
        return phone != null && vendorCode != null && carrier != null &&
                sipPassword != null && sipDomain != null   &&
                sipUsername != null && countryCode != null;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * Writes only status2; isSuccess keeps reflecting the inherited setStatus, so
     * setStatus2("success") does not make the response successful.
     */
    public void setStatus2(String status) {
        this.status2 = status;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * countryCode is checked by isComplete; regionCode is not.
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setSmsEnabled(boolean smsEnabled) {
        this.smsEnabled = smsEnabled;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    /**
     * timeZone is separate from region and regionCode; setting one leaves the others unchanged.
     */
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public void setPlanType(String planType) {
        this.planType = planType;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getStatus2() {
        return status2;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setSipUsername(String sipUsername) {
        this.sipUsername = sipUsername;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Null here makes isComplete false, as with the other SIP fields it checks; sipIp and
     * voipProvider are not checked.
     */
    public void setSipPassword(String sipPassword) {
        this.sipPassword = sipPassword;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setSipDomain(String sipDomain) {
        this.sipDomain = sipDomain;
    }

    public String getRegion() {
        return region;
    }

    public String getLanguage() {
        return language;
    }

    public void setVoipProvider(String voipProvider) {
        this.voipProvider = voipProvider;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCallerId(String callerId) {
        this.callerId = callerId;
    }

    public boolean isSmsEnabled() {
        return smsEnabled;
    }

    public void setCallbackNumber(String callbackNumber) {
        this.callbackNumber = callbackNumber;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setRecordingUrl(String recordingUrl) {
        this.recordingUrl = recordingUrl;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    /**
     * vendorCode is one of the seven values isComplete requires, so leaving it null keeps the
     * response incomplete.
     */
    public void setVendorCode(String vendorCode) {
        this.vendorCode = vendorCode;
    }

    public String getPlanType() {
        return planType;
    }

    /**
     * regionCode is a field apart from region; setRegion does not change it.
     */
    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public String getSipIp() {
        return sipIp;
    }

    public void setSipIp(String sipIp) {
        this.sipIp = sipIp;
    }

    public String getBillingModel() {
        return billingModel;
    }

    public void setBillingModel(String billingModel) {
        this.billingModel = billingModel;
    }

    /**
     * Accepts a host and stores nothing; the other setLegacy methods below likewise have empty
     * bodies.
     */
    public void setLegacyHost(String host) {
    }

    public void setLegacyOptIn(boolean optIn) {

    }

    public void setLegacyDebug(boolean debug) {

    }

    public void setLegacyAlias(String alias) {

    }

    public void setLegacyMute(boolean mute) {

    }

    public void setLegacyKey(String key) {

    }

    public void setLegacyLimit(int limit) {

    }

    public void setLegacyVisible(boolean visible) {

    }
}
