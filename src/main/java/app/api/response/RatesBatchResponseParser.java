/*
 * Reads a JSON rates reply into a RecordList of DestinationRate objects, one per requested phone
 * number and rate kind. setPhoneNumbers must be called before handleJson, because parseRates walks
 * that collection to look up each number's object by key. handleJson collects the rates and marks
 * the response successful unless nothing was found and the reply carries the invalid-credentials
 * code. It always sets the records list, which may be empty.
 */
package app.api.response;

import static app.util2.AppLog.debug;
import static app.util2.AppLog.warn;

import android.text.TextUtils;

import com.belrorix.voxox.internal.datatypes.DestinationRate;

import app.model.RecordList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

public class RatesBatchResponseParser extends BaseResponseParser<RecordList> {

    private Collection<String> phoneNumbers;

    /**
     * A present code is recorded as the request id, but only -32021 is reported as an error. Any
     * other numeric code is stored without being treated as an error.
     */
    private boolean parseErrorCode(JSONObject jsonResponse) {
        boolean hasErrors = false;

        String code = jsonResponse.optString("code");
        if (!TextUtils.isEmpty(code)) {
            int intCode = Integer.valueOf(code);
            getResponse().setRequestId(code);

            switch (intCode) {
                case -32021:
                    warn("GetRatesBatchResponseParser", "parse(): api returned an error code -32021 (Invalid credentials)");
                    hasErrors = true;
                    break;
            }
        }

        return hasErrors;
    }

    private void parseRates(JSONObject jsonResponse, ArrayList<DestinationRate> destinationRates) {
        for (String phoneNumber : phoneNumbers) {
            JSONObject phoneJsonObject = jsonResponse.optJSONObject(phoneNumber);

            // A number missing from the reply is logged and skipped, so the records can cover
            // fewer numbers than were requested.
            if (phoneJsonObject == null) {
                debug("GetRatesBatchResponseParser", "parse(): No object found for phone number = " + phoneNumber);
                continue;
            }

            JSONObject destinationRateObject;
            DestinationRate.RateType rateType;

            // first pass reads the call rate, second pass the sms rate
            for (int i = 0; i < 2; i++) {
                if (i == 0) {
                    destinationRateObject = phoneJsonObject.optJSONObject("call");
                    rateType = DestinationRate.RateType.RATE_TYPE_CALL;
                } else {
                    destinationRateObject = phoneJsonObject.optJSONObject("sms");
                    rateType = DestinationRate.RateType.RATE_TYPE_SMS;
                }

                if (destinationRateObject != null) {
                    // Missing keys default to empty strings rather than null.
                    String destinationName = destinationRateObject.optString("destination", "");
                    String country = destinationRateObject.optString("country", "");
                    String countryCode = destinationRateObject.optString("countryCode", "");
                    String region = destinationRateObject.optString("region", "");
                    String price = destinationRateObject.optString("price", "");
                    String discountMinutes = destinationRateObject.optString("discountMinutes", "");
                    String discountPercent = destinationRateObject.optString("discountPercent", "");
                    String forbidden = destinationRateObject.optString("forbidden", "");

                    DestinationRate.Builder builder = new DestinationRate.Builder();

                    builder.setDestinationNumber(phoneNumber);

                    // The rate type is stored as its enum ordinal, so reordering RateType changes
                    // the stored values.
                    builder.setRateType(rateType.ordinal());
                    builder.setDestination(destinationName);
                    builder.setCountry(country);
                    builder.setCountryCode(countryCode);
                    builder.setRegion(region);
                    builder.setPrice(price);
                    builder.setDiscountMinutes(discountMinutes);
                    builder.setDiscountPercent(discountPercent);
                    // Only an exact uppercase Y marks the destination as forbidden.
                    builder.setForbidden("Y".equals(forbidden));

                    destinationRates.add(builder.build());
                }
            }
        }
    }

    @Override
    protected void createResponse() {
        response = new RecordList();
    }

    @Override
    public boolean isListResponse() {
        return true;
    }

    @Override
    public void handleJson(JSONObject v3Object) {
        ArrayList<DestinationRate> destinationRates = new ArrayList<>();

        if (v3Object != null) {
            parseRates(v3Object, destinationRates);

            // An error may be included with the result, so ignore if we did get at least one valid destination.

            if (!destinationRates.isEmpty() || !parseErrorCode(v3Object)) {
                // Reached when any rate was found or the reply lacks -32021. Because of the
                // short-circuit, parseErrorCode runs only when the list is empty. For example,
                // with two numbers each having a call rate, the code is neither checked nor stored
                // as the request id.
                response.setStatus("success");
            }
        }

        // A null reply still leaves an empty list and no success status.
        response.setRecords(destinationRates);
    }

    public void setPhoneNumbers(List<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }
}
