/*
 * Turns one received push message into app actions. processNotification tracks every message and
 * drops those that have no dedup key or arrive without an active session. It also drops a message
 * whose key equals the last key seen. Otherwise it records the key and, if the message carries
 * data, dispatchNotification routes it by type. The targets are notifications, WorkScheduler jobs,
 * the SIP call state machine, the messages manager and sign-out.
 */
package com.belrorix.voxox.internal.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.belrorix.voxox.internal.AccountSession;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.MessagesManager;
import com.belrorix.voxox.internal.NotificationsGenerator;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.sip.SipCallsStateMachine;
import com.belrorix.voxox.utils.sip.SipDumpLogger;
import com.belrorix.voxox.workers.UserAccountIntentService;
import com.belrorix.voxox.workers.WorkScheduler;

import app.util2.AppLog;
import app.util2.ServiceStarter;
import app.util2.MixpanelTracker;

class PushNotificationHandler {

    /**
     * Captured once from VoxoxApp.getInstance() at construction and used by every step of both
     * methods.
     */
    private final Context context;

    PushNotificationHandler() {
        context = VoxoxApp.getInstance();
    }

    /** PushMessage should come here, e.g incoming call or new message.*/
    void processNotification(PushMessage message) {
        final String surrogateId = message.getDedupKey();
        MixpanelTracker.getInstance().trackPushNotification(message);
        // trackPushNotification runs before any check, so duplicates and messages received while
        // signed out are tracked too.
        if (!TextUtils.isEmpty(surrogateId) && SessionManager.INSTANCE.isSessionActive(context)) {
            // Only the last key is kept, so with keys A, A, B the second A is dropped, while A, B,
            // A handles all three.
            if (!surrogateId.equals(SessionManager.INSTANCE.getOriginNumber(context))) {
                // The key is stored before dispatch, so a message with neither data nor an mp
                // message still counts as seen, and its repeat is dropped.
                SessionManager.INSTANCE.setOriginNumber(context, surrogateId);
                if (message.hasData() || message.hasMpMessage()) {
                    dispatchNotification(message);
                }
            } else {
                MixpanelTracker.getInstance().trackInvalidDeviceData("PushNotificationHandler", "processNotification",
                        "discard duplicate push notification. " + message.toString());
            }
        } else {
            MixpanelTracker.getInstance().trackInvalidDeviceData("PushNotificationHandler", "processNotification",
                    "is user logged in ? " + SessionManager.INSTANCE.isSessionActive(context) + ", " + message.toString());
        }
    }

    private void dispatchNotification(final PushMessage message) {

    	// The checks run in order and the first match wins, so a message that carries an mp
    	// message is never handled as any of the later types.
    	if (message.hasMpMessage()) {

            // dump requests are handled without a notification
            if (SipDumpLogger.hasCallStatistics(message.getMpMessage())) {
                // Call statistics requests are handed to SipDumpLogger and show no notification.
                SipDumpLogger.processCallStatistics(message.getMpMessage());
            } else {
                new NotificationsGenerator().showNewMessageNotification(context, 140,
                        message.getMpMessage());
            }
        } else if (message.isVoicemail()) {
            // new voicemail is received, and a notification is shown

            new NotificationsGenerator().showNewMessageNotification(context, 150, message
                    .getMessage());
        } else if (message.isMessageEvent()) {

        	// process push payload locally
            MessagesManager.INSTANCE.handlePushNotification(message);

            // schedule GetMessageHistory() such that History is updated
            WorkScheduler.INSTANCE.scheduleGetMessageHistoryTimed();

        } else if (message.isMessageHistoryEvent()) {

            WorkScheduler.INSTANCE.scheduleGetMessageHistoryTimed();

        } else if (message.isCallHistoryEvent()) {
            // In the foreground the history sync starts at once through UserAccountIntentService;
            // otherwise it is left to WorkScheduler.
            if (VoxoxApp.getInstance().isInForeground()){
                final Intent intent = new Intent(VoxoxApp.getInstance(), UserAccountIntentService.class);
                intent.setAction("services.UserAccountIntentService.ACTION_SYNC_HISTORY");
                // start the service
                ServiceStarter.startService(context, intent);
            } else {
                WorkScheduler.INSTANCE.scheduleGetCallHistory();
            }

            // update the timestamp (to query) as well as the sync key (to identify)
            String timestamp = message.getMessageId();
            String key = message.getHttpListenerId();
            updateSyncState(context, timestamp, key);

        } else if (message.isStopRingEvent()) {
            // The listener id selects which SIP calls are ended.
            SipCallsStateMachine.INSTANCE.endSipCalls(context, message.getHttpListenerId());
        } else if (message.isContactUpdateEvent()) {
            // Wrong notification to Android client
            AppLog.warn("PushNotificationHandler", "exec() : JSON_VALUE_EVENT_CONTACT_UPDATE : wrong notification to Android client!");
        } else if (message.isAccountChangeEvent()) {
            // When isMigrationDone is true the settings sync is skipped; otherwise it is
            // scheduled.
            if (SessionManager.INSTANCE.isMigrationDone()) {
                AppLog.debug("PushNotificationHandler", "exec() : JSON_VALUE_EVENT_ACCOUNT_CHANGE : delay sync response as password change initiated from this client");
            } else {
                //Sync account
                WorkScheduler.INSTANCE.scheduleSyncSettings();
            }
        } else if (message.isPasswordChangeEvent()) {
            //Compare whether the sourceId is equal to the id time saved, if yes, dismiss; if not, logout.
            if (message.getItemId().equals(SessionManager.INSTANCE.getRegistrationTime())) {
                AppLog.debug("PushNotificationHandler", "exec() : JSON_VALUE_EVENT_PASSWORD_CHANGE : Ignore - password change initiated from this client");
            } else {
                AppLog.debug("PushNotificationHandler", "exec() : JSON_VALUE_EVENT_PASSWORD_CHANGE : Logout - password change initiated from another client");
                AccountSession.INSTANCE.signOut();
            }
        } else if (message.isLogoutEvent()) {
            AppLog.debug("PushNotificationHandler", "exec() : JSON_VALUE_EVENT_LOGOUT : Logout - Server asks us to logout");
            AccountSession.INSTANCE.signOut();
        } else if (message.isSettingsUpdateEvent()) {
            WorkScheduler.INSTANCE.scheduleSyncSettings();
        } else if (message.isSipCall()){
            // Incoming call pushes go to the call state machine with the whole message.
            SipCallsStateMachine.INSTANCE.handlePushCall(context, message);
        } else if (message.isUpdatePhoneMetaEvent()) {
            // ignore this one - it is just a refresh/refetch function
            AppLog.debug("PushNotificationHandler", "exec() : JSON_VALUE_EVENT_UPDATE_PHONE_META");
        } else if (message.isRateChangeEvent()){
            //Sync rates
            AppLog.debug("PushNotificationHandler", "exec() : JSON_VALUE_EVENT_RATE_CHANGE");
            WorkScheduler.INSTANCE.scheduleGetAllRates();
        } else {
            // No data update - just do sync data summary http ping
        	AppLog.warn("PushNotificationHandler", "exec() : non-messaging event - retrieveDatasummary!");
        	// Any message that matches none of the types above still triggers a data summary
        	// fetch, so unknown event types are not dropped.
        	WorkScheduler.INSTANCE.scheduleGetDataSummary();
        }
    }

    /**
     * Sync state is not stored; the given values are ignored.
     */
    private void updateSyncState(Context context, final String timestamp, final String key) {
    }

}
