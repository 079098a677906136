/*
 * Runs account requests against the REST server and writes the parsed results into local state:
 * SessionManager preferences, the database, and the message and call-history managers. Each method
 * builds its parameters with ApiRequestBuilder and wraps them in a RestfulHttpSyncRequest with a
 * matching parser. It runs the request, treats a result of 0 as success, and reads the parsed
 * result straight afterwards, so every call waits for its response before it returns. syncAccount
 * chains the account-state requests (data summary, user options, view attributes, company numbers)
 * with message status sync, call history and rate refresh. Call history and message sync send the
 * stored last-sync and last-update times so that the server returns only newer records. The
 * sign-in entry points share startSession, and PendingMessage carries each message's state through
 * a batch status update.
 */
package com.belrorix.voxox.internal.network;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.work.Data;

import com.digi.omni.R;
import com.belrorix.voxox.internal.CallHistoryManager;
import com.belrorix.voxox.internal.MessagesManager;
import com.belrorix.voxox.internal.CallData;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.database.DatabaseManager;
import com.belrorix.voxox.internal.datatypes.ContactEntry;
import com.belrorix.voxox.internal.datatypes.DestinationRate;
import com.belrorix.voxox.internal.datatypes.ExtensionInfo;
import com.belrorix.voxox.internal.datatypes.Extensions;
import com.belrorix.voxox.internal.datatypes.Message2;
import com.belrorix.voxox.internal.datatypes.Message2.MessageCategory;
import com.belrorix.voxox.internal.datatypes.Message2.MessageStatus;
import com.belrorix.voxox.internal.datatypes.NameValuePair;
import com.belrorix.voxox.internal.datatypes.SimpleCall;
import com.belrorix.voxox.internal.datatypes.Tmi;
import com.belrorix.voxox.internal.datatypes.VirtualReceptionist;

import app.api.response.AccountInfoResponseParser;
import app.api.response.CompanyAccountParser;
import app.api.response.CompanyUsersResponseParser;
import app.api.response.DirectoryResponseParser;
import app.api.response.EmptyResponseParser;
import app.api.response.GetCallHistoryResponseParser;
import app.api.response.IvrMenuResponseParser;
import app.api.response.MessagesHistoryParser;
import app.api.response.RatesBatchResponseParser;
import app.api.response.ResultResponseParser;
import app.api.response.SignupLoginConfigResponseParser;
import app.api.response.TimestampParser;
import app.api.response.TmiListResponseParser;
import app.api.response.UpdateMessageStatusBatchResponseParser;
import app.api.response.UserParser;
import app.api.response.WebViewTokenParser;
import app.model.AccountInfo;
import app.model.BalanceList;
import app.model.BaseResponse;
import app.model.ConfigResponse;
import app.model.DetailResponse;
import app.model.EntryList;
import app.model.ItemList;
import app.model.LabeledDurationResponse;
import app.model.NoteResponse;
import app.model.NumberList;
import app.model.ParticipantCollection;
import app.model.PlanList;
import app.model.RecordList;
import app.model.SimpleCallList;
import app.model.SubscriptionList;
import app.util2.AppLog;
import app.util2.AppUtils;
import app.util2.DialogUtils;
import app.util2.MixpanelTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User account requests through the RESTful API.
 */
public final class UserAccountRestfulApi extends BaseRequestRunner {

    private static final String TAG = "UserAccountRestfulApi";

    /**
     * Receives the outcome of callerSetStatus and updateDefaultCallerId on the calling thread:
     * status is true only when run returned 0, and response is whatever the request holds, passed
     * on failure as well.
     */
    public interface ResultCallback {
        void onResult(boolean status, BaseResponse response);
    }

    /**
     * Collects the "code" string of each object in the "enumOptions" array of a view-attribute
     * entry. A missing or empty array gives an empty list, and entries that are not JSON objects
     * are skipped.
     */
    private static ArrayList<String> parseEnumOptions(JSONObject object) {
        ArrayList<String> options = new ArrayList<>();
        try {
            final JSONArray enumOptions = object.optJSONArray("enumOptions");

            if (enumOptions != null && enumOptions.length() > 0) {
                for (int i = 0; i < enumOptions.length(); i++) {
                    final JSONObject item = enumOptions.optJSONObject(i);
                    if (item != null) {
                        // getString throws when an item has no "code", which ends the loop; the
                        // codes gathered before that item are still returned.
                        options.add(item.getString("code"));
                    }
                }
            }
        } catch (JSONException e) {
            AppLog.warn(TAG, "toArrayList() : " + e.toString());
        }
        return options;
    }

    /**
     * Finds the directory entry whose label, read as an integer, equals the signed-in company user
     * id, and stores that entry's first name, last name and photo URL as the session's auth info.
     */
    private static void selectMatchingAccount(final List<ContactEntry> accounts) {
        final String ownCompanyUserId = SessionManager.INSTANCE.getCompanyUserId(VoxoxApp.getInstance());

        for (final ContactEntry contactEntry : accounts) {
            try {
                // Labels that are not numbers throw NumberFormatException and that entry is
                // skipped. If the stored own id is not numeric, the second parseInt throws for
                // every entry and nothing is saved.
                final int companyUserId = Integer.parseInt(contactEntry.getLabel());
                if (companyUserId == Integer.parseInt(ownCompanyUserId)) {
                    final String firstName = contactEntry.getFirstName();
                    final String lastName = contactEntry.getLastName();
                    final String photoUrl = contactEntry.getPhotoUrl();

                    SessionManager.INSTANCE.saveAuthInfo(firstName, lastName, photoUrl);
                    // Only the first matching entry is used; later entries with the same id are
                    // ignored.
                    break;
                }
            } catch (NumberFormatException e) {
                // ignore exception, proceed to the next account in the list
            }
        }
    }

    /**
     * One message in a batch status update. The update state is fixed when the object is built,
     * while the active flag starts true and is cleared by updateMessagesStatus2 when the server
     * did not update the message.
     */
    public static class PendingMessage {
        public enum UpdateState {UPDATED, NOT_UPDATED, NA};

        private final String messageId;
        private final MessageCategory type;
        private final UpdateState state;
        private final String key;
        private boolean active;

        /**
         * Class constructor for batch message update on the server
         * @param messageId SMS log or SMS message unique identifier
         * @param type category of the message being updated
         * @param state update state of the message
         */
        public PendingMessage(String messageId, MessageCategory type, UpdateState state) {
            this.messageId = messageId;
            this.type = type;
            this.state = state;
            active = true;
            // The key is derived once from the category so the request builder can read a ready
            // code; it does not change if the category's code mapping changes later.
            key = Message2.categoryToCode(type);
        }

        /**
         * Private, but reachable from the enclosing class; updateMessagesStatus2 is the only
         * caller, so isActive turns false only for messages the server reported as not updated.
         */
        private void deactivate() {
            active = false;
        }

        public String getMessageId() {
            return messageId;
        }

        public MessageCategory getType() {
            return type;
        }

        String getKey() {
            return key;
        }

        /**
         * True only for UPDATED; NOT_UPDATED and NA both count as not updated.
         */
        boolean isUpdated() {
            return UpdateState.UPDATED == state;
        }

        public boolean isActive() {
            return active;
        }
    }

    /**
     * Refreshes call history first and then message statuses, ignoring both results, so a failed
     * call-history request does not stop the message sync.
     */
    public void syncCallsAndContacts() {
        getCallHistory();
        syncNumberStatuses();
    }

    /**
     * Runs the account synchronization requests; the company numbers are
     * only synchronized when all previous requests succeeded.
     */
    public boolean syncAccountState() {
        // The && chain stops at the first false, so a failed data summary also skips user options
        // and view attributes, not only the company numbers.
        if (loadDataSummary() && loadCompanyUserOptions() && loadViewAttributes() && syncCompanyNumbers()) {
            return true;
        }
        return false;
    }

    /**
     * Only SMS messages that are not yet marked sent are sent, so a null message, a non-SMS
     * message or a resend of a sent one does nothing.
     */
    private boolean canSend(Message2 message) {
        return null != message && message.isSms() && !message.isSent();
    }
    /**
     * Send via User account server.
     */
    public void sendSms(Message2 message) {
        if (canSend(message)) {
            // The received time serves as the local database key for the message; both the SENT
            // and the FAILED updates below look the message up by it.
            long localTimestamp = message.getReceivedTime();
            long serverTimestamp = 0;
            boolean success = false;
            int errorCode = 0;
            List params = ApiRequestBuilder.buildSendSmsParams(message);
            RestfulHttpSyncRequest<LabeledDurationResponse, TimestampParser> request = new RestfulHttpSyncRequest<>(ApiUrls.getRestRequestUrl(), params,
                    new TimestampParser());
            int result = run(request);
            // A result of 0 means the server accepted the request. The parsed response carries the
            // new SMS id in its label and the server timestamp in its duration.
            if (0 == result) {
                LabeledDurationResponse response =  request.getResult();
                serverTimestamp = response.getDuration();
                String smsId = response.getLabel();
                if(smsId != null && !TextUtils.isEmpty(smsId)) {
                    // The id must parse to a positive integer to count as sent; for example "0" or
                    // "-5" leaves success false, and the message is marked failed below.
                    int messageId = Integer.parseInt(smsId);
                    success = messageId > 0;
                    if (success) {
                        AppLog.debug(TAG, "sendMessage() : SMS message sent successfuly. id = " + smsId);
                        // The local message is moved to SENT and given the server timestamp and
                        // id, so later history syncs can match it.
                        MessagesManager.INSTANCE.updateMessageStatus(localTimestamp, serverTimestamp,
                                MessageStatus.SENT, smsId);
                    } else {
                        AppLog.error(TAG, "sendMessage() : SMS message Id is not valid. id = " + smsId);
                    }
                } else { // smsId is empty
                    AppLog.error(TAG, "sendMessage() : SMS message Id is empty!");
                }
            } else if (1 == result) { // server returned SMS failure
                BaseResponse baseResponse = request.getResult();
                if (null != baseResponse) {
                    try {
                        errorCode = Integer.parseInt(baseResponse.getRequestId());
                        if (-32047 == errorCode) {
                            // Only some codes show a toast; -32046 is logged but not shown to the
                            // user.
                            DialogUtils.showLongToast(R.string.error_sms_not_available_destination);
                            AppLog.warn(TAG, "sendMessage() : API call FAILURE with error code INVALID_SMS_DESTINATION (" + errorCode + ")");
                        } else if (-32046 == errorCode) {
                            AppLog.warn(TAG, "sendMessage() : API call FAILURE with error code EXCEEDS_BUNDLED_SMS (" + errorCode + ")");
                        } else if (-32048 == errorCode) {
                            DialogUtils.showLongToast(R.string.error_sms_invalid_billing_status);
                            AppLog.warn(TAG, "sendMessage() : API call FAILURE with error code INVALID_BILLING_STATUS (" + errorCode + ")");
                        } else if (-32045 == errorCode) {
                            // For -32045 the text depends on whether the message had a sender
                            // address, so an empty from-address gets its own explanation.
                            if (TextUtils.isEmpty(message.getFromAddress())) {
                                DialogUtils.showLongToast(R.string.error_sms_invalid_outbound_id_empty);
                            } else {
                                DialogUtils.showLongToast(R.string.error_sms_invalid_outbound_id);
                            }
                            AppLog.warn(TAG, "sendMessage() : API call FAILURE with error code INVALID_OUTBOUND_SMSID (" + errorCode + ")");
                        } else {
                            AppLog.warn(TAG, "sendMessage() : unknown error code returned = (" + errorCode + ")");
                        }
                    } catch (NumberFormatException e) {
                        // A request id that is not a number leaves errorCode at 0, so the message
                        // is stored as FAILED with code 0.
                        AppLog.warn(TAG, "sendMessage() : API call FAILURE with no error code");
                    }
                }
            }
            // Now set the message status
            if ((0 == serverTimestamp) && success) {
                AppLog.error(TAG, "sendMessage() : server time stamp = 0, set message status to failed!");
                success = false;
            }
            // Every path that did not reach success ends here, including results other than 0 and
            // 1, and the message is marked FAILED with the last error code, 0 when none was read.
            if (!success) {
                AppLog.error(TAG, "sendMessage() : failed to send SMS message. update status in local db to FAILED." +
                        " local time stamp (key) = " + localTimestamp + "error code = " + errorCode);
                MessagesManager.INSTANCE.setMessageStatus(localTimestamp, MessageStatus.FAILED, errorCode);
            }
        }
    }

    /**
     * Worker entry point that sets the seen flag of one call on the server, using the "setUid" and
     * "updateCallSeen" values from the work input. The flag defaults to false, which marks the
     * call not seen.
     */
    public boolean callsAccountGetStatus(Data data) {
        // An empty or missing uid only logs a warning, and the method then returns this initial
        // true.
        boolean success = true;
        String uid = data.getString("setUid");
        boolean isSeen = data.getBoolean("updateCallSeen", false);

        if(!TextUtils.isEmpty(uid)) {
            RestfulHttpSyncRequest request = new RestfulHttpSyncRequest<>(ApiUrls.getRestApiUrl(),
                    ApiRequestBuilder.buildCallSeenFlagParams(uid, isSeen), new ResultResponseParser());
            // Uses execute rather than run, and any non-zero result counts as failure.
            if (request.execute() == 0) {
                success = true;
            } else {
                success = false;
                AppLog.warn(TAG, "setCallStatusTaskInBackground() : update call status on server failed," +
                        " uid = " + uid + ", isSeen = " + isSeen);
            }
        } else {
            AppLog.warn(TAG, "setCallStatusTaskInBackground() : wrong input parameter uid = " + uid);
        }
        return success;
    }

    /**
     * @param callback, called when api status is received
     * @param id, caller_id
     * @param status, new caller id status
     */
    public void callerSetStatus(ResultCallback callback, String id, int status) {
        // Sends the new status for one caller id and reports through the callback: true only when
        // run returned 0, together with the request's parsed result.
        final RestfulHttpSyncRequest request = new RestfulHttpSyncRequest<>(ApiUrls.getRestApiUrl(),
                                                                            ApiRequestBuilder.buildSetCallerIdParams(id, status),
                                                                            new ResultResponseParser());
        final boolean requestIsOk = (run(request) == 0);

        callback.onResult(requestIsOk, request.getResult());
    }

    public void updateDefaultCallerId(ResultCallback callback, int callerId) {
        // Same pattern as callerSetStatus: one request with the new default caller id, and the
        // outcome goes to the callback rather than the return value.
        final RestfulHttpSyncRequest request = new RestfulHttpSyncRequest<>(ApiUrls.getRestApiUrl(),
                                                                            ApiRequestBuilder.buildUpdateDefaultSenderIdParams(callerId),
                                                                            new ResultResponseParser());
        final boolean requestIsOk = (run(request) == 0);

        callback.onResult(requestIsOk, request.getResult());
    }

    /**
     * Update messages' status on server side in batch mode
     * @param messages list for update
     * @param status of message
     * @return true if the request succeeded and every returned message was updated
     */
    public boolean updateMessagesStatus2(Collection<PendingMessage> messages,
                                         MessageStatus status) {
        // The status is turned into the server's code once and applies to every message in the
        // batch.
        String statusCode = Message2.statusToCode(status);
        RestfulHttpSyncRequest<ParticipantCollection, UpdateMessageStatusBatchResponseParser> request = new RestfulHttpSyncRequest<>(ApiUrls.getRestRequestUrl(),
                ApiRequestBuilder.buildMessageStatusBatchParams(messages, statusCode),
                new UpdateMessageStatusBatchResponseParser(), 20000);
        boolean success = false;
        int result = run(request);
        if (0 == result) {
            success = true;
            // The parser returns PendingMessage objects, so deactivate marks the server's view of
            // each message; callers can then skip inactive messages when they update local
            // records.
            Collection<PendingMessage> participantMessages = request.getResult().getParticipants();
            // An empty participant list leaves success true, so a request that succeeded with no
            // per-message results counts as fully updated.
            if (participantMessages.size() > 0) {
                for (PendingMessage message : participantMessages) {
                    if (!message.isUpdated()) {
                        message.deactivate();
                        AppLog.warn(TAG, "updateMessagesStatus() : failed to delete message id = "
                                + message.getMessageId());
                        // A single message the server did not update makes the whole call return
                        // false, even though the others were updated.
                        success = false;
                    }
                }
            }
        } else {
            AppLog.warn(TAG, "updateMessagesStatus() : API return code = " +
                    ((1 == result) ? "FAILURE" : "EXCEPTION"));
        }
        return success;
    }

    /**
     * Fetches the calls made since the last sync, saves them and moves the last-sync time forward
     * to the newest server timestamp received.
     */
    public boolean getCallHistory() {
        boolean requestIsOk;
        Context context = VoxoxApp.getInstance();
        // formatTimestamp returns null when no positive last-sync time is stored, and the builder
        // then gets a null timestamp.
        String timestamp = formatLastSync(context);
        RestfulHttpSyncRequest<SimpleCallList, GetCallHistoryResponseParser> request = new RestfulHttpSyncRequest<>(ApiUrls.getRestApiUrlNoSlash(),
                ApiRequestBuilder.buildCallHistoryParams(timestamp),
                new GetCallHistoryResponseParser());

        if (run(request) == 0) {
            requestIsOk = true;

            final List<SimpleCall> calls = request.getResult().getSimpleCalls();
            if (calls != null && calls.size() > 0) {
                long serverTimeStamp = 0;
                final CallHistoryManager callHistoryManager = CallHistoryManager.INSTANCE;

                // Calls without a positive server timestamp are neither saved nor used for the new
                // sync time.
                for (final SimpleCall call : calls) {
                    final long refreshedServerTimeStamp = call.getServerTimestamp();
                    if (refreshedServerTimeStamp > 0) {
                        if (call.getServerTimestamp() > serverTimeStamp) {
                            // Keeps the maximum across the batch; for example, timestamps 100, 300
                            // and 200 leave 300, whatever order the server sent them in.
                            serverTimeStamp = call.getServerTimestamp();
                        }
                        callHistoryManager.saveCall(context, call);
                    }
                }
                // Server timestamps are in seconds and the stored sync time is in milliseconds;
                // 300 becomes 300000. If no call had a positive timestamp, 0 is stored and the
                // next request goes out with a null timestamp.
                SessionManager.INSTANCE.updateLastSync(context, serverTimeStamp * DateUtils.SECOND_IN_MILLIS);
                // Runs only when the response held at least one call; an empty history changes
                // neither the sync time nor the manager.
                callHistoryManager.ensureSetup();
            }
        } else {
            requestIsOk = false;
        }
        return requestIsOk;
    }

    /**
     * Reads the company user feature options. For each known feature it stores the behavior code
     * and, when present, the decline message in SessionManager. The result is false only when the
     * request fails; a null body or bad JSON still returns true.
     */
    public boolean loadCompanyUserOptions() {
        boolean status = true;
        VoxoxApp context = VoxoxApp.getInstance();
        RestfulHttpSyncRequest request = new RestfulHttpSyncRequest<>(ApiUrls.getRestApiUrlNoSlash(),
                ApiRequestBuilder.buildCompanyUserOptionsParams(), new EmptyResponseParser());
        if (run(request) == 0) {
            JSONObject responseObj = request.getJsonResponse();
            if (responseObj != null) {
                // All features share one try block, so a JSONException in one entry, such as a
                // missing "declineMessage", skips every feature after it.
                try {
                    // featureStatus is reset to "N/A" before each feature so that the debug line
                    // shows N/A for features missing from the response.
                    String featureStatus = "N/A";
                    JSONObject option = responseObj.optJSONObject("REACH_ME_NUMBERS");
                    if (option != null) {
                        // Numbers are available only while the limit is above the number in use: a
                        // limit of 3 with 2 in use gives true, and 2 with 2 in use gives false.
                        boolean flag = option.getInt("quantityLimit") > option.getInt("quantityInUse");
                        SessionManager.INSTANCE.setReachMeNumbersAvailable(flag, context);
                        String roureCode = option.getString("featureBehaviorCode");
                        featureStatus = roureCode;
                        SessionManager.INSTANCE.setReachMeNumbersBehavior(roureCode, context);
                        String routeMessage = option.getString("declineMessage");
                        // Empty values and the literal text "null" are not stored, so the earlier
                        // stored message stays in place.
                        if (isValidValue(routeMessage)) {
                            SessionManager.INSTANCE.setReachMeNumbersDeclineMessage(routeMessage, context);
                        }

                    }
                    AppLog.debug(TAG, "getCompanyUserOptions() : REACH_ME_NUMBERS : " + featureStatus);

                    featureStatus = "N/A";
                    option = responseObj.optJSONObject("CALL_RECORDING");
                    if (option != null) {
                        String routeCode = option.getString("featureBehaviorCode");
                        featureStatus = routeCode;
                        SessionManager.INSTANCE.setFeatureStatus(routeCode, context);
                        String routeMessage = option.getString("declineMessage");
                        if (isValidValue(routeMessage)) {
                            SessionManager.INSTANCE.setReachMePlan(routeMessage, context);
                        }
                    }
                    AppLog.debug(TAG, "getCompanyUserOptions() : CALL_RECORDING : " + featureStatus);

                    featureStatus = "N/A";
                    option = responseObj.optJSONObject("SEND_FAX");
                    if (option != null) {
                        String roureCode = option.getString("featureBehaviorCode");
                        featureStatus = roureCode;
                        SessionManager.INSTANCE.setSendFaxBehavior(roureCode, context);
                        String routeMessage = option.getString("declineMessage");
                        if (isValidValue(routeMessage)) {
                            SessionManager.INSTANCE.setPhoneCardRoute(routeMessage, context);
                        }
                    }
                    AppLog.debug(TAG, "getCompanyUserOptions() : SEND_FAX : " + featureStatus);

                    featureStatus = "N/A";
                    // This feature has only a behavior code; no decline message is read for it.
                    option = responseObj.optJSONObject("FAX_ENDPOINT");
                    if (option != null) {
                        String roureCode = option.getString("featureBehaviorCode");
                        featureStatus = roureCode;
                        SessionManager.INSTANCE.setFaxEndpointBehavior(roureCode, context);
                    }
                    AppLog.debug(TAG, "getCompanyUserOptions() : FAX_ENDPOINT : " + featureStatus);


                    featureStatus = "N/A";
                    option = responseObj.optJSONObject("CONFERENCE_MEMBERS");
                    if (option != null) {
                        String roureCode = option.getString("featureBehaviorCode");
                        featureStatus = roureCode;
                        SessionManager.INSTANCE.setOutboundStatus(roureCode, context);
                        String routeMessage = option.getString("declineMessage");
                        if (isValidValue(routeMessage)) {
                            SessionManager.INSTANCE.setAltPlan(routeMessage, context);
                        }
                    }
                    AppLog.debug(TAG, "getCompanyUserOptions() : CONFERENCE_MEMBERS : " + featureStatus);

                    featureStatus = "N/A";
                    option = responseObj.optJSONObject("CHAT_TRANSLATOR");
                    if (option != null) {
                        String roureCode = option.getString("featureBehaviorCode");
                        featureStatus = roureCode;
                        SessionManager.INSTANCE.setAccountCode(roureCode, context);
                        String routeMessage = option.getString("declineMessage");
                        if (isValidValue(routeMessage)) {
                            SessionManager.INSTANCE.setServiceCode(routeMessage, context);
                        }
                    }
                    AppLog.debug(TAG, "getCompanyUserOptions() : CHAT_TRANSLATOR : " + featureStatus);

                    featureStatus = "N/A";
                    option = responseObj.optJSONObject("SMS_MESSAGING");
                    if (option != null) {
                        String roureCode = option.getString("featureBehaviorCode");
                        featureStatus = roureCode;
                        SessionManager.INSTANCE.setSourceId(roureCode, context);
                        String routeMessage = option.getString("declineMessage");
                        if (isValidValue(routeMessage)) {
                            SessionManager.INSTANCE.setTokenPrefix(routeMessage, context);
                        }
                    }
                    AppLog.debug(TAG, "getCompanyUserOptions() : SMS_MESSAGING : " + featureStatus);

                } catch (JSONException e) {
                    AppLog.warn(TAG, "getCompanyUserOptions() : JSONException " + e.getMessage());
                }
            }
        } else {
            status = false;
            AppLog.warn(TAG, "getCompanyUserOptions() : failed to retrieve Company user options (no Internet connection?)");
        }
        return status;
    }

    /**
     * Loads the account summary into SessionManager and sends an analytics event when the stored
     * rate changed by more than half a cent.
     */
    public boolean loadDataSummary() {
        boolean success;
        VoxoxApp context = VoxoxApp.getInstance();

        final RestfulHttpSyncRequest<AccountInfo, AccountInfoResponseParser> request = new RestfulHttpSyncRequest<>(ApiUrls.getRestApiUrl(),
                                                                                          ApiRequestBuilder.buildDataSummaryParams(),
                                                                                          new AccountInfoResponseParser());

        if (run(request) == 0) {
            success = true;

            final SessionManager sessionManager = SessionManager.INSTANCE;
            // The rate is read before saveAccountInfo overwrites it, so the two reads compare the
            // old and the new value.
            final float previousRate = sessionManager.getRate(context);

            sessionManager.saveAccountInfo(context, request.getResult());

            final float currentRate = sessionManager.getRate(context);
            // The threshold is 0.005: going from 10.00 to 10.004 is not tracked, while 10.00 to
            // 10.01 is.
            if (Math.abs(previousRate - currentRate) > 0.005) { // tiny differences are ignored
                MixpanelTracker.getInstance().trackAccountBalance(currentRate);
            }

        } else {
            success = false;
            AppLog.warn(TAG, "getDataSummary() : failed to retrieve data summary");
        }

        return success;
    }

    /**
     * Rejects null, the empty string and the literal string "null", which the server can send for
     * an unset field; "Busy" passes, "null" does not.
     */
    private static boolean isValidValue(String value) {
        final boolean empty = TextUtils.isEmpty(value);
        final boolean nullText = "null".equals(value);
        return !(empty|nullText);
    }

    /**
     * Pulls message changes since the stored last-update time, removes the messages the server
     * marked deleted and hands the rest to MessagesManager.
     */
    public boolean syncNumberStatuses() {
        boolean success = true;
        Context context = VoxoxApp.getInstance();
        // Uses the stored value read by getLastRecharge as the since-time; a value of 0 or below
        // becomes a null parameter.
        String updateTime = formatLastUpdate(context);

        RestfulHttpSyncRequest<NumberList, MessagesHistoryParser> request = new RestfulHttpSyncRequest<>(ApiUrls.getRestRequestUrl(),
                ApiRequestBuilder.buildMessageHistoryParams(updateTime),
                new MessagesHistoryParser());
        if (run(request) == 0) {
            List<Message2> messages = request.getResult().getNumbers();
            // Uses the iterator's remove so that deleted messages leave the list while it is
            // walked; a plain for-each with list removal would throw
            // ConcurrentModificationException.
            for (Iterator<Message2> it = messages.iterator(); it.hasNext();) {
                Message2 m = it.next();
                if (MessageStatus.DELETED == m.getStatus()) {
                    // Deletion is keyed by the message subject together with its category.
                    DatabaseManager.INSTANCE.deleteMessageById(m.getSubject(), m.getCategory());
                    it.remove();
                }
            }
            // Receives only the messages that are not deleted, so a deleted message is not stored
            // again here.
            MessagesManager.INSTANCE.processMessages(messages);
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Formats a millisecond time in Pacific time for request parameters. Zero or negative times
     * give null, so a request built from a never-set value carries no time.
     */
    private String formatTimestamp(long timestamp) {
        if (timestamp <= 0L) {
            return null;
        }
        return AppUtils.formatPacificTimestamp(timestamp);
    }

    private String formatLastSync(Context context) {
        return formatTimestamp(SessionManager.INSTANCE.getLastSyncTime(context));
    }

    private String formatLastUpdate(Context context) {
        return formatTimestamp(SessionManager.INSTANCE.getLastRecharge(context));
    }

    /**
     * Runs message sync, call history and the full rate refresh in that order, ignoring each
     * result.
     */
    private void syncHistoryAndRates() {
        syncNumberStatuses();
        getCallHistory();
        refreshAllPhoneRates();
    }

    /**
     * The history and rate sync runs even when syncAccountState returned false.
     */
    public void syncAccount() {
        syncAccountState();
        syncHistoryAndRates();
    }

    /**
     * Returns the company extensions, or an empty list when the request fails or the response is
     * not a success, so callers cannot tell a failure from an empty directory.
     */
    public List<ExtensionInfo> fetchPhoneNumbers() {
        List<ExtensionInfo> phoneNumbers = new ArrayList<>();

        RestfulHttpSyncRequest<EntryList, CompanyUsersResponseParser> request = new RestfulHttpSyncRequest<>(ApiUrls.getRestApiUrlNoSlash(),
                ApiRequestBuilder.buildExtensionsParams(), new CompanyUsersResponseParser());
        if (0 == run(request)) {
            EntryList response = request.getResult();
            if (response.isSuccess()) {
                phoneNumbers = response.getEntries();
            }
        }
        return phoneNumbers;
    }

    /**
     * Loads the company directory, updates the session user's name and photo from the matching
     * entry, and replaces the stored extensions. The result is false only when the request fails;
     * a response that is not a success returns true and changes nothing.
     */
    public boolean syncCompanyNumbers() {
        boolean success = true;

        final RestfulHttpSyncRequest<ItemList, DirectoryResponseParser> request = new RestfulHttpSyncRequest<>(ApiUrls.getRestApiUrlNoSlash(),
                                                                                      ApiRequestBuilder.buildCompanyDirectoryParams(),
                                                                                      new DirectoryResponseParser());

        if (run(request) == 0) {
            final ItemList response = request.getResult();
            if (response.isSuccess()) {
                final List<ContactEntry> items = response.getItems();

                // Runs before the database update, so the auth info is refreshed even if
                // updateExtensions later changes or drops the matching entry.
                selectMatchingAccount(items);
                DatabaseManager.INSTANCE.updateExtensions(items);
            }
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Returns the company plans, or an empty list on any failure.
     */
    public List<Extensions> fetchSubscriptions() {
        List<Extensions> subscriptions = new ArrayList<>();

        RestfulHttpSyncRequest<PlanList, CompanyAccountParser> request = new RestfulHttpSyncRequest<>(ApiUrls.getRestApiUrlNoSlash(),
                ApiRequestBuilder.buildNumbersParams(), new CompanyAccountParser());
        if (0 == run(request)) {
            PlanList response = request.getResult();
            if (response.isSuccess()) {
                subscriptions = response.getPlans();
            }
        }
        return subscriptions;
    }


    /**
     * Refreshes rates for one contact's numbers. The false flag sends the rates to
     * CallData.saveAccounts instead of replacing the rates table.
     */
    public void refreshContactRates(int contactId) {
        final String contactIdAsString = String.valueOf(contactId);

        if (!TextUtils.isEmpty(contactIdAsString)) {
            Cursor cursor = CallData.INSTANCE.getContactDetails(contactIdAsString);
            if (null != cursor) {
                fetchPhoneRates(cursor, false);
                // The cursor is opened here, so it is closed here after fetchPhoneRates returns.
                cursor.close();
            }
        }
    }

    /**
     * Fetches call and SMS rates for one number and pushes them to the contacts observer; an empty
     * or null number sends no request.
     */
    public void refreshNumberRates(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        final List phoneNumbers = new ArrayList<>();
        phoneNumbers.add(phoneNumber);

        final RatesBatchResponseParser ratesResponseParser = new RatesBatchResponseParser();
        // The parser is given the number list before the request runs, so it can tie each returned
        // rate to the number it was requested for.
        ratesResponseParser.setPhoneNumbers(phoneNumbers);

        final RestfulHttpSyncRequest<RecordList, RatesBatchResponseParser> request = new RestfulHttpSyncRequest<>(ApiUrls.getRestApiUrl(),
                                                                                        ApiRequestBuilder.buildRateBatchParams(phoneNumbers),
                                                                                        ratesResponseParser);

        // A request that succeeds but has no JSON body updates nothing.
        if (run(request) == 0 && request.getJsonResponse() != null) {
            // The rates are read from the parser's own response, which is why the parser is kept
            // in a local variable instead of being created inline.
            final ArrayList<DestinationRate> rates = ((RecordList) ratesResponseParser.getResponse()).getRecords();

            VoxoxApp.getInstance().getContactsObserver().updateRates(rates);
            DatabaseManager.INSTANCE.broadcastContactsRatesUpdate();
        }
    }

    /**
     * Returns the rate table subscriptions, or an empty list on any failure.
     */
    public List<Tmi> fetchRateTables() {
        List<Tmi> subscriptions = new ArrayList<>();

        RestfulHttpSyncRequest<SubscriptionList, TmiListResponseParser> request = new RestfulHttpSyncRequest<>(ApiUrls.getRestApiUrlNoSlash(),
                ApiRequestBuilder.buildTmiListsParams(), new TmiListResponseParser());
        if (0 == run(request)) {
            SubscriptionList response = request.getResult();
            if (response.isSuccess()) {
                subscriptions = response.getSubscriptions();
            }
        }
        return subscriptions;
    }

    /**
     * Request phone rates from the remote endpoint in batches of up to 500 phone numbers.
     * @param phoneNumbersCursor cursor with contacts records. There are corresponding phone numbers
     *                           in the cursor.
     * @param populateDatabase true if we want to populate rates table, instead of contacts table.
     * @return result of operation
     */
    private boolean fetchPhoneRates(Cursor phoneNumbersCursor, boolean populateDatabase) {
        // Rates are requested in batches of 500 numbers. The loop stops at the first failed
        // request or unparsable response, and later batches are not requested.
        boolean success = true;
        final int MAX_NUMBERS_REQUEST = 500;

        AppLog.debug(TAG, "doGetPhoneRates() : called");
        // A null or empty cursor counts as success with nothing to do, and no rates-update
        // broadcast is sent.
        if (null == phoneNumbersCursor) {
            AppLog.debug(TAG, "doGetPhoneRates() : there are no phone numbers to get rates from the server");
            return success;
        }

        int phonesCount = phoneNumbersCursor.getCount();
        if (0 == phonesCount) {
            AppLog.debug(TAG, "doGetPhoneRates() : there are no phone numbers to get rates from the server");
            return success;
        }

        boolean closeDbAndUpdateRates = true;
        // Positions the cursor on its first row; the loop then runs until the batch calls have
        // moved it past the last row.
        phoneNumbersCursor.moveToFirst();
        // Only an initial capacity: 1200 contacts give min(1200, 500) + 10 = 510, and 30 contacts
        // give 40.
        int maxParams = Math.min(phonesCount, MAX_NUMBERS_REQUEST) + 10;
        List params = new ArrayList<>(maxParams);
        List<String> phoneNumbers = new ArrayList<>(maxParams);
        // advanced by one batch after every request
        int batchEnd = MAX_NUMBERS_REQUEST - 1;
        // Each pass must move the cursor forward, or the loop would not end. batchEnd takes the
        // values 499, 999, 1499 and so on.
        while (!phoneNumbersCursor.isAfterLast()) {
            // The lists are reused across batches, so they are cleared first to keep one batch's
            // numbers out of the next.
            params.clear();
            phoneNumbers.clear();
            ApiRequestBuilder.addPhoneNumbersFromCursor(params, phoneNumbersCursor, batchEnd, phoneNumbers);
            // A new parser is made for each batch, since each one holds only its own batch's
            // numbers.
            RatesBatchResponseParser ratesResponse = new RatesBatchResponseParser();
            ratesResponse.setPhoneNumbers(phoneNumbers);
            RestfulHttpSyncRequest<RecordList, RatesBatchResponseParser> request = new RestfulHttpSyncRequest<>(ApiUrls.getRestApiUrlNoSlash(),
                    params, ratesResponse);
            int result = run(request);
            if (0 == result) {
                JSONObject jsonResponse = request.getJsonResponse();
                AppLog.debug(TAG, "doGetPhoneRates() : response = " + jsonResponse);
                if (null != jsonResponse) {
                    ArrayList<DestinationRate> rates = ((RecordList) ratesResponse.getResponse()).getRecords();
                    if (null != rates) {
                        int ratesCount = rates.size();
                        // SMS rate + CALL rate per each phone number
                        AppLog.debug(TAG, "doGetPhoneRates() : rates records returned by the server (CALL + SMS per phone number) = " +
                                ratesCount);
                        if (populateDatabase) {
                            // The database is closed only once, before the first replaceRates
                            // call, even when many batches follow.
                            if (closeDbAndUpdateRates) {
                                DatabaseManager.INSTANCE.closeDatabase();
                                closeDbAndUpdateRates = false;
                            }
                            if (ratesCount > 0) {
                                // success ends up holding the result of the last batch that had
                                // rates, so an earlier failed replace can be followed by a later
                                // successful one.
                                success = DatabaseManager.INSTANCE.replaceRates(rates);
                            }
                        } else {
                            // The contact path saves even an empty rate list, unlike the database
                            // path, which skips empty batches.
                            CallData.INSTANCE.saveAccounts(rates);
                        }
                    } else {
                        success = false;
                        AppLog.warn(TAG, "doGetPhoneRates() : unable to parse response from server");
                        // A successful request whose parser produced no records list counts as a
                        // failure and ends the batching.
                        break;
                    }
                }
            } else {
                success = false;
                AppLog.warn(TAG, "doGetPhoneRates() : API request failed, error ? " + SessionManager.INSTANCE.getLastErrorMessage());
                break;
            }
            batchEnd += MAX_NUMBERS_REQUEST;
        }
        // Sent after a break as well, so observers reload whatever batches were stored before a
        // failure.
        DatabaseManager.INSTANCE.broadcastContactsRatesUpdate();
        AppLog.debug(TAG, "doGetPhoneRates() : done with status = " + success);
        return success;
    }

    /**
     * Fetches rates for every contact into the rates table and closes the cursor afterwards. A
     * null cursor leaves the result true.
     */
    public boolean refreshAllPhoneRates() {
        boolean success = true;
        Cursor phoneNumbersCursor = CallData.INSTANCE.getContactsCursor();
        if (null != phoneNumbersCursor) {
            AppLog.debug(TAG, "getPhoneNumbersRates() : called with "
                    + phoneNumbersCursor.getCount() + " contacts");
            success = fetchPhoneRates(phoneNumbersCursor, true);
            phoneNumbersCursor.close();
        }
        return success;
    }

    /**
     * Returns the tariff list, or an empty list on any failure.
     */
    public List<VirtualReceptionist> fetchTariffs() {
        List<VirtualReceptionist> tariffs = new ArrayList<>();

        RestfulHttpSyncRequest<BalanceList, IvrMenuResponseParser> request = new RestfulHttpSyncRequest<>(ApiUrls.getRestApiUrlNoSlash(),
                ApiRequestBuilder.buildTariffsParams(), new IvrMenuResponseParser());
        if (0 == run(request)) {
            BalanceList response = request.getResult();
            if (response.isSuccess()) {
                tariffs = response.getTransactions();
            }
        }
        return tariffs;
    }

    /**
     * Load view attributes from the remote endpoint.
     * @return true if the request succeeded, false - otherwise
     */
    public boolean loadViewAttributes() {
        // Like loadCompanyUserOptions, only a failed request returns false; a null body or bad
        // JSON returns true with some or none of the attributes stored.
        boolean status = true;
        VoxoxApp context = VoxoxApp.getInstance();
        RestfulHttpSyncRequest request = new RestfulHttpSyncRequest<>(ApiUrls.getRestApiUrlNoSlash(),
                ApiRequestBuilder.buildViewAttributesParams(), new EmptyResponseParser());
        if (run(request) == 0) {
            JSONObject responseObj = request.getJsonResponse();
            if (responseObj != null) {
                // One try block covers every attribute, so a JSONException in one stops the
                // attributes after it.
                try {
                    JSONObject option = responseObj.optJSONObject("currency");
                    if (option != null) {
                        String currencyCode = option.getString("value");
                        SessionManager.INSTANCE.setCurrencyCode(currencyCode, context);
                        // supported currencies
                        ArrayList<String> list = parseEnumOptions(option);
                        if (!list.isEmpty()) {
                            // The currency codes are stored only when the list has at least one
                            // entry, so an empty enumOptions keeps the earlier stored list.
                            SessionManager.INSTANCE.setCallerIdNumbers(context, list);
                        }
                    }

                    option = responseObj.optJSONObject("locale");
                    if (option != null) {
                        String locale = option.getString("value");
                        SessionManager.INSTANCE.setLocale(locale, context);
                        // supported locales
                        ArrayList<String> list = parseEnumOptions(option);
                        if (!list.isEmpty()) {
                            // The locale codes are stored through setCallerIdNumbersAlt, and only
                            // when the list is not empty.
                            SessionManager.INSTANCE.setCallerIdNumbersAlt(context, list);
                        }
                    }

                    option = responseObj.optJSONObject("showProfile");
                    if (option != null) {
                        String value = option.getString("value");
                        // Any value other than "0", including an empty string, turns the flag on.
                        boolean isVoip = !("0".equals(value));
                        SessionManager.INSTANCE.setVoipEnabled(context, isVoip);
                    }

                    option = responseObj.optJSONObject("showCancelAccount");
                    if (option != null) {
                        String value = option.getString("value");
                        boolean isSms = !("0".equals(value));
                        SessionManager.INSTANCE.setSmsEnabled(context, isSms);
                    }

                    option = responseObj.optJSONObject("onnetDiscovery");
                    if (option != null) {
                        String value = option.getString("value");
                        // The opposite default from the flags around it: only the exact value "1"
                        // turns this on, and anything else turns it off.
                        boolean isOnboardingDone = "1".equals(value);
                        SessionManager.INSTANCE.setOnboardingDone(context, isOnboardingDone);
                    }

                    option = responseObj.optJSONObject("zeroRateLabel");
                    if (option != null) {
                        String value = option.getString("value");
                        SessionManager.INSTANCE.setAlias(context, value);
                    }

                    option = responseObj.optJSONObject("helpURL");
                    if (option != null) {
                        String value = option.getString("value");
                        SessionManager.INSTANCE.setBillingId(context, value);
                    }

                    option = responseObj.optJSONObject("emailSupport");
                    if (option != null) {
                        String value = option.getString("value");
                        SessionManager.INSTANCE.setTransport(context, value);
                    }

                    option = responseObj.optJSONObject("hasInvites");
                    if (option != null) {
                        String value = option.getString("value");
                        // Any value other than "0" enables it, so "false" or "no" would still turn
                        // it on.
                        boolean isEnabled = ("0".equals(value)) ? false : true;
                        SessionManager.INSTANCE.setPromoEnabled(context, isEnabled);
                    }

                    option = responseObj.optJSONObject("smsMessageCharacterLimit");
                    if (option != null) {
                        String value = option.getString("value");
                        if (!TextUtils.isEmpty(value)) {
                            // Empty values are skipped; otherwise the text is read as an integer,
                            // so "160" stores 160.
                            SessionManager.INSTANCE.setRatePreference(context, Integer.parseInt(value));
                        }
                    }

                    option = responseObj.optJSONObject("richMediaMessaging");
                    if (option != null) {
                        String value = option.getString("value");
                        boolean isEnabledMediaMessaging = ("0".equals(value)) ? false : true;
                        SessionManager.INSTANCE.setRichMediaMessagingEnabled(context, isEnabledMediaMessaging);
                    }

                } catch (JSONException e) {
                    AppLog.warn(TAG, "getViewAttributes() : JSONException " + e.getMessage());
                }
            }
        } else {
            status = false;
            AppLog.warn(TAG, "getViewAttributes() : failed to retrieve Company user options (no Internet connection?)");
        }
        return status;
    }

    /**
     * Reads the web view token response and stores its note through setCallerLastId; a failed
     * request, a response that is not a success or an empty note changes nothing.
     */
    public void loadPrimaryNumber() {
        RestfulHttpSyncRequest<NoteResponse, WebViewTokenParser> request = new RestfulHttpSyncRequest<>(ApiUrls.getRestApiUrlNoSlash(),
                ApiRequestBuilder.buildWebViewTokenParams(), new WebViewTokenParser());
        if (0 == run(request)) {
            NoteResponse response = request.getResult();
            if (response.isSuccess()) {
                final String primaryNumber = response.getNote();
                if (!TextUtils.isEmpty(primaryNumber)) {
                    SessionManager.INSTANCE.setCallerLastId(primaryNumber);
                }
            }
        }
    }

    /**
     * Reads the sign-up and sign-in configuration (login type, sign-up page, portal) and stores it.
     * @return true if the configuration was read
     */
    public boolean loadLoginConfig() {
        final RestfulHttpSyncRequest<DetailResponse, SignupLoginConfigResponseParser> request = new RestfulHttpSyncRequest<>(
                ApiUrls.getAuthRestUrl(), ApiRequestBuilder.buildSignupLoginConfigParams(),
                new SignupLoginConfigResponseParser());
        // A response without a detail object counts as failure even when the request itself
        // succeeded, and only a present detail is saved.
        if (request.execute() == 0 && request.getResult().getDetail() != null) {
            request.getResult().getDetail().saveAll();
            return true;
        }
        return false;
    }

    /**
     * Signs in with user name (or e-mail) and password, and stores the new session.
     * @return 0 when signed in, 1 when the server refused, 2 when the server could not be reached
     */
    public int login(String username, String password, boolean rememberMe) {
        // Sends the name and password to the auth endpoint; startSession stores the session and
        // passes on the request's result code.
        return startSession(username, password, ApiRequestBuilder.buildLoginParams(username, password), rememberMe);
    }

    /**
     * Asks the server to text a sign-in code to the mobile number.
     * @return true if the code was sent
     */
    public boolean sendLoginCode(String mobileNumber) {
        final RestfulHttpSyncRequest<BaseResponse, ResultResponseParser> request = new RestfulHttpSyncRequest<>(
                ApiUrls.getAuthRestUrl(), ApiRequestBuilder.buildSendLoginCodeParams(mobileNumber),
                new ResultResponseParser());
        // Any non-zero result from execute counts as not sent.
        return request.execute() == 0;
    }

    /**
     * Signs in with the mobile number and the code texted to it, and stores the new session.
     * @return 0 when signed in, 1 when the server refused, 2 when the server could not be reached
     */
    public int loginWithCode(String mobileNumber, String code, boolean rememberMe) {
        // Sign-in by code stores an empty password with the session, since the mobile number and
        // code are the only credentials.
        return startSession(mobileNumber, "", ApiRequestBuilder.buildLoginWithCodeParams(mobileNumber, code), rememberMe);
    }

    /**
     * Runs the sign-in request and, on success, creates the local login session from the parsed
     * config.
     */
    private int startSession(String userId, String password, List<NameValuePair> params, boolean rememberMe) {
        final RestfulHttpSyncRequest<ConfigResponse, UserParser> request = new RestfulHttpSyncRequest<>(
                ApiUrls.getAuthRestUrl(), params, new UserParser());
        int result = request.execute();
        // createLoginSession runs only when the request returned 0. If it fails, the result
        // becomes 1, so callers see the same code as a server refusal.
        if (0 == result && !SessionManager.INSTANCE.createLoginSession(userId, password, request.getResult(), rememberMe)) {
            AppLog.warn(TAG, "startSession() : unable to store the login session");
            result = 1;
        }
        return result;
    }
}
