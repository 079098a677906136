/*
 * Base SAX handler that collects element text and copies the common fields (status, message, code,
 * response, type) onto a response object that each subclass creates. The constructor calls
 * createResponse, startDocument creates the text buffer, characters appends text to it, and each
 * closing element is passed by local name to handleElement. The buffer is null until startDocument
 * runs, so parsing must begin there.
 */
package app.api.response;

import app.model.BaseResponse;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public abstract class BaseResponseParser<T extends BaseResponse> extends DefaultHandler {
    protected T response;

    public StringBuffer buffer;

    public BaseResponseParser() {
        // This runs inside the superclass constructor, before the subclass's own field
        // initializers, so createResponse must not depend on them.
        createResponse();
    }

    public static boolean parseBoolean(String val) {
        // Matching ignores case, so "YES" or "T" gives true; any other text, including "" and "n",
        // gives false, and a null value throws.
        if (val.equalsIgnoreCase("y") || val.equalsIgnoreCase("1")
                || val.equalsIgnoreCase("yes") || val.equalsIgnoreCase("t")
                || val.equalsIgnoreCase("true"))
            return true;
        else {
            return false;
        }
    }

    public static int parseInt(String val) {
        // Non-numeric text such as "12a" throws NumberFormatException.
        return Integer.parseInt(val);
    }

    public void clearBuffer() {
        buffer.setLength(0);
    }

    public StringBuffer getBuffer() {
        return buffer;
    }

    @Override
    public void characters(char ch[], int start, int length) {
        buffer.append(ch, start, length);
    }

    public String getValue() {
        return response.getMessage();
    }

    protected abstract void createResponse();

    public T getResponse() {
        return response;
    }

    @Override
    public void endElement(String uri,
                           String localName,
                           String qName) {
        handleElement(localName);
    }

    public boolean isListResponse() {
        return false;
    }

    public boolean isSuccessful() {
        return response.isSuccess();
    }

    private boolean handleCommonField(String name) {
        boolean result = true;
        if (name.equals("status")) {
            response.setStatus(getBuffer().toString());
        } else if (name.equals("message")) {
            response.setMessage(getBuffer().toString());
        } else if (name.equals("code")) {
            // The "code" element is stored as the request id.
            response.setRequestId(getBuffer().toString());
        } else if (name.equals("response")) {
            response.setLegacyTag(getBuffer().toString());
        } else if (name.equals("type")) {
            response.setLegacyLabel(getBuffer().toString());
        } else {
            // An unmatched name leaves the buffer uncleared, so its text stays and joins the next
            // element's text unless a subclass clears it.
            result = false;
        }

        if (result) {
            clearBuffer();
        }
        return result;
    }

    public boolean handleElement(String name) {
        return handleCommonField(name);
    }

    @Override
    public void startDocument() {
        buffer = new StringBuffer();
        buffer.setLength(0);
    }

    @Override
    public void endDocument() {
    }

    public void handleJson(JSONObject json) {
    }

    @Override
    public void startElement(String uri,
                             String localName,
                             String qName,
                             Attributes attributes) {
    }
}
