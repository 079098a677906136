/*
 * Background job that asks the account API to refresh calling rates for the phone number given in
 * its input data.
 */
package com.belrorix.voxox.workers;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.belrorix.voxox.internal.network.UserAccountRestfulApi;

public final class GetRateByPhoneNumberWorker extends Worker {

    public GetRateByPhoneNumberWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        String phoneNumber  = getInputData().getString("phoneNumber");
        // TextUtils.isEmpty is true for both a missing key (null) and an empty string, and either
        // one skips the network call.
        if (!TextUtils.isEmpty(phoneNumber)) {
            final UserAccountRestfulApi dataClient = new UserAccountRestfulApi();
            dataClient.refreshNumberRates(phoneNumber);
        }

        // Success is reported even when no number was given.
        return ListenableWorker.Result.success();
    }
}
