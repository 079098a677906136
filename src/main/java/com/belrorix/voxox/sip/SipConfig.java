package com.belrorix.voxox.sip;

import android.text.TextUtils;

import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.sip.SipTypes.IpVersion;
import com.belrorix.voxox.sip.SipTypes.QosType;
import com.belrorix.voxox.sip.SipTypes.SrtpMode;
import com.belrorix.voxox.sip.SipTypes.TransportType;

import app.util2.AppLog;
import app.util2.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class SipConfig {

    private String userAgent = "VX Android 1.0";

    private boolean hasIoQueue = true;

    private boolean noVad = true;

    private boolean aecEnabled = true; // echo cancellation

    private int clockRate = 16000;

    private int quality = 10;

    private int dropPctRx;

    private int dropPctTx;

    private int ecOptions = 4;

    private int mediaThreadCnt = 1;

    private int sessionTimeoutSec = 5;

    private int reconnectAttempts = 5;

    private int logLevel = 5;

    private TransportType transport = TransportType.TLS;

    private QosType qosType;

    private String regUri = "";

    private String username;

    private String password;

    private String host;

    private int port;

    private String realm;

    private String authType;

    private boolean stunEnabled;

    private String stunServer;

    private boolean turnEnabled;

    private String turnServer;

    private String turnUsername;

    private String turnPassword;

    private int turnPort;

    private boolean iceEnabled;

    private IpVersion ipVersion;

    private SrtpMode srtpMode;

    /**
     * Account and TURN values come from SessionManager when the object is built. Later changes in
     * SessionManager do not reach an existing instance.
     */
    public SipConfig() {
        SessionManager sessionManager = SessionManager.INSTANCE;
        username = sessionManager.getSipUsernameRaw();
        password = sessionManager.getSipPasswordDecoded();

        host = sessionManager.getCarrierCode(VoxoxApp.getInstance());
        // The port is resolved once, from the transport at construction time. Calling setTransport
        // later does not change it.
        port = TransportType.resolveDefaultPort(transport, 443);

        realm = "*";
        authType = "digest";

        stunEnabled = false;
        stunServer = sessionManager.getSipAccountName();

        turnEnabled = true;
        turnServer = sessionManager.getSipAccountName();
        turnPassword = sessionManager.getSipDisplayNameRaw();
        turnUsername = sessionManager.getSipDomain();
        turnPort = 443;

        iceEnabled = true;
        ipVersion = IpVersion.IPv4;

        srtpMode = SipTypes.defaultSrtpMode;
        qosType = SipTypes.defaultQosType;
    }

    int getTurnPort() {
        return turnPort;
    }

    public String getTurnServer() {
        return turnServer;
    }

    String getTurnAddress() {
        // Combines the TURN server with turnPort, which stays 443 because no setter exists.
        return SipUtils.hostPort(getTurnServer(), getTurnPort());
    }

    public String getTurnUsername() {
        return turnUsername;
    }

    public int getDropPctTx() {
        return dropPctTx;
    }

    String getUserAgent() {
        return userAgent;
    }

    String getUsername() {
        return username;
    }

    boolean isHasIoQueue() {
        return hasIoQueue;
    }

    boolean isUsingIpv6() {
        // A null ipVersion yields false.
        return IpVersion.IPv6 == getIpVersion();
    }

    boolean hasCredentials() {
        // TextUtils.isEmpty treats null as empty, so both values must be non-null and non-empty.
        return !TextUtils.isEmpty(getUsername()) && !TextUtils.isEmpty(getPassword());
    }

    /**
     * Only clears the device id. The fields of this instance keep their current values.
     */
    public void resetConfig() {
        SessionManager.INSTANCE.clearDeviceId();
        DialogUtils.showLongText("Reset sip configuration done!");
    }

    /**
     * Serialises every field, including both passwords, and stores the JSON through
     * SessionManager. The user sees a dialog on success or on JSONException.
     */
    public void save() {
        try {
            JSONObject jsonObject = new SipConfigJsonWriter().toJson(this);
            String jsonString = jsonObject.toString();
            SessionManager.INSTANCE.setDeviceSip(jsonString);

            DialogUtils.showLongText("New sip configuration saved!");
        } catch (JSONException e) {
            DialogUtils.showLongText("Cannot save new sip configuration!");
            AppLog.debug("SipConfig", "save() : JSONException " + e);
        }
    }

    public void setAecEnabled(boolean aecEnabled) {
        this.aecEnabled = aecEnabled;
    }

    void setHost(String host) {
        this.host = host;
    }

    public void setIceEnabled(boolean iceEnabled) {
        this.iceEnabled = iceEnabled;
    }

    void setIpVersion(IpVersion ipVersion) {
        this.ipVersion = ipVersion;
    }

    public void setDropPctRx(int dropPctRx) {
        this.dropPctRx = dropPctRx;
    }

    public void setSrtpMode(SrtpMode srtpMode) {
        this.srtpMode = srtpMode;
    }

    public void setTransport(TransportType transport) {
        this.transport = transport;
    }

    public void setTurnEnabled(boolean turnEnabled) {
        this.turnEnabled = turnEnabled;
    }

    public void setTurnPassword(String turnPassword) {
        this.turnPassword = turnPassword;
    }

    public void setTurnServer(String turnServer) {
        this.turnServer = turnServer;
    }

    public void setTurnUsername(String turnUsername) {
        this.turnUsername = turnUsername;
    }

    public void setDropPctTx(int dropPctTx) {
        this.dropPctTx = dropPctTx;
    }


    public boolean isAecEnabled() {
        return aecEnabled;
    }

    String getAuthType() {
        return authType;
    }

    int getClockRate() {
        return clockRate;
    }

    int getReconnectAttempts() {
        return reconnectAttempts;
    }

    int getEcOptions() {
        // With echo cancellation off this returns 0, but ecOptions keeps its value (default 4), so
        // turning AEC back on restores it.
        return isAecEnabled() ? ecOptions : 0;
    }

    String getHost() {
        return host;
    }

    public boolean isIceEnabled() {
        return iceEnabled;
    }

    String getSipUri() {
        return SipUtils.buildSipUri(username, host);
    }

    IpVersion getIpVersion() {
        return ipVersion;
    }

    int getLogLevel() {
        return logLevel;
    }

    int getMediaThreadCnt() {
        return mediaThreadCnt;
    }

    int getSessionTimeout() {
        return sessionTimeoutSec;
    }

    boolean isNoVad() {
        return noVad;
    }

    String getPassword() {
        return password;
    }

    int getPort() {
        return port;
    }

    QosType getQosType() {
        return qosType;
    }

    int getQuality() {
        return quality;
    }

    String getRealm() {
        return realm;
    }

    String getRegUri() {
        return regUri;
    }

    public int getDropPctRx() {
        return dropPctRx;
    }

    public SrtpMode getSrtpMode() {
        return srtpMode;
    }

    public boolean isStunEnabled() {
        return stunEnabled;
    }

    public String getStunServer() {
        return stunServer;
    }

    public TransportType getTransport() {
        return transport;
    }

    public boolean isTurnEnabled() {
        return turnEnabled;
    }

    public String getTurnPassword() {
        return turnPassword;
    }

    /**
     * The keys below form the persisted format. Renaming one changes what is stored under
     * setDeviceSip.
     */
    static class SipConfigJsonWriter {

        private JSONObject toJson(SipConfig obj) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("userAgent", obj.getUserAgent());
            json.put("hasIoQueue", obj.isHasIoQueue());
            json.put("noVad", obj.isNoVad());
            json.put("aecEnabled", obj.isAecEnabled());
            json.put("clockRate", obj.getClockRate());
            json.put("quality", obj.getQuality());
            // Writes the effective value, so the saved ecOptions is 0 whenever AEC is disabled.
            json.put("ecOptions", obj.getEcOptions());
            json.put("dropPctRx", obj.getDropPctRx());
            json.put("dropPctTx", obj.getDropPctTx());
            json.put("mediaThreadCnt", obj.getMediaThreadCnt());
            json.put("logLevel", obj.getLogLevel());
            // A null transport, qosType, ipVersion or srtpMode throws NullPointerException here.
            // save() catches only JSONException, so that exception reaches the caller.
            json.put("transport", obj.getTransport().toString());
            json.put("qosType", obj.getQosType().toString());
            json.put("regUri", obj.getRegUri());
            json.put("username", obj.getUsername());
            json.put("password", obj.getPassword());
            json.put("host", obj.getHost());
            json.put("port", obj.getPort());
            json.put("realm", obj.getRealm());
            json.put("authType", obj.getAuthType());
            json.put("stunEnabled", obj.isStunEnabled());
            json.put("stunServer", obj.getStunServer());
            json.put("turnEnabled", obj.isTurnEnabled());
            json.put("turnServer", obj.getTurnServer());
            json.put("turnUsername", obj.getTurnUsername());
            json.put("turnPassword", obj.getTurnPassword());
            json.put("turnPort", obj.getTurnPort());
            json.put("iceEnabled", obj.isIceEnabled());
            // Stores the enum ordinal, not a boolean, despite the key name. Reordering the
            // IpVersion constants changes what existing saved JSON means.
            json.put("useIpv6", obj.getIpVersion().ordinal());
            json.put("srtpOption", obj.getSrtpMode().toString());

            return json;
        }
    }
}
