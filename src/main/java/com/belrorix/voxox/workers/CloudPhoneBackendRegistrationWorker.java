/*
 * Runs as a WorkManager background job that registers or unregisters the device for cloud push
 * notifications. It picks the action from an integer in its input data and passes it to a new
 * CloudPhoneRegistration.
 */
package com.belrorix.voxox.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.belrorix.voxox.internal.pushnotification.CloudPhoneRegistration;

public final class CloudPhoneBackendRegistrationWorker extends Worker {

    public CloudPhoneBackendRegistrationWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // The value is compared with enum ordinals, so whoever enqueues this job must store
        // RegistrationAction.ordinal(), and reordering that enum changes what queued jobs do; the
        // -1 default matches no ordinal, so a missing key does nothing.
        int requestCode = getInputData().getInt("registrationRequest", -1);
        if (CloudPhoneRegistration.RegistrationAction.REGISTER.ordinal() == requestCode) {
            final CloudPhoneRegistration cloudPhoneRegistration = new CloudPhoneRegistration();
            cloudPhoneRegistration.handlePushAction(CloudPhoneRegistration.RegistrationAction.REGISTER);
        }
        else if (CloudPhoneRegistration.RegistrationAction.UN_REGISTER.ordinal() == requestCode) {
            final CloudPhoneRegistration cloudPhoneRegistration = new CloudPhoneRegistration();
            cloudPhoneRegistration.handlePushAction(CloudPhoneRegistration.RegistrationAction.UN_REGISTER);
        }
        // Success is returned whatever happened above, so WorkManager never retries this job.
        return ListenableWorker.Result.success();
    }
}
