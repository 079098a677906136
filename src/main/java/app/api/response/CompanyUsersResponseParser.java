/*
 * Collects user records from a streamed XML response into an EntryList. startElement opens a fresh
 * builder for each element whose name contains "key_". handleElement copies the text of each known
 * child element into that builder as the child closes, and when the key element itself closes it
 * builds the record and appends it to users. endDocument then hands the accumulated list to the
 * response, so the response must already exist by then.
 */
package app.api.response;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

import app.model.EntryList;
import com.belrorix.voxox.internal.datatypes.ExtensionInfo;

public final class CompanyUsersResponseParser extends BaseResponseParser<EntryList> {

    /**
     * Grows by one record per closed key element, in document order, and nothing in this class
     * empties it, so one parser instance keeps records from every document it reads.
     */
    private final List<ExtensionInfo> users = new ArrayList<>();

    /**
     * Holds the builder for the record currently open; field elements that arrive before any key
     * element would find it null, so they must be nested inside one.
     */
    private ExtensionInfo.ExtensionInfoBuilder currentUser;

    /**
     * Matches by substring rather than prefix: both "key_7" and "monkey_7" count as key tags.
     */
    private boolean isKeyTag(String tagName) {
        return tagName.contains("key_");
    }

    @Override
    protected void createResponse() {
        response = new EntryList();
    }

    @Override
    public void endDocument() {
        response.setEntries(users);
    }

    @Override
    public boolean handleElement(String qName) {

        // pick up the base response
        boolean consumed = super.handleElement(qName);

        if (!consumed) {

            // Assumes the tag belongs to this parser; only the final else branch turns this back
            // to false.
            consumed = true;

            if ("statusId".equalsIgnoreCase(qName)) {
                currentUser.setStatusId(parseInt(this.getBuffer().toString()));

            } else if ("enabled".equalsIgnoreCase(qName)) {
                currentUser.setEnabled(parseBoolean(this.getBuffer().toString()));

            } else if ("isDept".equalsIgnoreCase(qName)) {
                currentUser.setDept(parseBoolean(this.getBuffer().toString()));

            } else if ("companyUserId".equalsIgnoreCase(qName)) {
                currentUser.setCompanyUserId(this.getBuffer().toString());

            } else if ("firstName".equalsIgnoreCase(qName)) {
                currentUser.setFirstName(this.getBuffer().toString());

            } else if ("lastName".equalsIgnoreCase(qName)) {
                currentUser.setLastName(this.getBuffer().toString());

            } else if ("mobileAppEnabled".equalsIgnoreCase(qName)) {
                currentUser.setMobileAppEnabled(parseInt(this.getBuffer().toString()));

            } else if ("abbreviatedDialingId".equalsIgnoreCase(qName)) {
                currentUser.setAbbreviatedDialingId(parseInt(this.getBuffer().toString()));

            } else if ("dialedNumber".equalsIgnoreCase(qName)) {
                currentUser.setDialedNumber(this.getBuffer().toString());

            } else if ("followMeGroupId".equalsIgnoreCase(qName)) {
                currentUser.setFollowMeGroupId(parseInt(this.getBuffer().toString()));

            } else if ("dnd".equalsIgnoreCase(qName)) {
                currentUser.setDnd(parseInt(this.getBuffer().toString()));

            } else if ("followMeGroupCount".equalsIgnoreCase(qName)) {
                currentUser.setFollowMeGroupCount(parseInt(this.getBuffer().toString()));

            } else if ("offnetNumber".equalsIgnoreCase(qName)) {
                currentUser.setOffnetNumber(this.getBuffer().toString());

            } else if (isKeyTag(qName)) {
                // The closing key tag ends a record, so the fields collected since the matching
                // startElement are built into one ExtensionInfo here.
                users.add(currentUser.build());

            } else {
                consumed = false;
            }
        }

        // Clearing after every end tag, matched or not, stops one element's text from being
        // prefixed to the next element's value.
        this.clearBuffer();

        return consumed;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Each key element replaces the builder, so a previous builder whose key tag never closed
        // is dropped unbuilt.
        if (isKeyTag(localName)) {
            currentUser = new ExtensionInfo.ExtensionInfoBuilder();
        }
    }
}
