/*
 * Reads a token out of the "response" element text into a NoteResponse's note, but only once
 * startElement has seen a "getWebViewToken" element.
 */
package app.api.response;

import app.model.NoteResponse;

import org.xml.sax.Attributes;

public final class WebViewTokenParser extends BaseResponseParser<NoteResponse> {

    /**
     * Set by startElement and never reset, so it stays true for every later element parsed by the
     * same instance.
     */
    private boolean webViewTokenRequested;

    @Override
    protected void createResponse() {
        response = new NoteResponse();
    }

    @Override
    public boolean handleElement(String qName) {
        boolean success;

        if ("response".equalsIgnoreCase(qName) && webViewTokenRequested) {
            success = true;
            String webViewToken = getBuffer().toString();

            response.setNote(webViewToken);
        } else {
            success = super.handleElement(qName);
        }

        // cleanup needed data

        clearBuffer();

        return success;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        // Matches on localName regardless of case and only sets the flag; nothing is passed on to
        // the base class's startElement.
        if ("getWebViewToken".equalsIgnoreCase(localName)) {
            webViewTokenRequested = true;
        }
    }

}
