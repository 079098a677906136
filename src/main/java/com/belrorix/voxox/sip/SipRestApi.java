package com.belrorix.voxox.sip;

import android.os.SystemClock;
import android.text.TextUtils;

import com.digi.omni.R;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.network.ApiRequestBuilder;
import com.belrorix.voxox.internal.network.ApiUrls;
import com.belrorix.voxox.internal.network.BaseRequestRunner;
import com.belrorix.voxox.internal.network.RestfulHttpSyncRequest;

import app.model.NameResponse;
import app.api.response.ConferenceIdResponseParser;
import app.api.response.ResultResponseParser;
import app.util2.AppLog;
import app.util2.DialogUtils;
import app.util2.MixpanelTracker;
import app.util2.PhoneNumberHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SipRestApi extends BaseRequestRunner {

    @Override
    protected int runWithRetry(RestfulHttpSyncRequest<?, ?> request,
                               RetryPolicy policy) {
        int requestStatus = super.runWithRetry(request, policy);
        if (2 == requestStatus) {
            DialogUtils.showLongToast(R.string.error_connecting_to_server);
        }
        return requestStatus;
    }

    void acceptCall(String httpListenerId) {
        RestfulHttpSyncRequest request =
                new RestfulHttpSyncRequest<>(
                        ApiUrls.getClientRestUrl(),
                        ApiRequestBuilder.buildAcceptCallParams(httpListenerId),
                        new ResultResponseParser());
        int result = runWithRetry(request, RetryPolicy.YES_PLEASE);
        if (0 == result) {
            AppLog.debug("SipRestfulApi", "acceptCall() : httpListenerId = "
                    + httpListenerId + " succeeded");
        } else {
            String msg = VoxoxApp.getInstance().
                    getString(R.string.error_answer_call_failed);
            storeInCall(request.getResult().getMessage(),
                    request.getResult().getRequestId(), msg);
            DialogUtils.showLongText(msg);
        }
    }

    void bargeIn(String listenerId) {
        RestfulHttpSyncRequest request =
                new RestfulHttpSyncRequest<>(ApiUrls.getClientRestUrl(),
                        ApiRequestBuilder.buildBargeInParams(listenerId),
                        new ResultResponseParser());
        int result = run(request);
        if (0 == result) {
            DialogUtils.showLongToast(R.string.info_barge_in_on_call_succeeded);
        } else {
            String msg = VoxoxApp.getInstance().
                    getString(R.string.error_barge_in_on_call_failed);
            storeInCall(request.getResult().getMessage(),
                    request.getResult().getRequestId(), msg);
            DialogUtils.showLongText(msg);
        }
    }

    void declineCall(String httpListenerId) {
        RestfulHttpSyncRequest request =
                new RestfulHttpSyncRequest<>(ApiUrls.getClientRestUrl(),
                        ApiRequestBuilder.buildDeclineCallParams(httpListenerId),
                        new ResultResponseParser());
        run(request);
    }

    void sendToVoicemail(String httpListenerId) {
        RestfulHttpSyncRequest request =
                new RestfulHttpSyncRequest<>(
                        ApiUrls.getClientRestUrl(),
                        ApiRequestBuilder.buildSendToVoicemailParams(httpListenerId),
                        new ResultResponseParser());
        int result = runWithRetry(request, RetryPolicy.YES_PLEASE);
        if (0 == result) {
            MixpanelTracker.getInstance().trackEavesdropCall();
        } else {
            String msg = VoxoxApp.getInstance().
                    getString(R.string.error_answer_call_failed);
            storeInCall(request.getResult().getMessage(),
                    request.getResult().getRequestId(), msg);
            DialogUtils.showLongText(msg);
            if (1 == result) {
                declineCall(httpListenerId);
            }
        }
    }

    void mergeCalls(CallRegistry state, SipCall call1, SipCall call2) {
        boolean joinExisting = false;
        if (state.hasConfirmedEntry()) {
            joinExisting = true;
            call1 = state.getLastConfirmedEntry();
            call2 = state.getLastActiveEntry();
        }
        if (call1 == null || call2 == null) {
            return;
        }

        SipCallSession session1 = call1.getSipCallInfo();
        int call1Id = session1.getCallId();
        String confCallHttpListenerId = call1.getHttpListenerId();
        SipCallSession session2 = call2.getSipCallInfo();
        int call2Id = session2.getCallId();
        String mergedCallHttpListenerId = call2.getHttpListenerId();
        AppLog.debug("SipRestfulApi", "mergeCalls() : callId's = [" + call1Id
                + "," + call2Id + "], conferenceCallHttpListenerId = "
                + confCallHttpListenerId + ", mergedCallHttpListenerId = "
                + mergedCallHttpListenerId + ", join existing conference call? "
                + joinExisting);
        if (!TextUtils.isEmpty(confCallHttpListenerId)
                && !TextUtils.isEmpty(mergedCallHttpListenerId)) {
            List request;
            if (joinExisting) {
                request = ApiRequestBuilder.buildConfJoinParams(
                        confCallHttpListenerId, mergedCallHttpListenerId);
            } else {
                ArrayList<String> list = new ArrayList<>(
                        Arrays.asList(mergedCallHttpListenerId));
                request = ApiRequestBuilder.buildConfStartParams(
                        confCallHttpListenerId, list);
            }
            RestfulHttpSyncRequest syncRequest =
                    new RestfulHttpSyncRequest<>(ApiUrls.getClientRestUrl(), request,
                            new ConferenceIdResponseParser());
            int result = run(syncRequest);
            if (0 == result) {
                String confDataRef = ((NameResponse) syncRequest.getResult()).getName();
                call1.addToConference(confDataRef, call2);
            } else {
                String errorMsg = ((NameResponse) syncRequest.getResult()).getMessage();
                String errorCode = ((NameResponse) syncRequest.getResult()).getRequestId();
                String msg = VoxoxApp.getInstance().
                        getString(R.string.error_can_not_mergecalls);
                storeInCall(errorMsg, errorCode, msg);
                if (1 == result) {
                    try {
                        int error = Integer.valueOf(errorCode);
                        // 413 and 414 come with a message of their own
                        if (413 == error
                                || 414 == error) {
                            DialogUtils.showLongText(errorMsg);
                        } else {
                            DialogUtils.showLongText(msg);
                        }
                    } catch (NumberFormatException e) { // ignore
                    }
                }
            }
        } else {
            DialogUtils.showLongToast(R.string.error_can_not_mergecalls);
        }
    }

    void toggleCallHold(SipCall call, boolean placeOnHold) {
        SipCallSession session = call.getSipCallInfo();
        if (session == null) {
            return;
        }
        String httpListenerId = session.getHttpListenerId();
        if (TextUtils.isEmpty(httpListenerId)) {
            return;
        }
        AppLog.debug("SipRestfulApi", "toggleCallHold() : callId = "
                + session.getCallId()
                + ", httpListenerId = "
                + httpListenerId
                + ", number = "
                + call.getPhoneNumber()
                + ", place on hold ? "
                + placeOnHold);

        List request;
        if (placeOnHold) {
            request = ApiRequestBuilder.buildHoldCallParams(httpListenerId);
        } else {
            request = ApiRequestBuilder.buildOffHoldParams(httpListenerId);
        }
        RestfulHttpSyncRequest
                syncRequest = new RestfulHttpSyncRequest<>(ApiUrls.getClientRestUrl(),
                request, new ResultResponseParser());
        int result = runWithRetry(syncRequest, RetryPolicy.NO_THANKS);
        if (0 == result) {
            AppLog.debug("SipRestfulApi", "toggleCallHold() : "
                    + (placeOnHold ? "place call on hold succeeded"
                    : "take call off hold succeeded"));
        } else {
            String msg;
            if (placeOnHold) {
                msg = VoxoxApp.getInstance().
                        getString(R.string.error_place_call_on_hold);
            } else {
                msg = VoxoxApp.getInstance().
                        getString(R.string.error_take_call_off_hold);
            }
            storeInCall(syncRequest.getResult().getMessage(),
                    syncRequest.getResult().getRequestId(), msg);
        }
    }


    void toggleRecording(SipCall call) {
        SipCallSession session = call.getSipCallInfo();
        if (session == null) {
            return;
        }
        String httpListenerId = session.getHttpListenerId();
        if (TextUtils.isEmpty(httpListenerId)) {
            return;
        }
        boolean startRecording = !session.isRecording();
        RestfulHttpSyncRequest
                syncRequest = new RestfulHttpSyncRequest<>(ApiUrls.getClientRestUrl(),
                ApiRequestBuilder.buildToggleRecordParams(httpListenerId),
                new ResultResponseParser());
        int result = run(syncRequest);
        if (0 == result) {
            if (startRecording) {
                call.startRecording(SystemClock.elapsedRealtime());
                MixpanelTracker.getInstance().trackRecordCall();
            } else {
                call.stopRecording();
            }
        } else {
            String msg = VoxoxApp.getInstance().
                    getString(R.string.error_recorded_call);
            storeInCall(syncRequest.getResult().getMessage(),
                    syncRequest.getResult().getRequestId(), msg);
            DialogUtils.showLongText(msg);
        }
    }

    void transferCall(SipCall call, String phoneNumber) {
        SipCallSession session = call.getSipCallInfo();
        if (session == null) {
            return;
        }
        String httpListenerId = session.getHttpListenerId();
        if (TextUtils.isEmpty(httpListenerId)) {
            return;
        }
        AppLog.debug("SipRestfulApi", "transferCall() : callId = "
                + session.getCallId()
                + ", httpListenerId = "
                + httpListenerId
                + ", number = "
                + phoneNumber);

        String filtered = PhoneNumberHelper.formatForDefaultCountry(phoneNumber);
        RestfulHttpSyncRequest
                syncRequest = new RestfulHttpSyncRequest<>(
                ApiUrls.getClientRestUrl(),
                ApiRequestBuilder.buildTransferParams(httpListenerId, filtered),
                new ResultResponseParser());
        int result = runWithRetry(syncRequest, RetryPolicy.YES_PLEASE);
        if (0 == result) {
            MixpanelTracker.getInstance().trackTransferCall();
        } else {
            String msg = VoxoxApp.getInstance().
                    getString(R.string.error_transfer_call);
            storeInCall(syncRequest.getResult().getMessage(),
                    syncRequest.getResult().getRequestId(), msg);
            if (1 == result) {
                DialogUtils.showLongText(msg);
            } else if (2 == result) {
                DialogUtils.showLongToast(R.string.error_connecting_to_server);
            }
        }
    }
}
