/*
 * Builds an AccountInfo from an XML account reply that arrives through SAX-style callbacks.
 * startElement raises section flags and creates the route or company account that later fields
 * will fill. handleElement first offers each element to the base parser, then passes it to one
 * section method chosen by the active flag, or else maps it to a top-level setter, and finally
 * clears the buffer. Field values wait in members until a key_ or callerId element turns them into
 * an entry, so an item's value elements must be handled before that element. endDocument hands the
 * collected routes, reach-me entries and caller ids to the response.
 */
package app.api.response;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

import app.model.AccountInfo;
import app.util2.AppLog;
import com.belrorix.voxox.internal.datatypes.CallerIdEntry;
import com.belrorix.voxox.internal.datatypes.DidRoute;
import com.belrorix.voxox.internal.datatypes.FindMeNumber;
import com.belrorix.voxox.internal.datatypes.SenderIdList;

/**
 * The three collections only grow and nothing here empties them, so each document needs a fresh
 * instance.
 */
public final class AccountInfoResponseParser extends BaseResponseParser<AccountInfo> {

    /**
     * Hold the last name and e164 text read inside callerIds. They are not reset between entries,
     * so a callerId with no name child reuses the previous entry's name.
     */
    private String callerName;
    private String callerNumber;
    private final List<FindMeNumber> reachMeEntries = new ArrayList<>();
    /**
     * Created at each key_ start inside senderIds and filled by parseRouteTag and parseAccountTag.
     * It is added to routes when that key_ element is handled.
     */
    private DidRoute currentRoute;
    private final List<CallerIdEntry> callers = new ArrayList<>();
    /**
     * Hold the fields of the reach-me entry being read, and they carry over between entries. For
     * example, if key_0 has label Home and key_1 has no label, key_1 is built with Home as well.
     */
    private int priority;
    private boolean enabled;
    private String label;
    private String offnetNumber;
    private int timeout;
    /**
     * Replaced at each srcCompanyAccount or destCompanyAccount start inside senderIds.
     * parseAccountTag writes into it, so it must exist before any account field is handled.
     */
    private DidRoute.CompanyAccount currentAccount;
    private final SenderIdList routes = new SenderIdList();
    /**
     * Set at the findmeNumbers start and never cleared in this class. It only decides whether
     * deviceSettings, reachMeNumbers and routeType starts open their sections.
     */
    private boolean inFindmeNumbers;
    /**
     * Each section flag is raised in startElement and lowered when its own section element is
     * handled. handleElement checks the flags in a fixed priority order.
     */
    private boolean inReachMeNumbers;
    private boolean inDeviceSettings;
    private boolean inRouteType;
    private boolean inCallerIds;
    private boolean inSenderIds;
    private boolean inSrcCompanyAccount;
    private boolean inDestCompanyAccount;

    /**
     * Copies the five current field values into a new FindMeNumber. It is called once for each
     * key_ element inside reachMeNumbers.
     */
    private FindMeNumber buildReachMeEntry() {

        final FindMeNumber.FindMeNumberBuilder builder = new FindMeNumber.FindMeNumberBuilder();
        builder.setOffnetNumber(offnetNumber);
        builder.setLabel(label);
        builder.setEnabled(enabled);
        builder.setPriority(priority);
        builder.setTimeout(timeout);

        return builder.build();
    }

    /**
     * The match is exact but ignores case, so CallerIds also counts.
     */
    private boolean isCallerIdsTag(String tagName) {
        return "callerIds".equalsIgnoreCase(tagName);
    }

    private boolean isCallerIdTag(String tagName) {
        // contains is case-sensitive: callerId and callerId_3 match, callerIds is excluded by the
        // exact check, and CALLERID does not match.
        return tagName.contains("callerId") && !isCallerIdsTag(tagName);
    }

    private boolean isKeyTag(String tagName) {
        // Any name holding key_, such as key_0, marks the end of a list item, and the active
        // section decides what that item is.
        return tagName.contains("key_");
    }

    /**
     * Handles elements inside callerIds and returns false for any other name, so handleElement
     * reports that element as not consumed. Because isCallerIdTag excludes callerIds, the first
     * and last branches never both match.
     */
    private boolean parseCallerTag(String qName) {

        boolean consumed = false;

        if (isCallerIdTag(qName)) {
            // Pairs the e164 and name read most recently, so both must be handled before this
            // callerId for the pair to belong to it.
            callers.add(new CallerIdEntry(callerNumber, callerName));
            consumed = true;

        } else if ("number".equalsIgnoreCase(qName)) {
            // The number wrapper carries no value of its own; its e164 child supplies
            // callerNumber.
            consumed = true;

        } else if ("name".equalsIgnoreCase(qName)) {
            callerName = this.getBuffer().toString();
            consumed = true;

        } else if ("e164".equalsIgnoreCase(qName)) {
            callerNumber = this.getBuffer().toString();
            consumed = true;

        } else if (isCallerIdsTag(qName)) {
            // Leaving the section lets later elements reach the top-level mapping again.
            inCallerIds = false;
            consumed = true;
        }

        return consumed;
    }

    /**
     * Inside deviceSettings only enabled stores a value, and it sets the account's active flag
     * rather than a reach-me field. timeout is accepted and dropped.
     */
    private boolean parseDeviceSettingTag(String qName) {

        boolean consumed = false;

        if ("timeout".equalsIgnoreCase(qName)) {
            consumed = true;

        } else if ("enabled".equalsIgnoreCase(qName)) {
            // This local shadows the enabled field, so the reach-me entry state is left as it was.
            boolean enabled = parseBoolean(this.getBuffer().toString());
            response.setActive(enabled);
            consumed = true;

        } else if ("deviceSettings".equalsIgnoreCase(qName)) {
            inDeviceSettings = false;
            consumed = true;

        }

        return consumed;
    }

    private boolean parseReachMeTag(String qName) {

        boolean consumed = false;

        // Each key_ element closes one reach-me item, which is built from the field values read
        // before it.
        if (isKeyTag(qName)) {

            // add the reach me entry
            FindMeNumber reachMeEntry = buildReachMeEntry();

            if (null != reachMeEntry) {
                reachMeEntries.add(reachMeEntry);
            }

            consumed = true;

        } else if ("offnetNumber".equalsIgnoreCase(qName)) {
            offnetNumber = this.getBuffer().toString();
            consumed = true;

        } else if ("label".equalsIgnoreCase(qName)) {
            label = this.getBuffer().toString();
            consumed = true;

        } else if ("enabled".equalsIgnoreCase(qName)) {
            enabled = parseBoolean(this.getBuffer().toString());
            consumed = true;

        } else if ("priority".equalsIgnoreCase(qName)) {
            priority = parseInt(this.getBuffer().toString());
            consumed = true;

        } else if ("timeout".equalsIgnoreCase(qName)) {
            timeout = parseInt(this.getBuffer().toString());
            consumed = true;

        } else if ("reachMeNumbers".equalsIgnoreCase(qName)) {
            inReachMeNumbers = false;
            consumed = true;
        }

        return consumed;
    }

    /**
     * Only the routeType element itself is recognised. Any other name inside the section returns
     * false and leaves inRouteType set.
     */
    private boolean parseRouteTypeTag(String qName) {

        boolean retVal = false;

        if ("routeType".equalsIgnoreCase(qName)) {

            // set the retry count
            String value = this.getBuffer().toString();

            // Empty text only logs a warning and keeps the response's current retry count. Other
            // text goes to Integer.parseInt, which throws NumberFormatException for text such as
            // abc.
            if (!TextUtils.isEmpty(value)) {
                response.setRetryCount(Integer.parseInt(value));

            } else {

                String tag = "DataSummaryResponseParser";
                String message = "DataSummaryResponseParser.setValues().parseRouteType() : route-type node is empty = " + value;

                AppLog.warn(tag, message);
            }

            // Cleared on both paths so that later elements leave the section.
            inRouteType = false;
            retVal = true;
        }

        return retVal;
    }

    /**
     * Fills currentAccount while a source or destination account block is open. accountTypeCode
     * and did are accepted but not stored, and e164 supplies the account's did.
     */
    private boolean parseAccountTag(String qName) {

        boolean retVal = false;

        if (qName.equalsIgnoreCase("id")) {
            currentAccount.setId(parseInt(this.getBuffer().toString()));
            retVal = true;

        } else if (qName.equalsIgnoreCase("accountTypeCode")) {
            retVal = true; // ignored

        } else if (qName.equalsIgnoreCase("name")) {
            currentAccount.setName(this.getBuffer().toString());
            retVal = true;

        } else if (qName.equalsIgnoreCase("did")) {
            retVal = true; // ignored

        } else if (qName.equalsIgnoreCase("e164")) {
            currentAccount.setDid(this.getBuffer().toString());
            retVal = true;

        } else if (qName.equalsIgnoreCase("didLookup")) {
            currentAccount.setDidLookup(this.getBuffer().toString());
            retVal = true;

        } else if (qName.equalsIgnoreCase("created")) {
            currentAccount.setCreated(this.getBuffer().toString());
            retVal = true;

        } else if (qName.equalsIgnoreCase("modified")) {
            currentAccount.setModified(this.getBuffer().toString());
            retVal = true;

        } else if ("srcCompanyAccount".equalsIgnoreCase(qName)) {
            // The closing element attaches the finished account to the current route, so
            // currentRoute must already exist from a key_ start.
            inSrcCompanyAccount = false;
            currentRoute.setSrcCompanyAccount(currentAccount);
            retVal = true;

        } else if ("destCompanyAccount".equalsIgnoreCase(qName)) {
            inDestCompanyAccount = false;
            currentRoute.setDstCompanyAccount(currentAccount);
            retVal = true;
        }

        return retVal;
    }

    /**
     * Fills currentRoute for senderIds elements outside any account block. The key_ element adds
     * the route to routes, so a route's fields must be handled before it.
     */
    private boolean parseRouteTag(String qName) {

        boolean retVal = false;

        if (isKeyTag(qName)) {
            routes.add(currentRoute);
            retVal = true;

        } else if ("didRouteId".equalsIgnoreCase(qName)) {
            currentRoute.setRouteId(parseInt(this.getBuffer().toString()));
            retVal = true;

        } else if ("didRouteTypeCode".equalsIgnoreCase(qName)) {
            currentRoute.setRouteType(this.getBuffer().toString());
            retVal = true;

        } else if ("isDefault".equalsIgnoreCase(qName)) {
            currentRoute.setDefaultRoute(parseBoolean(this.getBuffer().toString()));
            retVal = true;

        } else if ("srcCompanyAccountId".equalsIgnoreCase(qName)) {
            currentRoute.setSrcCompanyAccountId(parseInt(this.getBuffer().toString()));
            retVal = true;

        } else if ("destCompanyAccountId".equalsIgnoreCase(qName)) {
            currentRoute.setDstCompanyAccountId(parseInt(this.getBuffer().toString()));
            retVal = true;

        } else if ("srcCompanyAccount".equalsIgnoreCase(qName)) {
            // This branch is reached only when the matching account flag is not set, and the
            // element is consumed with no effect.
            retVal = true;

        } else if ("destCompanyAccount".equalsIgnoreCase(qName)) {
            retVal = true;

        } else if ("senderIds".equalsIgnoreCase(qName)) {
            // Closing senderIds stops route parsing but leaves the account flags as they are.
            inSenderIds = false;
            retVal = true;
        }

        return retVal;
    }

    @Override
    protected void createResponse() {
        response = new AccountInfo();
    }

    @Override
    public void endDocument() {
        // Runs at the end of the document, so the response must already exist from createResponse.
        response.setWallet(routes);
        response.setNumbers(reachMeEntries);
        response.setContacts(callers);
    }

    @Override
    public boolean handleElement(String qName) {

        // pick up the base response
        boolean consumed = super.handleElement(qName);

        if (!consumed) {

            // consumed starts true and only the final else resets it. A section method's own false
            // result is passed on unchanged.
            consumed = true;

            // Order matters here: an element such as enabled or timeout is read by the first
            // active section. While any section is active, none of the top-level names below are
            // considered.
            if (inDeviceSettings) {
                consumed = parseDeviceSettingTag(qName);

            } else if (inReachMeNumbers) {
                consumed = parseReachMeTag(qName);

            } else if (inRouteType) {
                consumed = parseRouteTypeTag(qName);

            } else if (inCallerIds) {
                consumed = parseCallerTag(qName);

            } else if (inSenderIds) {
                // Both account flags use the same method, and currentAccount holds whichever block
                // was opened last.
                if (inSrcCompanyAccount) {
                    consumed = parseAccountTag(qName);

                } else if (inDestCompanyAccount) {
                    consumed = parseAccountTag(qName);

                } else {
                    consumed = parseRouteTag(qName);
                }

            } else if ("sipIP".equalsIgnoreCase(qName)) {
                // Each top-level element copies its text straight to the setter paired with its
                // name. isAdmin and tmiEnabled go through parseBoolean, and the rest are stored as
                // strings.
                response.setFirstName(this.getBuffer().toString());

            } else if ("sipServer".equalsIgnoreCase(qName)) {
                response.setLastName(this.getBuffer().toString());

            } else if ("turnIP".equalsIgnoreCase(qName)) {
                response.setEmail(this.getBuffer().toString());

            } else if ("turnServer".equalsIgnoreCase(qName)) {
                response.setPhone(this.getBuffer().toString());

            } else if ("turnPassword".equalsIgnoreCase(qName)) {
                response.setCity(this.getBuffer().toString());

            } else if ("turnUsername".equalsIgnoreCase(qName)) {
                response.setState(this.getBuffer().toString());

            } else if ("username".equalsIgnoreCase(qName)) {
                response.setLegacyCode(this.getBuffer().toString());

            } else if ("userkey".equalsIgnoreCase(qName)) {
                response.setZip(this.getBuffer().toString());

            } else if ("userId".equalsIgnoreCase(qName)) {
                response.setCountry(this.getBuffer().toString());

            } else if ("did".equalsIgnoreCase(qName)) {
                response.setLegacyNote(this.getBuffer().toString());

            } else if ("displayDid".equalsIgnoreCase(qName)) {
                response.setAddressLine1(this.getBuffer().toString());

            } else if ("cid".equalsIgnoreCase(qName)) {
                response.setAddressLine2(this.getBuffer().toString());

            } else if ("balance".equalsIgnoreCase(qName)) {
                response.setMemo(this.getBuffer().toString());

            } else if ("productId".equalsIgnoreCase(qName)) {
                response.setAvatarUrl(this.getBuffer().toString());

            } else if ("callingPlan".equalsIgnoreCase(qName)) {
                response.setCallingPlan(this.getBuffer().toString());

            } else if ("textingPlanId".equalsIgnoreCase(qName)) {
                response.setTimezone(this.getBuffer().toString());

            } else if ("textingPlan".equalsIgnoreCase(qName)) {
                response.setDateFormat(this.getBuffer().toString());

            } else if ("vmCount".equalsIgnoreCase(qName)) {
                response.setPin(this.getBuffer().toString());

            } else if ("faxCount".equalsIgnoreCase(qName)) {
                response.setReferralCode(this.getBuffer().toString());

            } else if ("recCount".equalsIgnoreCase(qName)) {
                response.setTitle(this.getBuffer().toString());

            } else if ("smsVerified".equalsIgnoreCase(qName)) {
                response.setCompany(this.getBuffer().toString());

            } else if ("paymentVerified".equalsIgnoreCase(qName)) {
                response.setWebsite(this.getBuffer().toString());

            } else if ("findmeOn".equalsIgnoreCase(qName)) {
                response.setDepartment(this.getBuffer().toString());

            } else if ("hasBanner".equalsIgnoreCase(qName)) {
                response.setAccountId(this.getBuffer().toString());

            } else if ("isAdmin".equalsIgnoreCase(qName)) {
                response.setMuted(parseBoolean(this.getBuffer().toString()));

            } else if ("tmiEnabled".equalsIgnoreCase(qName)) {
                response.setBlocked(parseBoolean(this.getBuffer().toString()));

            } else {
                consumed = false;
            }
        }

        // clearBuffer runs on every path, including elements the base parser consumed.
        this.clearBuffer();

        return consumed;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {

        // Matching uses localName, while handleElement receives qName. deviceSettings,
        // reachMeNumbers and routeType open a section only after findmeNumbers has started, but
        // senderIds and callerIds open theirs unconditionally.
        if ("findmeNumbers".equalsIgnoreCase(localName)) {
            inFindmeNumbers = true;

        } else if ("deviceSettings".equalsIgnoreCase(localName)) {
            if (inFindmeNumbers) {
                inDeviceSettings = true;
            }

        } else if ("reachMeNumbers".equalsIgnoreCase(localName)) {
            if (inFindmeNumbers) {
                inReachMeNumbers = true;
            }

        } else if ("routeType".equalsIgnoreCase(localName)) {
            if (inFindmeNumbers) {
                inRouteType = true;
            }

        } else if ("senderIds".equalsIgnoreCase(localName)) {
            inSenderIds = true;

        } else if ("srcCompanyAccount".equalsIgnoreCase(localName)) {
            if (inSenderIds) {
                inSrcCompanyAccount = true;
                // A fresh account for each block keeps source and destination data apart.
                currentAccount = new DidRoute.CompanyAccount();
            }

        } else if ("destCompanyAccount".equalsIgnoreCase(localName)) {
            if (inSenderIds) {
                inDestCompanyAccount = true;
                currentAccount = new DidRoute.CompanyAccount();
            }

        } else if (isCallerIdsTag(localName)) {
            // callerIds is tested before isCallerIdTag because callerIds also contains callerId.
            inCallerIds = true;

        } else if (isCallerIdTag(localName)) {
            // a single caller id entry needs no setup here

        } else if (isKeyTag(localName)) {
            // A key_ start outside senderIds creates nothing, because reach-me entries are built
            // when the element is handled.
            if (inSenderIds) {
                currentRoute = new DidRoute();
            }
        }
    }

}
