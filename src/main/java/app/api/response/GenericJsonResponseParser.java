/*
 * Reads a JSON reply into a BaseResponse from its result object. If success is true, the status
 * becomes success; otherwise the numeric errors.errorCode is stored. A missing result object only
 * logs a warning and leaves the response as created.
 */
package app.api.response;

import org.json.JSONObject;

import app.model.BaseResponse;
import app.util2.AppLog;

public class GenericJsonResponseParser extends EmptyResponseParser {

    private int parseErrorCode(JSONObject obj) {

        int errorCode = 0;

        if (obj != null) {

            final JSONObject eobj = obj.optJSONObject("errors");

            if (eobj != null) {
                // optInt gives 0 when errorCode is absent, and a missing errors object also leaves
                // 0.
                errorCode = eobj.optInt("errorCode");
            }
        }
        return errorCode;
    }

    @Override
    protected void createResponse() {
        response = new BaseResponse();
    }

    @Override
    public BaseResponse getResponse() {
        return response;
    }

    @Override
    public void handleJson(JSONObject theObject) {

        final JSONObject important = theObject.optJSONObject("result");

        if (important != null) {

            // optBoolean yields false when success is absent, so such a result counts as a
            // failure. For example, result {"errors":{"errorCode":17}} stores error code 17.
            if (important.optBoolean("success")) {
                response.setStatus("success");

            } else {

                int errorCode = parseErrorCode(important);
                response.setErrorCode(errorCode);

                AppLog.warn("GenericJsonResponseParser", "parseJson() : Failed");
            }

        } else {
            AppLog.warn("GenericJsonResponseParser", "parseJson() : JsonException occurred, result object was not found in response");
        }
    }

}
