/*
 * Background job that deletes messages already marked for deletion, using the shared
 * MessagesManager singleton.
 */
package com.belrorix.voxox.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.belrorix.voxox.internal.MessagesManager;

public final class DeleteMessagesWorker extends Worker {

    public DeleteMessagesWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        if (MessagesManager.INSTANCE.deleteMarkedMessages()) {
            return ListenableWorker.Result.success();
        }

        // When the delete returns false, WorkManager is asked to run the job again later under its
        // backoff policy.
        return ListenableWorker.Result.retry();
    }
}
