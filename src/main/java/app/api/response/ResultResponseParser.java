/*
 * Produces a plain BaseResponse whose content comes only from the base class's element handling;
 * getResponse returns that object unchanged.
 */
package app.api.response;

import app.model.BaseResponse;

public class ResultResponseParser extends BaseResponseParser<BaseResponse> {

    @Override
    protected void createResponse() {
        response = new BaseResponse();
    }

    @Override
    public BaseResponse getResponse() {
        return response;
    }

    @Override
    public boolean handleElement(String qName) {
        return super.handleElement(qName);
    }
}
