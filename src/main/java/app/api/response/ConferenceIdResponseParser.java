/*
 * Reads a single conferenceid element from an XML response into the name of a NameResponse, and
 * leaves every tag the base class claims to it.
 */
package app.api.response;

import app.model.NameResponse;

public class ConferenceIdResponseParser extends BaseResponseParser<NameResponse> {

    @Override
    protected void createResponse() {
        response = new NameResponse();
    }

    @Override
    public boolean handleElement(String qName) {

        // pick up the base response
        boolean retVal = super.handleElement(qName);

        // This early return skips the clearBuffer call below.
        if (retVal) {
            return retVal;
        }

        retVal = true;

        if (qName.equalsIgnoreCase("conferenceid")) {
            response.setName(this.getBuffer().toString());

        } else {
            retVal = false;
        }

        this.clearBuffer();

        return retVal;
    }
}
