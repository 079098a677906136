/*
 * Runs the daily full sync that WorkScheduler.scheduleSyncAll enqueues. It does push registration
 * first, then the account state, then calls and contacts, and each step blocks this background
 * thread in that order.
 */
package com.belrorix.voxox.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.belrorix.voxox.internal.network.UserAccountRestfulApi;
import com.belrorix.voxox.internal.pushnotification.CloudPhoneRegistration;

import app.util2.AppLog;

public final class SyncAllWorker extends Worker {

    private static final String TAG = "SyncAllWorker";

    public SyncAllWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        AppLog.debug(TAG, "doWork()");
        final CloudPhoneRegistration cloudPhoneRegistration = new CloudPhoneRegistration();
        // Unlike UserAccountIntentService.initAccount, no sign-out follows a failed registration
        // here; the sync steps below run either way.
        cloudPhoneRegistration.handlePushAction(CloudPhoneRegistration.RegistrationAction.REGISTER);

        final UserAccountRestfulApi dataClient = new UserAccountRestfulApi();

        //  Obtains the account state.
        dataClient.syncAccountState();

        //  Fetch the contacts and the user call and messages history.
        new UserAccountRestfulApi().syncCallsAndContacts();

        // Success is returned regardless of the step results, so a failed sync waits for the next
        // daily period rather than a WorkManager retry.
        return ListenableWorker.Result.success();
    }
}
