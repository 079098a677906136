/*
 * Keeps a process-wide text log in a static StringBuilder and reads call-statistics settings from
 * SIP INFO JSON. processCallStatistics decides from the state field whether diagnostics are on,
 * passes a timeout to SessionManager, and clears the log when they are off.
 */
package com.belrorix.voxox.utils.sip;

import app.api.response.JsonHelper;
import app.util2.AppLog;

import com.belrorix.voxox.internal.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SipDumpLogger {

    /**
     * resetLog replaces this builder rather than clearing it, so a string obtained earlier from
     * getLog is unaffected.
     */
    private static StringBuilder log = new StringBuilder();

    public static void resetLog() {
        log = new StringBuilder();
    }

    public static String getLog() {
        return log.toString();
    }

    public static void processCallStatistics(final String sipInfoData) {
        try {
            final JSONObject root = new JSONObject(sipInfoData);
            final JSONObject jsonStats = JsonHelper.getJsonObject("call_statistics", root);
            if (jsonStats != null) {
                final int state = JsonHelper.getInt("state", jsonStats);
                int timeout = 0;
                // Only state 1 enables diagnostics; any other state clears the log and passes a
                // timeout of 0.
                if (1 == state) {
                    timeout = JsonHelper.getInt("timeout", jsonStats);
                    AppLog.debug( "CallStatisticsUtils", "timeout = " + timeout);
                    if (0 >= timeout) {
                        // a non-positive timeout falls back to 1
                        timeout = 1;
                    }
                } else {
                    SipDumpLogger.resetLog();
                }

                AppLog.debug( "CallStatisticsUtils", "state = " + state + ", timeout = " + timeout);

                SessionManager.INSTANCE.setCallDiagnosticsTimeout(timeout);
            }
        } catch (final JSONException e) {
            AppLog.debug( "CallStatisticsUtils", "Exception = " + e.getMessage());
        }
    }

    /**
     * Returns true only when the input parses as JSON and contains a call_statistics object.
     */
    public static boolean hasCallStatistics(final String sipInfoData) {
        try {
            final JSONObject root = new JSONObject(sipInfoData);
            if (JsonHelper.getJsonObject("call_statistics", root) != null) {
                return true;
            }
        } catch (final JSONException e) {
        }
        return false;
    }

    public static void appendMosLog(final String mos, final long timestamp) {
        // The mos argument is written first, then "MOS: " followed by the timestamp, then a
        // newline.
        final String mosValue = String.format("MOS: %d", timestamp);
        log.append(mos).append(mosValue).append("\n");
    }

}
