/*
 * Turns an XML call history into a SimpleCallList. Each call's fields wait in members as their
 * elements are handled, and a key_ element builds a SimpleCall from the current values and appends
 * it. The members are not reset, so a field missing from one call keeps the previous call's value.
 * The getCallHistory element hands the accumulated list to the response, and handleElement offers
 * every element to the base parser before parsing it here.
 */
package app.api.response;

import android.text.TextUtils;

import com.belrorix.voxox.internal.datatypes.SimpleCall;

import java.util.ArrayList;
import java.util.List;

import app.model.SimpleCallList;
import app.util2.AppLog;

public final class GetCallHistoryResponseParser extends BaseResponseParser<SimpleCallList> {

    private final List<SimpleCall> calls = new ArrayList<>();

    private String to;
    private String from;
    private String callUid;
    private String fromName;
    private String dialedNumber;
    private String dialedName;
    private long startEpoch;
    private boolean isOutbound;
    private boolean isMissed;
    private boolean isSeen;
    private long duration;
    private boolean isBlocked;
    private boolean isExtCall;

    /**
     * isOutbound feeds setIncoming, so outbound 1 gives false and outbound 0 gives true.
     */
    private SimpleCall buildCall() {

        return new SimpleCall.SimpleCallBuilder()
                .setUid(callUid) //
                .setTo(to) //
                .setExtension(isExtCall) //
                .setFromName(fromName) //
                .setDialedName(dialedName) //
                .setDialedNumber(dialedNumber) //
                .setFrom(from) //
                .setIncoming(isOutbound) //
                .setServerTimestamp(startEpoch) //
                .setMissed(isMissed) //
                .setSeen(isSeen) //
                .setDuration(duration) //
                .setBlocked(isBlocked) //
                .build();
    }

    private boolean parseCallField(String qName) {

        // consumed starts true. Names with empty branches, such as companyId, stopEpoch and
        // Vxclient23, are consumed with no effect, and only the final else reports false.
        boolean consumed = true;

        // contains means key_0, or any name holding key_, ends one call.
        if (qName.contains("key_")) {
            // add to the call list
            final SimpleCall recentCall = buildCall();
            calls.add(recentCall);

        } else if ("companyId".equalsIgnoreCase(qName)) {

        } else if ("companyUserId".equalsIgnoreCase(qName)) {

        } else if ("fromName".equalsIgnoreCase(qName)) {
            fromName = buffer.toString();

        } else if ("dialedNumber".equalsIgnoreCase(qName)) {
            dialedNumber = buffer.toString();

        } else if ("dialedName".equalsIgnoreCase(qName)) {
            dialedName = buffer.toString();

        } else if ("blocked".equalsIgnoreCase(qName)) {
            // Any text other than 0 marks the call blocked, for example 1 or 2.
            isBlocked = !"0".equalsIgnoreCase(buffer.toString());

        } else if ("stopEpoch".equalsIgnoreCase(qName)) {

        } else if ("callTime".equalsIgnoreCase(qName)) {

        } else if ("callTimeTo".equalsIgnoreCase(qName)) {

        } else if ("callTimeFrom".equalsIgnoreCase(qName)) {

        } else if ("to".equalsIgnoreCase(qName)) {
            to = buffer.toString();

        } else if ("from".equalsIgnoreCase(qName)) {
            from = buffer.toString();

        } else if ("uid".equalsIgnoreCase(qName)) {
            callUid = buffer.toString();

        } else if ("startEpoch".equalsIgnoreCase(qName)) {

            String timeText = buffer.toString();

            // Empty text gives 0. Other text goes to Long.parseLong, which throws
            // NumberFormatException on non-numeric text, unlike duration below.
            if (TextUtils.isEmpty(timeText)) {
                startEpoch = 0;

            } else {
                startEpoch = Long.parseLong(timeText);
            }

        } else if ("outbound".equalsIgnoreCase(qName)) {
            isOutbound = !"1".equalsIgnoreCase(buffer.toString());

        } else if ("missed".equalsIgnoreCase(qName)) {
            // missed, seen and isExtCall are true only for exactly 1.
            isMissed = "1".equalsIgnoreCase(buffer.toString());

        } else if ("seen".equalsIgnoreCase(qName)) {
            isSeen = "1".equalsIgnoreCase(buffer.toString());

        } else if ("duration".equalsIgnoreCase(qName)) {
            try {
                // Non-numeric text such as n/a falls back to 0.
                duration = Long.parseLong(buffer.toString());
            } catch (NumberFormatException e) {
                duration = 0;
            }

        } else if ("toName".equalsIgnoreCase(qName)) {
            // The text is read into a local only, so toName is not stored.
            String toName = buffer.toString();

        } else if ("isExtCall".equalsIgnoreCase(qName)) {
            isExtCall = "1".equalsIgnoreCase(buffer.toString());

        } else if ("Vxclient23".equalsIgnoreCase(qName)) {

        } else {
            consumed = false;
        }

        return consumed;
    }

    @Override
    protected void createResponse() {
        response = new SimpleCallList();
    }

    @Override
    public boolean handleElement(String qName) {

        // pick up the base response
        boolean consumed = super.handleElement(qName);

        // Returns before clearBuffer, leaving the buffer as the base parser left it.
        if (consumed) {
            return consumed;
        }

        consumed = true;

        if ("getCallHistory".equalsIgnoreCase(qName)) {
            // The list holds the calls appended by key_ elements handled before this element.
            response.setSimpleCalls(calls);

        } else if (!parseCallField(qName)) {
            // An unknown name is logged and reported as not consumed.
            consumed = false;
            AppLog.warn("GetCallHistoryResponseParser", "setValues() : Node not handled: " + qName);
        }

        this.clearBuffer();

        return consumed;
    }
}
