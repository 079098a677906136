/*
 * Fills a LabeledDurationResponse: "timestamp" text is converted to milliseconds through
 * AppUtils.parsePacificToMillis and stored as the duration, and "messageId" text becomes the
 * label.
 */
package app.api.response;

import app.model.LabeledDurationResponse;
import app.util2.AppUtils;

public class TimestampParser extends BaseResponseParser<LabeledDurationResponse> {

    @Override
    protected void createResponse() {
        response = new LabeledDurationResponse();
    }

    @Override
    public boolean handleElement(String qName) {
        boolean success = super.handleElement(qName);
        // Elements the base class handles return at once, so the buffer is cleared only for
        // elements handled or rejected here.
        if (success) {
            return success;
        }
        success = true;
        if (qName.equalsIgnoreCase("timestamp")) {
            response.setDuration(AppUtils.parsePacificToMillis(getBuffer().toString()));
        } else if (qName.equalsIgnoreCase("messageId")) {
            response.setLabel(getBuffer().toString());
        } else {
            success = false;
        }

        // cleanup needed data

        clearBuffer();

        return success;
    }

}
