/*
 * Builds no response at all: createResponse stores null, getResponse returns null, and every XML
 * element is declined.
 */
package app.api.response;

import app.model.BaseResponse;

public class EmptyResponseParser extends BaseResponseParser<BaseResponse> {

    @Override
    protected void createResponse() {
        response = null;
    }

    @Override
    public BaseResponse getResponse() {
        return null;
    }

    @Override
    public boolean isListResponse() {
        return true;
    }

    @Override
    public boolean handleElement(String qName) {
        return false;
    }
}
