/*
 * Runs account sync actions on request: the action string of each incoming intent picks one
 * private method, and that method calls a single UserAccountRestfulApi shared by all actions. As
 * an IntentService it handles intents one at a time on its own worker thread and stops itself once
 * the queue is empty, so actions never overlap within one instance. While alive it runs in the
 * foreground with a sync notification. WorkScheduler.rescheduleAll starts it with the calls,
 * messages and settings actions to run work still waiting in WorkManager.
 */
package com.belrorix.voxox.workers;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.belrorix.voxox.internal.AccountSession;
import com.belrorix.voxox.internal.NotificationsGenerator;
import com.belrorix.voxox.internal.network.UserAccountRestfulApi;
import com.belrorix.voxox.internal.pushnotification.CloudPhoneRegistration;

import app.util2.AppLog;

public class UserAccountIntentService extends IntentService {

    /**
     * Created with the service instance and reused for every intent handled until the service is
     * destroyed.
     */
    private final UserAccountRestfulApi dataClient = new UserAccountRestfulApi();

    public UserAccountIntentService() {
        super("UserAccountIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        final int syncNotificationId = 160;
        Notification notification = new NotificationsGenerator().buildSyncNotification(this);
        // Called in onCreate, before any intent is handled, so the service is in the foreground
        // during every action.
        startForeground(syncNotificationId, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Actions are compared with equals on the constant strings, so a null action falls through
        // to the warning below.
        final String action = intent.getAction();
        if ("services.UserAccountIntentService.ACTION_INIT".equals(action)) {
            initAccount();
        }
        else if ("services.UserAccountIntentService.ACTION_SYNC_HISTORY".equals(action)) {
            syncHistory();
        }
        else if ("services.UserAccountIntentService.ACTION_GET_MESSAGE_HISTORY".equals(action)) {
            fetchMessagesHistory();
        }
        else if ("services.UserAccountIntentService.ACTION_GET_CALLS_HISTORY".equals(action)) {
            fetchCallsHistory();
        }
        else if ("services.UserAccountIntentService.ACTION_GET_PHONE_RATES_FROM_SERVER".equals(action)) {
            fetchPhoneRates(intent);
        }
        else if ("services.UserAccountIntentService.ACTION_UPDATE_ACCOUNT_SETTINGS".equals(action)) {
            updateAccountSettings();
        }
        else if ("services.UserAccountIntentService.ACTION_GET_DATA_SUMMARY".equals(action)) {
            fetchDataSummary();
        }
        else if ("services.UserAccountIntentService.ACTION_GET_COMPANY_USER_OPTIONS".equals(action)) {
            fetchCompanyUserOptions();
        }
        else if ("services.UserAccountIntentService.ACTION_GET_VIEW_ATTRIBUTES".equals(action)) {
            fetchViewAttributes();
        }
        else if ("services.UserAccountIntentService.ACTION_GET_COMPANY_DIRECTORY".equals(action)) {
            fetchCompanyDirectory();
        }
        else if ("services.UserAccountIntentService.ACTION_FCM_BACKEND_REGISTRATION".equals(action)) {
            handleFcmRegistration(intent);
        }
        else {
            AppLog.warn("UserAccountIntentService", "onHandleIntent() : error action NOT supported = " + action);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passing true also removes the sync notification posted in onCreate.
        stopForeground(true);
    }

    /**
     * 1. Obtains the account state, such as caching settings and user profile data.
     * 2. Synchronize and cache the call history and the contacts phone numbers.
     */
    private void initAccount() {
        // Registration must succeed before any account data is fetched, so no account data is
        // fetched for a user who is then signed out.
        if (registerFcmBackend()) {
            //  Obtains the account state. Fetch the contacts and the user call and messages history.
            dataClient.syncAccount();
        }
        else {
            //  On FCM registration failure, let's log out the user.
            AccountSession.INSTANCE.signOut();
        }
    }

    /**
     * Registers through a new CloudPhoneRegistration and reads isRegistrationSucceeded from that
     * same instance after handlePushAction returns; initAccount acts on the result, while
     * handleFcmRegistration ignores it.
     */
    private boolean registerFcmBackend() {
        final CloudPhoneRegistration cloudPhoneRegistration = new CloudPhoneRegistration();
        cloudPhoneRegistration.handlePushAction(CloudPhoneRegistration.RegistrationAction.REGISTER);

        return cloudPhoneRegistration.isRegistrationSucceeded();
    }

    private void unregisterFcmBackend() {
        final CloudPhoneRegistration cloudPhoneRegistration = new CloudPhoneRegistration();
        cloudPhoneRegistration.handlePushAction(CloudPhoneRegistration.RegistrationAction.UN_REGISTER);
    }

    private void handleFcmRegistration(@NonNull Intent intent) {
        // The extra holds a RegistrationAction ordinal. Ordinals are never negative, so a missing
        // extra gives -1, matches neither branch and is only logged. Reordering the
        // RegistrationAction constants changes what stored ordinals mean.
        int requestCode = intent.getIntExtra("fcmBackendRegistrationRequest", -1);
        if (CloudPhoneRegistration.RegistrationAction.REGISTER.ordinal() == requestCode) {
            registerFcmBackend();
        }
        else if (CloudPhoneRegistration.RegistrationAction.UN_REGISTER.ordinal() == requestCode) {
            unregisterFcmBackend();
        }
        else {
            AppLog.warn("UserAccountIntentService", "onHandleIntent() : ACTION_FCM_BACKEND_REGISTRATION empty or wrong extra parameter = " + requestCode);
        }
    }

    //  Fetch the contacts and the user call and messages history.
    private void syncHistory() {
        // Like the other action methods here, this ignores the client's boolean result, so a
        // failed fetch is not repeated, unlike in the workers that return retry.
        dataClient.syncCallsAndContacts();
    }

    private void fetchMessagesHistory() { dataClient.syncNumberStatuses(); }

    private void fetchCallsHistory() {
        dataClient.getCallHistory();
    }

    /**
     * Values travel as ordinals in the "requestCode" extra, so INIT is 0, UPDATE is 1 and NONE is
     * 2; reordering the constants changes the meaning of intents built with the old order.
     */
    public enum RequestCode {
        INIT,
        UPDATE,
        NONE
    }

    private void fetchPhoneRates(@NonNull Intent intent) {
        final int defValue = RequestCode.NONE.ordinal();
        // A missing extra defaults to NONE's ordinal 2, which maps back to NONE and does nothing.
        // The int indexes values() directly, so senders must pass 0, 1 or 2.
        final RequestCode requestCode = RequestCode.values()[intent.getIntExtra("requestCode", defValue)];
        if (RequestCode.INIT == requestCode) {
            //  Fetch and cache all phone rates from server.
            dataClient.refreshAllPhoneRates();
        }
        else if (RequestCode.UPDATE == requestCode) {
            int androidId = intent.getIntExtra("getPhoneRateForAndroidId", -1);
            // Only positive ids are refreshed; a missing extra gives -1, and both that and 0 end
            // the action without any request.
            if (androidId > 0) {
                dataClient.refreshContactRates(androidId);
            }
        }
    }

    private void updateAccountSettings() {
        dataClient.syncAccountState();
    }

    private void fetchDataSummary() {
        dataClient.loadDataSummary();
    }

    private void fetchCompanyDirectory() {
        dataClient.syncCompanyNumbers();
    }

    private void fetchViewAttributes() {
        dataClient.loadViewAttributes();
    }

    private void fetchCompanyUserOptions() {
        dataClient.loadCompanyUserOptions();
    }
}
