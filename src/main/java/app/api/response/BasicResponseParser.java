/*
 * Supplies an empty PlaceholderResponse for the base parser to fill, and leaves every element to
 * the base class's handling.
 */
package app.api.response;

import app.model.PlaceholderResponse;

public class BasicResponseParser extends BaseResponseParser<PlaceholderResponse> {

    @Override
    protected void createResponse() {
        response = new PlaceholderResponse();
    }

    @Override
    public boolean handleElement(String qName) {
        return super.handleElement(qName);
    }

}
