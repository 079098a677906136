/*
 * Queues the app's background network work through WorkManager, each job as unique work whose name
 * equals its tag. Three private helpers build one-time requests that all wait for a connected
 * network; they differ only in the existing-work policy, the input data and the start delay. The
 * public schedule methods pick a worker class and a name. getWorkState reads a job's state by tag
 * and blocks on the result, so rescheduleAll and isSyncSettingsEnqueued block their caller.
 * rescheduleAll hands waiting jobs to UserAccountIntentService and makes sure the daily full sync
 * exists.
 */
package com.belrorix.voxox.workers;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;

import com.belrorix.voxox.internal.MessagesManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.pushnotification.CloudPhoneRegistration;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import app.util2.ServiceStarter;

/**
 *  It provides facilities to schedule background tasks that need to run after the app exits or is killed.
 */
public enum WorkScheduler {

    /**
     * The single constant makes the scheduler a process-wide singleton; it keeps no state of its
     * own, since all job state lives in WorkManager.
     */
    INSTANCE;


    /**
     * KEEP leaves any pending or running work of the same name in place and drops the new request,
     * so repeated calls before the job ends still give at most one queued run.
     */
    private void enqueueIfAbsent(@NonNull Class<? extends Worker> worker, @NonNull String tag) {
        final OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(worker).addTag(tag);
        final Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        final OneTimeWorkRequest request = requestBuilder.setConstraints(constraintsBuilder.build()).build();
        WorkManager.getInstance(VoxoxApp.getInstance()).enqueueUniqueWork(tag, ExistingWorkPolicy.KEEP, request);
    }

    /**
     * REPLACE cancels any pending or running work of the same name and queues this request, so the
     * input data of the latest call wins.
     */
    private void enqueueReplacing(@NonNull Class<? extends Worker> worker, @NonNull String tag, @NonNull Data data) {
        final OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(worker).addTag(tag).setInputData(data);
        final Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        final OneTimeWorkRequest request = requestBuilder.setConstraints(constraintsBuilder.build()).build();
        WorkManager.getInstance(VoxoxApp.getInstance()).enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * REPLACE combined with the 10 second delay debounces bursts: calls at 0 s and 4 s leave a
     * single run, due about 14 s after the first call once a network is connected.
     */
    private void enqueueReplacingWithTimeout(@NonNull Class<? extends Worker> worker, @NonNull String tag) {
        final OneTimeWorkRequest.Builder requestBuilder =  new OneTimeWorkRequest.Builder(worker).addTag(tag);
        final Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        final OneTimeWorkRequest request = requestBuilder.setConstraints(constraintsBuilder.build()).setInitialDelay(10, TimeUnit.SECONDS).build();
        WorkManager.getInstance(VoxoxApp.getInstance()).enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE, request);
    }

    private void cancelWork(@NonNull String tag) {
        final WorkManager output = WorkManager.getInstance(VoxoxApp.getInstance());
        // Every request built here carries its unique name as a tag too, so cancelling by tag
        // cancels the unique work of that name.
        output.cancelAllWorkByTag(tag);
    }

    /**
     *  Gets the list of existing work with the specified tag and
     *  returns the state of the first one obtained from the list, or CANCELLED if there is none.
     */
    private WorkInfo.State getWorkState(@NonNull Context context, @NonNull String tag) {
        // CANCELLED is the fallback both when no work carries the tag and when the lookup throws,
        // so callers treat missing work and lookup errors alike.
        WorkInfo.State state = WorkInfo.State.CANCELLED;

        try {
            // get() blocks until WorkManager answers, and the query runs twice: once for the size
            // and once for the first entry, whose state is the only one returned.
            if (WorkManager
                    .getInstance(context)
                    .getWorkInfosByTag(tag)
                    .get().size() > 0) {
                state = WorkManager
                        .getInstance(context)
                        .getWorkInfosByTag(tag)
                        .get().get(0)
                        .getState();
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return state;
    }

    public void scheduleSyncAll() {
        final long repeatInterval = 1;
        final TimeUnit timeUnit = TimeUnit.DAYS;
        final String tag = "syncAll";
        final PeriodicWorkRequest.Builder requestBuilder =
                new PeriodicWorkRequest.Builder(SyncAllWorker.class, repeatInterval, timeUnit).addTag(tag);
        final Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        // The first run waits an hour after enqueueing; after that it runs once per day, each time
        // only with a connected network.
        final PeriodicWorkRequest request = requestBuilder
                .setConstraints(constraintsBuilder.build())
                .setInitialDelay(1, TimeUnit.HOURS)
                .build();
        // KEEP keeps an existing "syncAll" schedule, so calling this again neither resets the
        // daily period nor adds the hour delay again.
        WorkManager.getInstance(VoxoxApp.getInstance()).enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.KEEP, request);
    }


    public void scheduleUpdateCallStatus(@NonNull Data data) {
        enqueueReplacing(UpdateCallStatusWorker.class, "updateCallSeenFlag", data);
    }


    public void scheduleUpdateMessagesStatus() {
        enqueueReplacingWithTimeout(UpdateMessagesStatusWorker.class, "updateMessageStatusBatch_READ");
    }

    public void scheduleDeleteMessages() {
        enqueueIfAbsent(DeleteMessagesWorker.class, "updateMessageStatusBatch_DELETE");
    }

    public void scheduleGetMessageHistoryTimed() {
        // Shares the "getMessageHistory" name with scheduleGetMessageHistory: this REPLACE call
        // supersedes a pending run from either method, while the KEEP call there leaves a pending
        // timed run in place.
        enqueueReplacingWithTimeout(GetMessagesHistoryWorker.class, "getMessageHistory");
    }

    public void scheduleGetRateByPhoneNumber(@NonNull Data data) {
        enqueueReplacing(GetRateByPhoneNumberWorker.class, "getRateBatch_PHONE_NUMBER", data);
    }


    public void scheduleSyncHistory() {
        enqueueIfAbsent(SyncHistoryWorker.class, "syncHistory");
        // MessagesManager.sendPendingMessages is called on every call, even when KEEP drops the
        // new history request.
        MessagesManager.INSTANCE.sendPendingMessages();
    }


    public void scheduleSyncSettings() {
        enqueueIfAbsent(SyncSettingsWorker.class, "syncSettings");
    }

    public void scheduleGetAllRates() {
        enqueueIfAbsent(GetRatesWorker.class, "getRateBatch_ALL");
    }

    public void scheduleGetCallHistory() {
        enqueueIfAbsent(GetCallsHistoryWorker.class, "getCallHistory");
    }

    public void scheduleGetMessageHistory() {
        enqueueIfAbsent(GetMessagesHistoryWorker.class, "getMessageHistory");
    }

    public void scheduleGetInitOptions(@NonNull Data data) {
        enqueueReplacing(CheckApiVersionWorker.class, "getInitOptions", data);
    }

    public void scheduleRegisterGcmToken(@NonNull CloudPhoneRegistration.RegistrationAction action) {
        final Data.Builder builder = new Data.Builder();
        builder.putInt("registrationRequest", action.ordinal());
        final Data data = builder.build();
        // The action travels as its ordinal under "registrationRequest", so the enum's order fixes
        // the meaning of the stored int.
        enqueueReplacing(CloudPhoneBackendRegistrationWorker.class, "registerGcmToken", data);
    }

    public void scheduleGetDataSummary() {
        enqueueIfAbsent(GetDataSummaryWorker.class, "getDataSummary");
    }

    /**
     *  Used to cancel all scheduled tasks.
     */
    public void cancelAll() {
        WorkManager.getInstance(VoxoxApp.getInstance()).cancelAllWork();
    }

    /**
     *  Cancels the work tagged "getRateBatch".
     */
    public void scheduleGetRateBatch() {
        cancelWork("getRateBatch");
    }

    public void cancelSyncSettings() {
        cancelWork("syncSettings");
    }

    /**
     *  Runs still enqueued history and settings work right away through UserAccountIntentService,
     *  then makes sure the daily sync is scheduled.
     */
    public void rescheduleAll(@NonNull Context context) {
        final WorkInfo.State enqueued = WorkInfo.State.ENQUEUED;

        // A job still ENQUEUED, for example while waiting for a network, is run now through the
        // service and then cancelled in WorkManager so it does not run a second time; running or
        // finished jobs are left alone.
        if (enqueued == getWorkState(context, "getCallHistory")) {
            final Intent svc = new Intent(context, UserAccountIntentService.class);
            svc.setAction("services.UserAccountIntentService.ACTION_GET_CALLS_HISTORY");
            ServiceStarter.startService(context, svc);
            cancelWork("getCallHistory");
        }
        if (enqueued == getWorkState(context, "getMessageHistory")) {
            final Intent svc = new Intent(context, UserAccountIntentService.class);
            svc.setAction("services.UserAccountIntentService.ACTION_GET_MESSAGE_HISTORY");
            ServiceStarter.startService(context, svc);
            cancelWork("getMessageHistory");
        }
        if (enqueued == getWorkState(context, "syncSettings")) {
            final Intent svc = new Intent(context, UserAccountIntentService.class);
            svc.setAction("services.UserAccountIntentService.ACTION_UPDATE_ACCOUNT_SETTINGS");
            ServiceStarter.startService(context, svc);
            cancelWork("syncSettings");
        }

        // Periodic work sits in ENQUEUED between runs, so any other state, including the CANCELLED
        // fallback for no work, calls scheduleSyncAll; its KEEP policy leaves a schedule that is
        // currently running in place.
        if (enqueued != getWorkState(context, "syncAll")) {
            scheduleSyncAll();
        }
    }

    public boolean isSyncSettingsEnqueued() {
        // Blocks the calling thread while getWorkState waits on WorkManager.
        return WorkInfo.State.ENQUEUED == getWorkState(VoxoxApp.getInstance(), "syncSettings");
    }
}
