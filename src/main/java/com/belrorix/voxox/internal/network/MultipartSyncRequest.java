package com.belrorix.voxox.internal.network;

import android.text.TextUtils;

import com.belrorix.voxox.internal.datatypes.NameValuePair;
import com.belrorix.voxox.utils.sip.SipDumpLogger;

import app.api.response.ResultResponseParser;
import app.util2.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Synchronous multipart POST that uploads the collected call statistics log.
 */
public final class MultipartSyncRequest {

    private static final String TAG = "MultipartSyncRequest";
    private static final String BOUNDARY = "----VoxoxCallStatistics";

    /**
     * Writes one part: a boundary line, the Content-Disposition header, a blank line, then the
     * value. With a fileName the part also gets a filename and a text/plain Content-Type. The
     * value must not contain the boundary line.
     */
    private static void writePart(StringBuilder body, String name, String fileName, String value) {
        body.append("--").append(BOUNDARY).append("\r\n");
        body.append("Content-Disposition: form-data; name=\"").append(name).append('"');
        if (fileName != null) {
            body.append("; filename=\"").append(fileName).append("\"\r\nContent-Type: text/plain");
        }
        body.append("\r\n\r\n").append(value).append("\r\n");
    }

    /**
     * Uploads the call statistics log; the log is cleared once the server took it.
     * @return true if the server accepted the upload
     */
    public boolean sendMultipartRequest() {
        final String log = SipDumpLogger.getLog();
        // An empty log counts as a successful upload. Nothing is sent and nothing is reset.
        if (TextUtils.isEmpty(log)) {
            return true;
        }
        final StringBuilder body = new StringBuilder();
        for (NameValuePair pair : ApiRequestBuilder.buildCallStatisticsParams()) {
            writePart(body, pair.getName(), null, pair.getValue());
        }
        writePart(body, "statistics", "call_statistics.txt", log);
        // The closing delimiter is the boundary followed by "--", ending the body.
        body.append("--").append(BOUNDARY).append("--\r\n");

        boolean success = false;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(ApiUrls.getRestApiUrl()).openConnection();
            // The connect timeout is 5 s and the read timeout is 20 s.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(20 * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any code below 400, 3xx included, is parsed. A higher code leaves success false.
            if (conn.getResponseCode() < 400) {
                final ResultResponseParser parser = new ResultResponseParser();
                try (InputStream in = conn.getInputStream()) {
                    SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(in), parser);
                }
                success = parser.isSuccessful();
            }
        } catch (IOException e) {
            AppLog.warn(TAG, "sendMultipartRequest() : " + e);
        } catch (Exception e) {
            AppLog.warn(TAG, "sendMultipartRequest() : unreadable reply " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // The log is cleared only when the server reported success, so after a failed upload it is
        // sent again next time.
        if (success) {
            SipDumpLogger.resetLog();
        }
        return success;
    }
}
