/*
 * Sends one synchronous init-options request to the URL from ApiUrls.getAuthRestUrl and turns the
 * outcome into a flag with a timestamp, stored through SessionManager. doWork passes the work's
 * input data to checkApiVersion. That method sets the flag true on success, and false when the
 * server answers with the unsupported-version code. In the false case it may also open
 * ServerApiVersionMismatchActivity, but only while the app is in the foreground and the input data
 * asks for it. WorkScheduler.scheduleGetInitOptions enqueues this worker with REPLACE, so a newer
 * request replaces a pending one.
 */
package com.belrorix.voxox.workers;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.network.ApiRequestBuilder;
import com.belrorix.voxox.internal.network.ApiUrls;
import com.belrorix.voxox.internal.network.RestfulHttpSyncRequest;
import com.belrorix.voxox.ui.preferences.other.ServerApiVersionMismatchActivity;

import app.api.response.InitOptionsResponseParser;
import app.model.BaseResponse;
import app.util2.AppLog;

/**
 *  This class is used to check if the Server App version match the API version that
 *  is supported by the current Application.
 */
public final class CheckApiVersionWorker extends Worker {

    private static final String TAG = "CheckApiVersionWorker";

    public CheckApiVersionWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    /**
     * Runs on WorkManager's background thread, so the blocking request below stays off the main
     * thread. A result other than 0 or 1, or a failure whose request id is null, leaves the stored
     * flag unchanged.
     */
    private void checkApiVersion(@NonNull Data params) {

        AppLog.debug(TAG, "checkApiVersionTaskInBackground() : call getInitOptions to check if the API version matches the App version.");

        final RestfulHttpSyncRequest<BaseResponse, InitOptionsResponseParser> request = new RestfulHttpSyncRequest<>(
                ApiUrls.getAuthRestUrl(),
                ApiRequestBuilder.buildInitOptionsParams(false),
                new InitOptionsResponseParser());
        // execute blocks until the request finishes, and getResult is read only after it; 0 is
        // handled as success and 1 as a failure reported by the server.
        final int result = request.execute();
        final BaseResponse response = request.getResult();

        if (0 == result) {
            AppLog.debug(TAG, "checkApiVersionTaskInBackground() : checking the version match succeeded. The Server API version matches the App");
            // Stores true with the current time in milliseconds; the mismatch branch stores false
            // the same way.
            SessionManager.INSTANCE.setFeatureWithExpiry(getApplicationContext(), true, System.currentTimeMillis());
        }
        else if (1 == result) {
            final String responseCode = response.getRequestId();
            if (responseCode != null) {
                AppLog.error(TAG, "checkApiVersionTaskInBackground() : API responds with FAILURE. code = " + responseCode + ", message = " + response.getMessage());
                final int code = Integer.parseInt(responseCode);
                //  -32044: the server does not support the API version of this application.
                if (code == -32044) {
                    //  initOptions call failed. Notify user.
                    AppLog.debug(TAG, "checkApiVersionTaskInBackground() : Server API version -DOES NOT- match the application supported API!");
                    SessionManager.INSTANCE.setFeatureWithExpiry(getApplicationContext(), false, System.currentTimeMillis());
                    if (VoxoxApp.getInstance().isInForeground()) {
                        // Input data without this key yields false, so the worker only records the
                        // mismatch unless the caller asked for the screen.
                        if (params.getBoolean("com.belrorix.voxox.services.CheckApiVersionWorker.launchMismatchActivity", false)) {
                            Intent i = new Intent(getApplicationContext(), ServerApiVersionMismatchActivity.class);
                            // An application context has no activity task, so NEW_TASK is needed
                            // to start an activity from it; CLEAR_TASK then empties that task so
                            // the mismatch screen is its only activity.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            getApplicationContext().startActivity(i);
                        }
                    }
                }
            }
        }
    }


    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // Returns success whatever the check found, so WorkManager never retries this work; a new
        // check needs a new enqueue.
        checkApiVersion(getInputData());
        return ListenableWorker.Result.success();
    }
}
