/*
 * Background job that fetches the calls account status through the account API and asks to be
 * retried until that call reports success.
 */
package com.belrorix.voxox.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.belrorix.voxox.internal.network.UserAccountRestfulApi;

public final class UpdateCallStatusWorker extends Worker {

    public UpdateCallStatusWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        final UserAccountRestfulApi dataClient = new UserAccountRestfulApi();
        // The whole input Data is passed to the API, so the job that enqueues this worker must set
        // the keys the API reads.
        if (dataClient.callsAccountGetStatus(getInputData())) {
            return ListenableWorker.Result.success();
        }

        return ListenableWorker.Result.retry();
    }
}
