/*
 * Parses an init-options XML reply into a plain BaseResponse and records no fields beyond what the
 * base class handles.
 */
package app.api.response;

import app.model.BaseResponse;

public final class InitOptionsResponseParser extends BaseResponseParser<BaseResponse> {

    @Override
    protected void createResponse() {
        response = new BaseResponse();
    }

    @Override
    public boolean handleElement(String qName) {

        // pick up the base response
        boolean consumed = super.handleElement(qName);

        if (consumed) {
            return consumed;
        }

        // Any tag the base class leaves is reported as consumed here, and its buffered text is
        // discarded.
        consumed = true;

        if ("getInitOptions".equalsIgnoreCase(qName)) {

        }

        this.clearBuffer();

        return consumed;
    }

}
