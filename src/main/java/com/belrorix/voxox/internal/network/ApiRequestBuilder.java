package com.belrorix.voxox.internal.network;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.datatypes.FindMeNumber;
import com.belrorix.voxox.internal.datatypes.FindMeNumberManager;
import com.belrorix.voxox.internal.datatypes.Message2;
import com.belrorix.voxox.internal.datatypes.NameValuePair;
import com.belrorix.voxox.internal.network.UserAccountRestfulApi.PendingMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds the form fields of the REST API requests: {@code method} names the call, {@code companyUserId}
 * and {@code userKey} carry the signed-in user's credentials, the other fields are the call's arguments.
 * Lists are sent as {@code name[i]} or {@code name[i][field]}.
 */
public final class ApiRequestBuilder {

    /** API version of this client, checked by getInitOptions. */
    static final String API_VERSION = "23";

    private ApiRequestBuilder() {
    }

    private static void add(List<NameValuePair> params, String name, String value) {
        // A null value is sent as an empty field rather than left out, so the server sees no
        // difference between null and "".
        params.add(new NameValuePair(name, value == null ? "" : value));
    }

    private static List<NameValuePair> newRequest(String method) {
        final List<NameValuePair> params = new ArrayList<>();
        // Every request starts with its method field.
        add(params, "method", method);
        return params;
    }

    private static void addCredentials(List<NameValuePair> params, String companyUserId, String userKey) {
        add(params, "companyUserId", companyUserId);
        add(params, "userKey", userKey);
    }

    private static List<NameValuePair> newUserRequest(String method) {
        // Credentials are read from SessionManager each time a request is built; the registration
        // number goes out as userKey.
        final Context context = VoxoxApp.getInstance();
        final List<NameValuePair> params = newRequest(method);
        addCredentials(params, SessionManager.INSTANCE.getCompanyUserId(context),
                SessionManager.INSTANCE.getRegistrationNumber(context));
        return params;
    }

    private static List<NameValuePair> newCallRequest(String method, String httpListenerId) {
        final List<NameValuePair> params = newUserRequest(method);
        add(params, "httpListenerId", httpListenerId);
        return params;
    }

    private static List<NameValuePair> newHistoryRequest(String method, String since) {
        final List<NameValuePair> params = newUserRequest(method);
        // When since is null the field is left out entirely rather than sent empty, which asks for
        // the whole history.
        if (since != null) {
            add(params, "since", since);
        }
        return params;
    }

    public static String buildRestUrl(Context context) {
        return ApiUrls.getRestApiUrl();
    }

    public static List<NameValuePair> buildPingParams(String destination) {
        final List<NameValuePair> params = newUserRequest("ping");
        add(params, "destination", destination);
        return params;
    }

    /**
     * @param authenticated whether the user's credentials go with the request
     */
    public static List<NameValuePair> buildInitOptionsParams(boolean authenticated) {
        // Without authentication only method and apiVersion are sent.
        final List<NameValuePair> params = authenticated ? newUserRequest("getInitOptions") : newRequest("getInitOptions");
        add(params, "apiVersion", API_VERSION);
        return params;
    }

    public static List<NameValuePair> buildSignupLoginConfigParams() {
        return newRequest("getSignupLoginConfig");
    }

    public static List<NameValuePair> buildLoginParams(String username, String password) {
        final List<NameValuePair> params = newRequest("login");
        add(params, "username", username);
        add(params, "password", password);
        return params;
    }

    public static List<NameValuePair> buildSendLoginCodeParams(String mobileNumber) {
        final List<NameValuePair> params = newRequest("sendLoginCode");
        add(params, "mobileNumber", mobileNumber);
        return params;
    }

    public static List<NameValuePair> buildLoginWithCodeParams(String mobileNumber, String code) {
        final List<NameValuePair> params = newRequest("loginWithCode");
        add(params, "mobileNumber", mobileNumber);
        add(params, "code", code);
        return params;
    }

    public static List<NameValuePair> buildDataSummaryParams() {
        return newUserRequest("getDataSummary");
    }

    public static List<NameValuePair> buildCompanyUserOptionsParams() {
        return newUserRequest("getCompanyUserOptions");
    }

    public static List<NameValuePair> buildViewAttributesParams() {
        return newUserRequest("getViewAttributes");
    }

    public static List<NameValuePair> buildCompanyDirectoryParams() {
        return newUserRequest("getCompanyDirectory");
    }

    public static List<NameValuePair> buildExtensionsParams() {
        return newUserRequest("getCompanyUsers");
    }

    public static List<NameValuePair> buildNumbersParams() {
        return newUserRequest("getCompanyAccounts");
    }

    public static List<NameValuePair> buildTmiListsParams() {
        return newUserRequest("getTmiLists");
    }

    public static List<NameValuePair> buildTariffsParams() {
        return newUserRequest("getIvrMenus");
    }

    public static List<NameValuePair> buildWebViewTokenParams() {
        return newUserRequest("getWebViewToken");
    }

    /**
     * @param since server time of the last synchronized call, null for the whole history
     */
    public static List<NameValuePair> buildCallHistoryParams(String since) {
        return newHistoryRequest("getCallHistory", since);
    }

    /**
     * @param since server time of the last synchronized message, null for the whole history
     */
    public static List<NameValuePair> buildMessageHistoryParams(String since) {
        return newHistoryRequest("getMessageHistory", since);
    }

    public static List<NameValuePair> buildMessageStatusBatchParams(Collection<PendingMessage> messages, String status) {
        final List<NameValuePair> params = newUserRequest("updateMessageStatusBatch");
        add(params, "status", status);
        // A Collection has no index, so the counter numbers the entries in iteration order. Each
        // entry gives two fields, messageId and messageType, and messageType carries getKey().
        int index = 0;
        for (PendingMessage message : messages) {
            add(params, "messages[" + index + "][messageId]", message.getMessageId());
            add(params, "messages[" + index + "][messageType]", message.getKey());
            index++;
        }
        return params;
    }

    public static List<NameValuePair> buildSendSmsParams(Message2 message) {
        final List<NameValuePair> params = newUserRequest("sendSms");
        add(params, "from", message.getFromAddress());
        add(params, "to", message.getToAddress());
        add(params, "body", message.getBody());
        // The client UID is the message's received time written as a decimal string.
        add(params, "clientUid", String.valueOf(message.getReceivedTime()));
        return params;
    }

    public static List<NameValuePair> buildCallSeenFlagParams(String uid, boolean seen) {
        final List<NameValuePair> params = newUserRequest("updateCallSeenFlag");
        add(params, "uid", uid);
        // Booleans go out as "1" or "0".
        add(params, "seen", seen ? "1" : "0");
        return params;
    }

    public static List<NameValuePair> buildSetCallerIdParams(String callerId, int use) {
        final List<NameValuePair> params = newUserRequest("setCallerId");
        add(params, "callerId", callerId);
        add(params, "use", String.valueOf(use));
        return params;
    }

    public static List<NameValuePair> buildUpdateDefaultSenderIdParams(int didRouteId) {
        final List<NameValuePair> params = newUserRequest("updateDefaultSenderId");
        add(params, "didRouteId", String.valueOf(didRouteId));
        return params;
    }

    public static List<NameValuePair> buildRateBatchParams(List<String> phoneNumbers) {
        final List<NameValuePair> params = newUserRequest("getRateBatch");
        // An empty list sends only the method and credentials.
        for (int i = 0; i < phoneNumbers.size(); i++) {
            add(params, "phoneNumbers[" + i + "]", phoneNumbers.get(i));
        }
        return params;
    }

    /**
     * Fills a getRateBatch request with the numbers of the cursor, from its current position up to
     * position {@code batchEnd}; the cursor is left after the last number taken.
     * @param numbers receives the numbers sent, which key the rates of the reply
     */
    public static void addPhoneNumbersFromCursor(List<NameValuePair> params, Cursor cursor, int batchEnd,
                                                 List<String> numbers) {
        // Appends the method and credentials; any fields already in params stay ahead of them.
        params.addAll(newUserRequest("getRateBatch"));
        final int numberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        final int normalizedColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);
        // The cursor must be on a row when called. batchEnd is an inclusive position: starting at
        // 0 with batchEnd 49 reads up to 50 rows, fewer if the cursor ends first.
        while (!cursor.isAfterLast() && cursor.getPosition() <= batchEnd) {
            // The normalized number is preferred. A missing column (index -1) or an empty value
            // falls back to the raw number column.
            String number = normalizedColumn < 0 ? null : cursor.getString(normalizedColumn);
            if (TextUtils.isEmpty(number) && numberColumn >= 0) {
                number = cursor.getString(numberColumn);
            }
            // Empty numbers and numbers already in the list are skipped, including those taken in
            // earlier batches that share the same list.
            if (!TextUtils.isEmpty(number) && !numbers.contains(number)) {
                // The index is taken from numbers.size(), so indices stay consecutive when rows
                // are skipped. If numbers already holds 3 entries from an earlier batch, the first
                // new field is phoneNumbers[3].
                add(params, "phoneNumbers[" + numbers.size() + "]", number);
                numbers.add(number);
            }
            // The cursor moves on for every row, skipped ones included, so the loop always reaches
            // batchEnd or the end.
            cursor.moveToNext();
        }
    }

    public static List<NameValuePair> buildRegisterGcmTokenParams(String companyUserId, String userKey, String token) {
        final List<NameValuePair> params = newRequest("registerGcmToken");
        // Credentials come from the arguments here, not from SessionManager.
        addCredentials(params, companyUserId, userKey);
        add(params, "token", token);
        return params;
    }

    public static List<NameValuePair> buildUnregisterTokenParams(String companyUserId, String userKey, String token) {
        final List<NameValuePair> params = newRequest("unregisterGcmToken");
        addCredentials(params, companyUserId, userKey);
        add(params, "token", token);
        return params;
    }

    public static List<NameValuePair> buildUpdatePasswordParams(String newPassword) {
        final List<NameValuePair> params = newUserRequest("updatePassword");
        add(params, "newPassword", newPassword);
        return params;
    }

    public static List<NameValuePair> buildFindMeParams(FindMeNumberManager manager) {
        final List<NameValuePair> params = newUserRequest("setFindMeNumbers");
        add(params, "enabled", manager.isFeatureEnabled() ? "1" : "0");
        // The mode is sent as its decimal int value.
        add(params, "routeType", String.valueOf(manager.getMode()));
        final List<FindMeNumber> numbers = manager.getNumbers();
        // Indices follow list order. Each number adds five fields under numbers[i].
        for (int i = 0; i < numbers.size(); i++) {
            final FindMeNumber number = numbers.get(i);
            final String prefix = "numbers[" + i + "]";
            add(params, prefix + "[offnetNumber]", number.getOffnetNumber());
            add(params, prefix + "[label]", number.getLabel());
            add(params, prefix + "[enabled]", number.isEnabled() ? "1" : "0");
            add(params, prefix + "[priority]", String.valueOf(number.getPriority()));
            add(params, prefix + "[timeout]", String.valueOf(number.getTimeout()));
        }
        return params;
    }

    public static List<NameValuePair> buildDialThroughParams(String mobileNumber, String destination) {
        final List<NameValuePair> params = newUserRequest("dialThrough");
        add(params, "mobileNumber", mobileNumber);
        add(params, "destination", destination);
        return params;
    }

    public static List<NameValuePair> buildCallStatisticsParams() {
        return newUserRequest("uploadCallStatistics");
    }

    public static List<NameValuePair> buildAcceptCallParams(String httpListenerId) {
        return newCallRequest("acceptCall", httpListenerId);
    }

    public static List<NameValuePair> buildBargeInParams(String httpListenerId) {
        return newCallRequest("bargeIn", httpListenerId);
    }

    public static List<NameValuePair> buildDeclineCallParams(String httpListenerId) {
        return newCallRequest("declineCall", httpListenerId);
    }

    public static List<NameValuePair> buildSendToVoicemailParams(String httpListenerId) {
        return newCallRequest("sendToVoicemail", httpListenerId);
    }

    public static List<NameValuePair> buildHoldCallParams(String httpListenerId) {
        return newCallRequest("holdCall", httpListenerId);
    }

    public static List<NameValuePair> buildOffHoldParams(String httpListenerId) {
        return newCallRequest("unholdCall", httpListenerId);
    }

    public static List<NameValuePair> buildToggleRecordParams(String httpListenerId) {
        return newCallRequest("toggleCallRecording", httpListenerId);
    }

    public static List<NameValuePair> buildTransferParams(String httpListenerId, String destination) {
        final List<NameValuePair> params = newCallRequest("transferCall", httpListenerId);
        add(params, "destination", destination);
        return params;
    }

    /**
     * Adds the call of {@code mergedListenerId} to the conference of the call of {@code confListenerId}.
     */
    public static List<NameValuePair> buildConfJoinParams(String confListenerId, String mergedListenerId) {
        final List<NameValuePair> params = newCallRequest("conferenceJoin", confListenerId);
        // The single merged call is always sent as listenerIds[0].
        add(params, "listenerIds[0]", mergedListenerId);
        return params;
    }

    /**
     * Starts a conference of the call of {@code confListenerId} with the given calls.
     */
    public static List<NameValuePair> buildConfStartParams(String confListenerId, ArrayList<String> listenerIds) {
        final List<NameValuePair> params = newCallRequest("conferenceStart", confListenerId);
        // Indices follow list order. An empty list sends no listenerIds fields.
        for (int i = 0; i < listenerIds.size(); i++) {
            add(params, "listenerIds[" + i + "]", listenerIds.get(i));
        }
        return params;
    }

    /**
     * @param type message type code: "1" voicemail, "3" recorded call
     * @return the download URL of the audio file of the message
     */
    public static String buildMessageTraceUrl(Context context, String type, String messageId) {
        final SessionManager session = SessionManager.INSTANCE;
        // The base URL is concatenated as is, so it must already end where the first query
        // parameter can follow. Every value is percent-encoded with Uri.encode, so characters such
        // as & or = inside an ID cannot split the query.
        return ApiUrls.getFileDownloadUrl()
                + "companyUserId=" + Uri.encode(session.getCompanyUserId(context))
                + "&userKey=" + Uri.encode(session.getRegistrationNumber(context))
                + "&messageType=" + Uri.encode(type)
                + "&messageId=" + Uri.encode(messageId);
    }
}
