/*
 * Maps the text of each closing user element onto a ConfigResponse, one setter per element name,
 * with names compared without regard to case. The base class is asked first, and only elements it
 * declines reach the chain here. Several names are accepted but dropped, and any name not listed
 * returns false. Boolean and integer fields go through parseBoolean and parseInt, inherited
 * helpers whose rules are not shown here.
 */
package app.api.response;

import app.model.ConfigResponse;

public final class UserParser extends BaseResponseParser<ConfigResponse> {

    @Override
    protected void createResponse() {
        response = new ConfigResponse();
    }

    @Override
    public boolean handleElement(String qName) {
        boolean success = super.handleElement(qName);
        if (success) {
            // When the base class consumed the element, the buffer is left as it is and the chain
            // below is skipped.
            return success;
        }
        success = true;
        // Matched but ignored elements still count as success and still clear the buffer.
        if ("i_oauth_user".equalsIgnoreCase(qName)) {
            // ignore...
        } else if ("i_acl_user".equalsIgnoreCase(qName)) {
            // Setter names are not derived from element names; each branch stores the text in the
            // field its setter names, so "mobileNumber" goes to setIpAddress.
            response.setCurrency(getBuffer().toString());
        } else if ("provider".equalsIgnoreCase(qName) || "provider_uid".equalsIgnoreCase(qName) || "password".equalsIgnoreCase(qName)) {
            // ignore...
        } else if ("mobileNumber".equalsIgnoreCase(qName)) {
            response.setIpAddress(getBuffer().toString());
        } else if ("partnerIdentifier".equalsIgnoreCase(qName)) {
            // ignore...
        } else if ("voxox_id".equalsIgnoreCase(qName)) {
            response.setRegionCode(getBuffer().toString());
        } else if ("companyUserId".equalsIgnoreCase(qName)) {
            response.setPhone(getBuffer().toString());
        } else if ("companyName".equalsIgnoreCase(qName)) {
            response.setDisplayName(getBuffer().toString());
        } else if ("companyId".equalsIgnoreCase(qName)) {
            response.setStatus2(getBuffer().toString());
        } else if ("firstName".equalsIgnoreCase(qName)) {
            response.setLanguage(getBuffer().toString());
        } else if ("lastName".equalsIgnoreCase(qName)) {
            response.setTimeZone(getBuffer().toString());
        } else if ("smsNumber".equalsIgnoreCase(qName)) {
            response.setVoipProvider(getBuffer().toString());
        } else if ("email".equalsIgnoreCase(qName)) {
            response.setRegion(getBuffer().toString());
        } else if ("signupCountry".equalsIgnoreCase(qName)) {
            response.setUserAgent(getBuffer().toString());
        } else if ("banned".equalsIgnoreCase(qName)) {
            // Flags here and on later branches come from parseBoolean applied to the raw buffered
            // text, with no trimming done in this class.
            response.setLegacyMute(parseBoolean(getBuffer().toString()));
        } else if ("hasValidated".equalsIgnoreCase(qName)) {
            response.setNotificationsEnabled(parseBoolean(getBuffer().toString()));
        } else if ("smsAttempts".equalsIgnoreCase(qName)) {
            // The attempt count is stored through setLegacyLimit after parseInt on the raw text.
            response.setLegacyLimit(parseInt(getBuffer().toString()));
        } else if ("userKey".equalsIgnoreCase(qName)) {
            response.setVendorCode(getBuffer().toString());
        } else if ("mpAlias".equalsIgnoreCase(qName)) {
            response.setPlanType(getBuffer().toString());
        } else if ("loginEnabled".equalsIgnoreCase(qName)) {
            response.setEmailVerified(parseBoolean(getBuffer().toString()));
        } else if ("isValidationRequired".equalsIgnoreCase(qName)) {
            response.setPushEnabled(parseBoolean(getBuffer().toString()));
        } else if ("billingModel".equalsIgnoreCase(qName)) {
            // billingModel is one of the few elements stored in a field with a matching name.
            response.setBillingModel(getBuffer().toString());
        } else if ("balance".equalsIgnoreCase(qName)) {
            response.setLegacyAlias(getBuffer().toString());
        } else if ("cid".equalsIgnoreCase(qName)) {
            response.setLegacyHost(getBuffer().toString());
        } else if ("did".equalsIgnoreCase(qName)) {
            response.setCountryCode(getBuffer().toString());
        } else if ("sipIP".equalsIgnoreCase(qName)) {
            response.setSipIp(getBuffer().toString());
        } else if ("sipUsername".equalsIgnoreCase(qName)) {
            response.setSipUsername(getBuffer().toString());
        } else if ("sipPassword".equalsIgnoreCase(qName)) {
            response.setCarrier(getBuffer().toString());
        } else if ("sipServer".equalsIgnoreCase(qName)) {
            response.setSipDomain(getBuffer().toString());
        } else if ("packetReflectorIp".equalsIgnoreCase(qName)
                || "packetReflectorPortBase".equalsIgnoreCase(qName)
                || "packetReflectorPortCount".equalsIgnoreCase(qName)) {
            // ignore...
        } else if ("turnIP".equalsIgnoreCase(qName)) {
            // The turn elements fill call-related fields: turnIP goes to setCallerId, turnServer
            // to setRecordingUrl, turnUsername to setNetwork and turnPassword to
            // setCallbackNumber.
            response.setCallerId(getBuffer().toString());
        } else if ("turnServer".equalsIgnoreCase(qName)) {
            response.setRecordingUrl(getBuffer().toString());
        } else if ("turnUsername".equalsIgnoreCase(qName)) {
            response.setNetwork(getBuffer().toString());
        } else if ("turnPassword".equalsIgnoreCase(qName)) {
            response.setCallbackNumber(getBuffer().toString());
        } else if ("isAdmin".equalsIgnoreCase(qName)) {
            response.setSmsEnabled(parseBoolean(getBuffer().toString()));
        } else if ("portalToken".equalsIgnoreCase(qName)) {
            response.setLegacyKey(getBuffer().toString());
        } else if ("tmiEnabled".equalsIgnoreCase(qName)) {
            response.setDebugMode(parseBoolean(getBuffer().toString()));
        } else {
            // Unknown names report false so a caller can see the element went unhandled; the
            // buffer is still cleared below.
            success = false;
        }

        // cleanup needed data

        clearBuffer();

        // True means the element was recognised, either by the base class, by a setter branch or
        // by an ignore branch.
        return success;
    }

}
