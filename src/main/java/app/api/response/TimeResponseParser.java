/*
 * Fills a LegacyResponse from element text: "response" becomes the message and "time" becomes the
 * id, after the base class has first chance at each element.
 */
package app.api.response;

import app.model.LegacyResponse;

public class TimeResponseParser extends BaseResponseParser<LegacyResponse> {

    @Override
    protected void createResponse() {
        response = new LegacyResponse();
    }

    @Override
    public boolean handleElement(String qName) {
        boolean success = super.handleElement(qName);
        if (success) {
            return success;
        }
        success = true;
        if ("response".equalsIgnoreCase(qName)) {
            response.setLegacyMessage(getBuffer().toString());
        } else if ("time".equalsIgnoreCase(qName)) {
            // Long.decode accepts decimal, 0x hex or leading-zero octal, so "010" gives 8;
            // non-numeric text throws NumberFormatException.
            response.setLegacyId(Long.decode(getBuffer().toString()));
        } else {
            success = false;
        }

        // cleanup needed data

        clearBuffer();

        return success;
    }

}
