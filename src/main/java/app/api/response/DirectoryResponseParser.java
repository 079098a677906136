/*
 * Turns the JSON "directory" array of a response into ContactEntry items on an ItemList.
 * handleJson walks the array by index and passes each element to parseEntry, which copies named
 * fields onto one entry and appends it. Every XML element is declined, so only the JSON path fills
 * the list.
 */
package app.api.response;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.ItemList;
import com.belrorix.voxox.internal.datatypes.ContactEntry;

public class DirectoryResponseParser extends BaseResponseParser<ItemList> {

    private void parseEntry(JSONObject object) {

        // Null slots in the array are skipped silently, so the item count can be smaller than the
        // array length.
        if (object != null) {

            ContactEntry contactEntry = new ContactEntry();

            // The flag arrives as a string and is parsed once, then stored as the entry's primary
            // flag.
            boolean enabled = parseBoolean(JsonHelper.getString("enabled", object));

            contactEntry.setLabel(JsonHelper.getString("companyUserId", object));
            contactEntry.setNumber(JsonHelper.getString("companyId", object)); // companyId
            contactEntry.touchNote(JsonHelper.getString("companyUserDid", object)); // companyUserDid
            contactEntry.setPrimary(enabled);

            contactEntry.setType(JsonHelper.getString("statusId", object));
            contactEntry.setId(JsonHelper.getString("extension", object)); // extension
            contactEntry.setExtra(JsonHelper.getString("login", object)); // login
            contactEntry.setFirstName(JsonHelper.getString("firstName", object));
            contactEntry.setLastName(JsonHelper.getString("lastName", object));

            contactEntry.setPhotoUrl(JsonHelper.getString("email", object)); // email
            contactEntry.setPhoneNumber(JsonHelper.getString("mobileNumber", object)); // mobileNumber
            contactEntry.setStatus(JsonHelper.getString("partnerId", object)); // partnerId
            contactEntry.setCountryCode(JsonHelper.getString("statusName", object));
            contactEntry.setNote(JsonHelper.getString("statusCode", object));

            response.addItem(contactEntry);

        }

    }

    @Override
    protected void createResponse() {
        response = new ItemList();
    }

    @Override
    public void handleJson(JSONObject result) {

        final JSONArray jsonArray = JsonHelper.getJsonArray("directory", result);

        // When the directory array is missing, the list stays empty and no status is set here.
        if (null != jsonArray) {

            final int count = jsonArray.length();

            for (int i = 0; i < count; i++) {
                JSONObject object = JsonHelper.getJsonObjectAt(i, jsonArray);
                parseEntry(object);
            }
            // Runs after the loop even for an empty array, so zero entries still report success.
            response.setStatus("success");
        }

    }

    @Override
    public boolean isListResponse() {
        return true;
    }

    @Override
    public boolean handleElement(String element) {
        return false;
    }

}
