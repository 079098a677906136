/*
 * Sends one blocking POST of name-value pairs to a fixed URL and hands the reply to a parser that
 * serves both as SAX content handler and as JSON handler. The body is form-encoded unless
 * setFormat chose JSON before execute runs. execute writes the body and reads the whole reply into
 * responseBody. It then picks a parse path from the status and from handler.isListResponse, and
 * returns 0, 1 or 2. Status, body and parsed JSON stay in the instance for the getters, the parsed
 * object stays in the handler, and failure text goes to SessionManager.
 */
package com.belrorix.voxox.internal.network;

import android.text.TextUtils;

import com.belrorix.voxox.internal.datatypes.NameValuePair;
import com.belrorix.voxox.internal.SessionManager;

import app.api.response.BaseResponseParser;
import app.model.BaseResponse;
import app.util2.AppLog;
import app.util2.AppUtils;
import app.util2.BuildInfo;
import app.util2.MixpanelTracker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Synchronous POST request whose response is handled by the given parser, either as XML or as JSON.
 * By default the body format is {@link BodyFormat#HTTP}.
 */
public final class RestfulHttpSyncRequest <T extends BaseResponse , U extends BaseResponseParser<T>> {

    /**
     * Indicates how the body should be formatted.
     */
    public enum BodyFormat {
        /**
         * Body in HTTP format
         */
        HTTP,

        /**
         * Body in JSON format
         */
        JSON
    }

    private final String url;
    private final List<NameValuePair> items;
    private final U handler;
    private final int connectTimeout;
    private final int readTimeout;

    /**
     * Overwritten by each execute, so after repeated calls on one instance only the last reply is
     * kept here.
     */
    private String responseBody;
    private JSONObject jsonResponse;
    private int responseCode = -1;
    private BodyFormat format = BodyFormat.HTTP;

    // { URL, BODY }
    public RestfulHttpSyncRequest(String url, List<NameValuePair> items, U handler) {
        // The 10 * 1000 becomes readTimeout and the 5000 becomes connectTimeout; both go to
        // HttpURLConnection setters, so they are milliseconds.
        this(url, items, handler, 10 * 1000, 5000);
    }

    // { URL, BODY,  READ_TIMEOUT }
    public RestfulHttpSyncRequest(String url, List<NameValuePair> items, U handler, int readTimeout) {
        // Only the read timeout is chosen by the caller; the connect timeout stays at 5000 ms.
        this(url, items, handler, readTimeout,5000);
    }

    public RestfulHttpSyncRequest(String url, List<NameValuePair> items, U handler, int readTimeout, int connectTimeout) {
        this.url = url;
        this.items = items;
        this.handler = handler;
        this.readTimeout = readTimeout;
        this.connectTimeout = connectTimeout;
    }

    /**
     * Runs after the method and timeouts are set but before getOutputStream opens the connection,
     * which is the last point where request properties can still be added.
     */
    private void configureConnection(HttpURLConnection conn) {
        // no extra connection settings
    }

    /**
     * Reads format at call time, so setFormat must come before execute; JSON goes through
     * AppUtils.toJson, and every other value goes through the form encoder.
     */
    private String encodeBody(List<NameValuePair> items) {
        String result = null;
        try {
            switch (format) {
                case JSON:
                    result = AppUtils.toJson(items);
                    break;

                case HTTP:
                default:
                    result = AppUtils.toUrlEncodedForm(items);
            }
        } catch (UnsupportedEncodingException e) {
            //NA, shouldn't happen - UTF-8 is encoding always available
        }
        return result;
    } // encodeBody


    /**
     * Keeps the parsed object in jsonResponse for getJsonResponse. Returns 0 when the handler
     * reports success or produced no object, and 1 when an object exists but isSuccessful is
     * false. Returns 2, with the exception text stored, when the body is not valid JSON; an HTML
     * error page, for example, gives 2.
     */
    private int parseJsonResponse() {
        int errorCode = 0;
        try {
            jsonResponse = new JSONObject(responseBody);
            handler.handleJson(jsonResponse);
            T responseObject = getResult();
            if ((responseObject != null) && !handler.isSuccessful()) {
                errorCode = 0x01;
            }
        } catch (JSONException e) {
            errorCode = 2;
            reportError(e.getMessage());
        }
        return errorCode;
    }

    /**
     * Parses the response body as XML, with the handler as SAX content handler.
     */
    private void parseXmlResponse() throws ParserConfigurationException, SAXException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        XMLReader xr = sp.getXMLReader();

        // Parsed values build up in the handler itself, which is why execute reads isSuccessful
        // and getValue from it after this returns.
        xr.setContentHandler(handler);
        // external entities resolve to an empty document
        xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        // data must be converted to byte before parsing
        InputStream inputStream;
        try {
            // StandardCharsets exists from API 19 on; older devices get the same UTF-8 bytes
            // through the charset name.
            if (BuildInfo.isKitKatOrLater()) {
                inputStream = new ByteArrayInputStream(responseBody.getBytes(StandardCharsets.UTF_8));
            } else {
                //noinspection CharsetObjectCanBeUsed
                inputStream = new ByteArrayInputStream(responseBody.getBytes("UTF-8"));
            }
            // An IOException is swallowed here, so the caller returns normally with whatever the
            // handler had collected; SAX errors still reach execute.
            xr.parse(new InputSource(inputStream));
            inputStream.close();
        } catch (IOException e) {
            // Ignoring!
        }
    }

    /**
     * Null or empty text is replaced by a generic message, so SessionManager always gets a
     * non-empty string from here.
     */
    private void reportError(String text) {
        if (TextUtils.isEmpty(text)) {
            text = "REST API Unknown error";
        }
        SessionManager.INSTANCE.setLastErrorMessage(text);
    }


    int getResponseCode() {
        return responseCode;
    }


    public JSONObject getJsonResponse() {
        return jsonResponse;
    }

    public T getResult() {
        return handler.getResponse();
    }


    void setFormat(BodyFormat format) {
        this.format = format;
    }

    /**
     * Blocks the calling thread until the reply is read or an error ends the exchange. A 503 reply
     * gives 1. A handler success on a normal status gives 0, and a handler failure gives 1. A read
     * timeout, or an XML parse that throws, keeps 2; for the timeout its message is stored.
     */
    public int execute() {
        AppLog.debug("RestfulHttpSyncRequest", "threadId = " + Thread.currentThread().getId() + ", priority = " + Thread.currentThread().getPriority());

        // URL, BODY and HANDLER must be set
        if ((url == null) || (items == null) || (handler == null)) {
            throw new IllegalStateException("RestfulHttpSyncTask must be initialized properly");
        }
        // set the default / error state
        int errorCode = 2;
        // All three start null so the finally block can tell which ones were actually opened.
        HttpURLConnection conn = null;
        BufferedWriter writer = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(this.url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(this.readTimeout);
            conn.setConnectTimeout(this.connectTimeout);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            configureConnection(conn);

            //Send data
            if (BuildInfo.isKitKatOrLater()) {
                writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8));
            } else {
                //noinspection CharsetObjectCanBeUsed
                writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
            }
            final String body = encodeBody(items);
            writer.write(body);
            writer.flush();
            writer.close();
            // Nulled after its normal close so the finally block does not close it a second time.
            writer = null;

            // Get the server response
            responseCode = conn.getResponseCode();

            // For a status of 400 or more, HttpURLConnection throws from getInputStream, so the
            // error stream is read instead. That stream can be null when the server sent no body,
            // hence the empty stream below.
            InputStream responseStream = (responseCode >= 400) ? conn.getErrorStream() : conn.getInputStream();
            if (responseStream == null) {
                responseStream = new ByteArrayInputStream(new byte[0]);
            }
            // No charset is given, so the platform default applies, which is UTF-8 on Android.
            reader = new BufferedReader(new InputStreamReader(responseStream));

            StringBuilder sb = new StringBuilder();
            // Lines are joined without their line breaks, so a reply of "a\nb" is stored as "ab".
            String line = reader.readLine();
            sb.append(line);

            while (line != null) {
                line = reader.readLine();
                if (line != null) {
                    sb.append(line);
                }
            }
            reader.close();
            reader = null;
            responseBody = sb.toString();

            // Server errors are parsed as XML only to pull out an error text; the result is 1
            // whether or not that parse works.
            if (responseCode >= 500) {

                AppLog.warn("RestfulHttpSyncRequest", "http response = [" + responseCode + "] " + responseBody);

                // Trying to parse XML
                try {
                    parseXmlResponse();
                    reportError(handler.getValue());
                } catch (ParserConfigurationException e) {
                    // Ignoring!
                } catch (SAXException e) {
                    // Ignoring!
                }

                errorCode = 1;
            } else if (handler.isListResponse()) {
                // The handler decides the format: list responses are JSON and take their code from
                // parseJsonResponse, and all others are parsed as XML.
                errorCode = parseJsonResponse();
            } else {
                // If the XML parser throws, errorCode keeps its default of 2 and no error text is
                // stored.
                try {
                    parseXmlResponse();
                    if (handler.isSuccessful()) {
                        errorCode = 0;
                    } else {
                        errorCode = 1;
                        reportError(handler.getValue());
                    }
                } catch (ParserConfigurationException e) {
                    // Ignoring!
                } catch (SAXException e) {
                    // Ignoring!
                }
            }

        } catch (UnknownHostException e) {
            // UnknownHostException is caught before IOException because it is a subclass, and the
            // reverse order would not compile; both keep code 2.
            SessionManager.INSTANCE.setLastErrorMessage(e.getMessage());
        } catch (IOException e) {
            SessionManager.INSTANCE.setLastErrorMessage(e.getMessage());
        } catch (SecurityException e){
            // A SecurityException ends the session and is tracked instead of being stored as error
            // text; the code stays 2.
            SessionManager.INSTANCE.resetSession();
            MixpanelTracker.getInstance().trackInvalidDeviceData("RestfulHttpSyncRequest",
                    "SecurityException", "execute() SecurityException permission denied (missing INTERNET permission?)");
        } finally {
            // Runs on every path; writer and reader are closed here only if an exception skipped
            // their normal close.
            if (conn != null) {
                conn.disconnect();
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // Ignoring!
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Ignoring!
                }
            }
        }
        return errorCode;
    }
}
