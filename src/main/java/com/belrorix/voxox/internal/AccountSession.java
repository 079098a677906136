/*
 * Carries out account-wide actions against the app-wide context. Sign-out cancels scheduled work,
 * reloads the session, clears notifications and deletes the local database, then restarts the tabs
 * screen as a fresh task and queues push unregistration. Push registration queues token
 * registration together with settings and history sync jobs. Data-summary and history-sync
 * requests go to the account intent service, told apart only by their action strings.
 */
package com.belrorix.voxox.internal;

import android.content.Context;
import android.content.Intent;

import app.util2.MixpanelTracker;
import app.util2.ServiceStarter;

import com.belrorix.voxox.internal.database.DatabaseManager;
import com.belrorix.voxox.internal.pushnotification.CloudPhoneRegistration;
import com.belrorix.voxox.ui.VoxoxTabsActivity;
import com.belrorix.voxox.ui.messagesummary.CallsListener;
import com.belrorix.voxox.workers.UserAccountIntentService;
import com.belrorix.voxox.workers.WorkScheduler;

public enum AccountSession
{
   /**
    * Sole constant, so every caller shares one instance.
    */
   INSTANCE;

   private void logoutUser()
   {
      Context context = VoxoxApp.getInstance();

      // Pending work is cancelled first; the unregister job queued at the end comes after this, so
      // the cancel does not remove it.
      WorkScheduler.INSTANCE.cancelAll();
      SessionManager.INSTANCE.reloadSession();
      new NotificationsGenerator().cancelAllNotifications();
      DatabaseManager.INSTANCE.deleteDatabaseFile(context);

      CallHistoryManager.INSTANCE.clearCallNotifications();
      MessagesManager.INSTANCE.refreshThreads();
      CallsListener.INSTANCE.reset();

      Intent goHome = new Intent(context, VoxoxTabsActivity.class);
      // NEW_TASK is needed to start an activity from an application context, and with CLEAR_TASK
      // it discards the old back stack so no signed-in screen remains.
      goHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                     |Intent.FLAG_ACTIVITY_CLEAR_TOP
                     |Intent.FLAG_ACTIVITY_CLEAR_TASK);
      // Marks this launch of the tabs screen as following a logout.
      goHome.putExtra("com.belrorix.voxox.ui.logout", true);
      context.startActivity(goHome);

      WorkScheduler.INSTANCE.scheduleRegisterGcmToken(CloudPhoneRegistration.RegistrationAction.UN_REGISTER);
   }

   public void requestDataSummary()
   {
      Intent intent = new Intent(VoxoxApp.getInstance(), UserAccountIntentService.class);
      intent.setAction("services.UserAccountIntentService.ACTION_GET_DATA_SUMMARY");
      ServiceStarter.startService(VoxoxApp.getInstance(), intent);
   }

   public void signOut()
   {
      // The logout is tracked before any local state is cleared.
      MixpanelTracker.getInstance().trackLogout(true);
      logoutUser();
   }

   public void registerPush()
   {
      WorkScheduler.INSTANCE.scheduleRegisterGcmToken(CloudPhoneRegistration.RegistrationAction.REGISTER);
      WorkScheduler.INSTANCE.scheduleSyncSettings();
      WorkScheduler.INSTANCE.scheduleSyncHistory();
   }

   public void syncHistory()
   {
      // Login time is recorded before the sync request is dispatched.
      SessionManager.INSTANCE.recordLoginTime();

      Intent intent = new Intent(VoxoxApp.getInstance(), UserAccountIntentService.class);
      intent.setAction("services.UserAccountIntentService.ACTION_SYNC_HISTORY");
      ServiceStarter.startService(VoxoxApp.getInstance(), intent);
   }
}
