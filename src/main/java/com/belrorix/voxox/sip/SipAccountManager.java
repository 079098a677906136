/*
 * Runs the native pjsua2 SIP stack and a single account on it. startWithTransport adjusts the
 * shared SipConfig for the requested IP version and loads the native library. It then starts the
 * stack, and only after a successful start does it add the account. stopStack removes the account
 * and destroys the endpoint. The endpoint, EpConfig and account fields are shared state read by
 * the getters, and stack up/down changes are reported through the CallNotifier. The running
 * endpoint's playback device also carries the ringback tone.
 */
package com.belrorix.voxox.sip;

import android.text.TextUtils;

import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.mediamanager.MediaManager;

import org.pjsip.pjsua2.CodecInfo;
import org.pjsip.pjsua2.CodecInfoVector;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;
import org.pjsip.pjsua2.MediaConfig;
import org.pjsip.pjsua2.OnTransportStateParam;
import org.pjsip.pjsua2.ToneDesc;
import org.pjsip.pjsua2.ToneDescVector;
import org.pjsip.pjsua2.ToneGenerator;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pj_qos_type;

import app.util2.AppLog;

class SipAccountManager {
    private final CallNotifier callback;
    private final SipConfig config;
    private final MediaManager mediaManager;
    private final SipService service;
    /**
     * Null means no account exists; addAccount treats any non-null value as already added and
     * returns true.
     */
    private AccountSession account;
    private PjEndpoint endpoint;
    private EpConfig epConfig;
    private PjLogWriter logWriter;
    /**
     * Volatile so that isStackStarted, called from another thread, sees the latest value written
     * by startStack or stopStack.
     */
    private volatile boolean stackStarted;
    private ToneGenerator toneGenerator;

    SipAccountManager(SipService service, MediaManager mediaManager, CallNotifier callback) {
        this.config = new SipConfig();
        this.service = service;
        this.mediaManager = mediaManager;
        this.callback = callback;
    }

    /**
     * The field is assigned before createAccount and reset to null if it throws, so a failed
     * attempt is not mistaken for an existing account and a later call retries. Without
     * credentials it returns false and creates nothing.
     */
    private boolean addAccount() {
        if (this.account != null) {
            return true;
        }
        if (!this.config.hasCredentials()) {
            return false;
        }
        try {
            AccountSession sipAccount = new AccountSession(this.service, this.config);
            this.account = sipAccount;
            sipAccount.createAccount();
            return true;
        } catch (Exception exc) {
            this.account = null;
            AppLog.error("SipUa", "addAccount() : Error while adding " + getUserName());
            return false;
        }
    }

    /**
     * The vx-opus and x-opus 16 kHz mono entries get HIGH priority and plain opus gets LOW; every
     * enumerated codec is then logged. It returns true only when nothing threw, and startStack
     * treats false as a failed start.
     */
    private boolean configureCodecs() {
        boolean allCodecsOk = false;
        try {
            short highPriority = (short) CodecPriority.HIGH;
            short lowPriority = (short) CodecPriority.LOW;

            this.endpoint.codecSetPriority("vx-opus/16000/1", highPriority);
            this.endpoint.codecSetPriority("x-opus/16000/1", highPriority);
            this.endpoint.codecSetPriority("opus/16000/1", lowPriority);

            CodecInfoVector codecs = this.endpoint.codecEnum();
            for (int i = 0; i < codecs.size(); i++) {
                CodecInfo codec = codecs.get(i);
                String codecId = codec.getCodecId();
                short priority = codec.getPriority();
                String desc = codec.getDesc();
                AppLog.debug("SipUa", "Codec - id: " + codecId + ", priority: " + ((int) priority) + ", desc: " + desc);
            }
            allCodecsOk = true;
        } catch (Exception e) {
            AppLog.errorWithException("SipUa", "Error while starting PJSIP, configuring codecs", e);
        }
        return allCodecsOk;
    }

    private String getUserName() {
        return this.config.getSipUri();
    }

    /**
     * A load failure is rethrown unchecked, so startWithTransport ends with an exception rather
     * than returning false.
     */
    private void loadNativeLibraries() {
        if (!this.stackStarted) {
            try {
                System.loadLibrary("pjsua2");
            } catch (UnsatisfiedLinkError e) {
                String errmsg = "loadNativeLibraries() : Error while loading pjsip pjsua2 native library: UnsatisfiedLinkError";
                AppLog.error("SipUa", errmsg);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Errors are logged and swallowed so stopStack still goes on to destroy the endpoint; if
     * delete throws, the field keeps its old reference.
     */
    private void removeAccount() {
        try {
            if (this.account == null) {
                AppLog.error("SipUa", "No pj account");
                return;
            }

            String username = this.account.getIdUri();
            this.account.delete();
            this.account = null;

            AppLog.debug("SipUa", "removeAccount() : pj account " + username + " removed successfully");
        } catch (Exception e) {
            AppLog.error("SipUa", "removeAccount() : Error while removing pj account ");
        }
    }

    /**
     * The steps run in the order pjsua2 requires: libCreate, then configuring epConfig, libInit,
     * creating one transport with voice QoS, libStart, and finally codecs. stackStarted becomes
     * true, and the callback fires, only after configureCodecs succeeds.
     */
    private boolean startStack() {
        if (this.stackStarted) {
            return this.stackStarted;
        }
        try {
            AppLog.debug("SipUa", "startStack() : starting pjsip (" + this.config.getIpVersion() + ")");
            this.endpoint = new PjEndpoint();
            this.endpoint.libCreate();
            this.epConfig = new EpConfig();
            this.epConfig.getUaConfig().setUserAgent(this.config.getUserAgent());

            MediaConfig medConfig = this.epConfig.getMedConfig();
            medConfig.setNoVad(this.config.isNoVad());
            medConfig.setEcOptions(this.config.getEcOptions());
            medConfig.setHasIoqueue(this.config.isHasIoQueue());
            medConfig.setThreadCnt(this.config.getMediaThreadCnt());
            medConfig.setRxDropPct(this.config.getDropPctRx());
            medConfig.setTxDropPct(this.config.getDropPctTx());

            // The clock rate follows the device output rate; for example, "48000" sets 48000 Hz.
            // An empty or non-numeric value leaves pjsua2's default in place.
            String outputSampleRate = this.mediaManager.getOutputSampleRate();
            if (!TextUtils.isEmpty(outputSampleRate)) {
                try {
                    medConfig.setClockRate(Long.parseLong(outputSampleRate));
                } catch (NumberFormatException exc) {}
            }

            this.epConfig.getLogConfig().setMsgLogging(this.config.getSessionTimeout());
            this.epConfig.getLogConfig().setConsoleLevel(this.config.getReconnectAttempts());
            this.epConfig.getLogConfig().setLevel(this.config.getLogLevel());
            // Every pjsip log line goes through PjLogWriter into AppLog.
            this.logWriter = new PjLogWriter();
            this.epConfig.getLogConfig().setWriter(this.logWriter);
            // Strip trailing CR/newline decorations from pjsip log lines
            this.epConfig.getLogConfig().setDecor(this.epConfig.getLogConfig().getDecor() & (~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() | pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue())));

            this.endpoint.libInit(this.epConfig);
            TransportConfig transportConfig = new TransportConfig();
            transportConfig.setQosType(pj_qos_type.PJ_QOS_TYPE_VOICE);
            this.endpoint.transportCreate(SipEnumMapper.toTransportType(this.config.getTransport()), transportConfig);

            this.endpoint.libStart();
            if (configureCodecs()) {
                this.stackStarted = true;
                this.callback.onStackStateChanged(true);
            }
        } catch (Exception exc2) {
            AppLog.errorWithException("SipUa", "startStack() : Error while starting pjsip", exc2);
            this.stackStarted = false;
        }
        // Any failure after the endpoint exists, including configureCodecs returning false,
        // destroys and deletes the half-built endpoint, so the next start begins again from
        // libCreate.
        if (!this.stackStarted && this.endpoint != null) {
            try {
                this.endpoint.libDestroy();
                this.endpoint.delete();
            } catch (Exception e) {
                AppLog.errorWithException("SipUa", "startStack() : Error while destroying pjsip", e);
            }
            this.endpoint = null;
        }
        return this.stackStarted;
    }

    /**
     * Returns null while no account has been added.
     */
    String getAccountId() {
        if (this.account != null) {
            return this.account.getIdUri();
        }
        return null;
    }

    Endpoint getEndpoint() {
        return this.endpoint;
    }

    /**
     * epConfig is set only by startStack, so this relies on the stack having been started at least
     * once.
     */
    long getMediaQuality() {
        return this.epConfig.getMedConfig().getQuality();
    }

    AccountSession getAccount() {
        return this.account;
    }

    /**
     * For IPv4, the session's stored value, when non-empty, overwrites the config host. For IPv6,
     * the config switches to IPv6 with TLS6 transport, and any other value leaves the config as it
     * is. The && means addAccount runs only if startStack returned true.
     */
    boolean startWithTransport(SipTypes.IpVersion ipVersion) {
        if (SipTypes.IpVersion.IPv4 == ipVersion) {
            String sipPassword = SessionManager.INSTANCE.getSipPassword();
            if (!TextUtils.isEmpty(sipPassword)) {
                this.config.setHost(sipPassword);
            }
        } else if (SipTypes.IpVersion.IPv6 == ipVersion) {
            this.config.setIpVersion(ipVersion);
            this.config.setTransport(SipTypes.TransportType.TLS6);
        }
        loadNativeLibraries();
        return startStack() && addAccount();
    }

    boolean isStackStarted() {
        return this.stackStarted;
    }

    // Ringback tone: 440 Hz + 480 Hz, 1 s on / 4 s off, looped
    synchronized void playRingback() {
        // A generator is created only when none exists, but createToneGenerator runs on every
        // call. All exceptions are swallowed, including a null endpoint while the stack is down,
        // so failures simply produce no tone.
        ToneDesc tone = new ToneDesc();
        ToneDescVector tones = new ToneDescVector();
        tone.setFreq1((short) 440);
        tone.setFreq2((short) 480);
        tone.setOn_msec((short) 1000);
        tone.setOff_msec((short) 4000);
        tones.add(tone);
        if (this.toneGenerator == null) {
            this.toneGenerator = new ToneGenerator();
        }
        try {
            this.toneGenerator.createToneGenerator();
            this.toneGenerator.play(tones, true);
            this.toneGenerator.startTransmit(this.endpoint.audDevManager().getPlaybackDevMedia());
        } catch (Exception e) {}
    }

    /**
     * Clearing the field makes the next playRingback build a fresh generator.
     */
    synchronized void stopRingback() {
        try {
            if (this.toneGenerator != null) {
                this.toneGenerator.stop();
            }
            this.toneGenerator = null;
        } catch (Exception e) {}
    }

    /**
     * The account is removed before libDestroy. The finally block resets stackStarted and endpoint
     * even if destruction throws, so a later startStack creates a new endpoint.
     * onStackStateChanged(false) is sent only when every step succeeds.
     */
    void stopStack() {
        if (!this.stackStarted) {
            return;
        }
        try {
            removeAccount();
            Runtime.getRuntime().gc();
            this.endpoint.libDestroy();
            this.endpoint.delete();
            this.endpoint = null;
            this.callback.onStackStateChanged(false);
        } catch (Exception e) {
            AppLog.errorWithException("SipUa", "stopStack() : Error while stopping pjsip", e);
        } finally {
            this.stackStarted = false;
            this.endpoint = null;
        }
    }

    /**
     * Forwards each pjsip log entry to AppLog, but only while AppLog.enabled is true.
     */
    private static class PjLogWriter extends LogWriter {
        @Override
        public void write(LogEntry entry) {
            if (AppLog.enabled) {
                AppLog.debug("SipUa", entry.getMsg());
            }
        }
    }

    /**
     * Overrides the transport-state callback only to log the state, whether TLS is established,
     * and the transport type.
     */
    private static class PjEndpoint extends Endpoint {
        @Override
        public void onTransportState(OnTransportStateParam prm) {
            if (AppLog.enabled) {
                AppLog.debug("SipUa", "onTransportState() : transport state = " + prm.getState());
                AppLog.debug("SipUa", "onTransportState() : established = " + prm.getTlsInfo().getEstablished());
                AppLog.debug("SipUa", "onTransportState() : type = " + prm.getType());
            }
        }
    }
}
