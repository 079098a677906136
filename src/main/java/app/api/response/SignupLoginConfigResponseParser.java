/*
 * Builds a LoginForm from a JSON config and wraps it in a DetailResponse. The Signup and Login
 * arrays each contribute only their first object, and the Environment object adds two more values.
 * A missing section simply leaves its fields unset, and the status is set to success whatever was
 * found.
 */
package app.api.response;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.DetailResponse;
import com.belrorix.voxox.internal.datatypes.LoginForm;

public class SignupLoginConfigResponseParser extends BaseResponseParser<DetailResponse> {

    @Override
    protected void createResponse() {
        response = new DetailResponse();
    }

    @Override
    public void handleJson(JSONObject object) {

        LoginForm form = new LoginForm(false);

        JSONArray jsonArray = JsonHelper.getJsonArray("Signup", object);

        // grab the signup info
        if (jsonArray != null && jsonArray.length() >= 1) {

            // Only index 0 is read, so later entries are ignored; the length check above keeps
            // this call from asking for an element that isn't there.
            JSONObject signUpObject = JsonHelper.getJsonObjectAt(0, jsonArray);

            if (null != signUpObject) {
                form.setSignupSource(signUpObject.optString("type"));
                form.setSignupTarget(signUpObject.optString("signupUrl"));
            }
        }

        // grab the login info
        jsonArray = JsonHelper.getJsonArray("Login", object);

        if (jsonArray != null && jsonArray.length() >= 1) {

            JSONObject loginObject = JsonHelper.getJsonObjectAt(0, jsonArray);

            if (null != loginObject) {
                form.setLoginType(loginObject.optString("type"));
                form.setUsername(loginObject.optString("providerCode"));
                form.setCountryCode(loginObject.optString("loginUrl"));
                form.setPhoneNumber(loginObject.optString("logoUrl"));
            }
        }

        // optJSONObject yields null when Environment is absent or is not an object, and the check
        // below handles that case.
        final JSONObject eobject = object.optJSONObject("Environment");

        // grab the environment info
        if (eobject != null) {

            form.setEmail(eobject.optString("mixpanelToken"));
            form.setMobileNumber(eobject.optString("portalEndpoint"));
        }

        // finish up with setting the data
        response.setStatus("success");
        response.setDetail(form);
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
