/*
 * Background job that marks pending messages as read, using the shared MessagesManager singleton.
 */
package com.belrorix.voxox.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.belrorix.voxox.internal.MessagesManager;

public final class UpdateMessagesStatusWorker extends Worker {

    public UpdateMessagesStatusWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        MessagesManager.INSTANCE.markPendingRead();

        // Success is returned every time, so WorkManager never retries this job.
        return ListenableWorker.Result.success();
    }
}
