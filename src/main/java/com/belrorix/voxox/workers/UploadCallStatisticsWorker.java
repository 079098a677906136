/*
 * Background job that uploads call statistics by sending a multipart request through a new
 * MultipartSyncRequest.
 */
package com.belrorix.voxox.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.belrorix.voxox.internal.network.MultipartSyncRequest;

public final class UploadCallStatisticsWorker extends Worker {

    public UploadCallStatisticsWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        final MultipartSyncRequest dataClient = new MultipartSyncRequest();
        dataClient.sendMultipartRequest();

        // The request's outcome is not checked, so the job always reports success and is never
        // retried.
        return ListenableWorker.Result.success();
    }
}
