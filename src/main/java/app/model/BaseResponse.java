/*
 * Holds the fields shared by every response: status text, message, request ID and error code, plus
 * a success flag derived from the status.
 */
package app.model;

import android.text.TextUtils;

public class BaseResponse {

    private String status, message;
    private String requestId;
    private int errorCode = 0;
    private boolean success = false;

    public BaseResponse() {
        System.currentTimeMillis();
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Parses the request ID as a decimal int, giving 0 when it is null, empty or not numeric: "42"
     * gives 42, "abc" gives 0.
     */
    public int getRequestIdAsInt() {
        int id = 0;
        if(!TextUtils.isEmpty(getRequestId())) {
            try {
                id = Integer.parseInt(getRequestId());
            } catch (NumberFormatException e) {
                // not numeric, stays 0
            }
        }
        return id;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setLegacyTag(String id) {
    }

    public void setStatus(String status) {
        this.status = status;
        // Recomputes success on every call, ignoring case, so "SUCCESS" sets it true and "failed"
        // sets it false; status must not be null here.
        success = getStatus().equalsIgnoreCase("success");
    }

    public void setLegacyLabel(String label) {

    }

    public boolean isSuccess() {
        return success;
    }
}
