/*
 * Keeps the process-wide shared objects (contacts loader, repository and observer, a thread pool
 * sized to the processor count, and a main-thread handler) and exposes itself through a static
 * instance set in its constructor. On creation it calls the session's pushPin, registers a
 * lifecycle tracker, reports install or upgrade analytics and creates notification channels. The
 * tracker counts started activities to detect entering and leaving the foreground: entering
 * reschedules work and checks the API version, leaving releases the contacts loader.
 */
package com.belrorix.voxox.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.os.HandlerCompat;
import androidx.work.Configuration;
import androidx.work.Data;

import app.util2.AppLog;
import app.util2.BuildInfo;
import app.util2.MixpanelTracker;

import com.belrorix.voxox.ui.VoxoxTabsActivity;
import com.belrorix.voxox.ui.contacts.data.ContactsLoader;
import com.belrorix.voxox.ui.contacts.data.ContactsObserver;
import com.belrorix.voxox.ui.contacts.data.ContactsRepository;
import com.belrorix.voxox.workers.WorkScheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VoxoxApp extends Application implements Configuration.Provider
{
   private static final int cpuCount = Runtime.getRuntime().availableProcessors();


   /**
    * Set when the framework constructs the application, before onCreate; AvatarManager reads it
    * when first used.
    */
   private static VoxoxApp instance;
   private boolean inForeground;
   /**
    * Raised on each activity start and lowered on each stop; 1 marks the first visible activity, 0
    * means none are started.
    */
   private int startedActivityCount;
   private final ContactsLoader contactsLoader = new ContactsLoader();
   private final ContactsRepository contactsRepository = new ContactsRepository();
   private final ContactsObserver contactsObserver = new ContactsObserver();
   private final ExecutorService executor = Executors.newFixedThreadPool(cpuCount);
   /**
    * Async handler on the main looper, so its messages are not held back by synchronization
    * barriers.
    */
   private final Handler mainHandler = HandlerCompat.createAsync(Looper.getMainLooper());

   public VoxoxApp()
   {
      instance = this;
   }

   public static VoxoxApp getInstance()
   {
      return instance;
   }

   private void registerLifecycleCallbacks()
   {
      registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
   }

   /**
    * Without call recording allowed it always schedules the init-options work with the mismatch
    * screen off. Otherwise it schedules with the screen on only if more than an hour has passed
    * since the feature expiry: 5,400,000 ms past exceeds 3,600,000 and schedules, 1,800,000 ms
    * past does nothing.
    */
   private void scheduleApiVersionCheck()
   {
      // Check if call recording allowed
      if(!SessionManager.INSTANCE.isCallRecordingAllowed(this))
      {
         Data.Builder builder = new Data.Builder();
         builder.putBoolean("com.belrorix.voxox.services.CheckApiVersionWorker.launchMismatchActivity", false);

         WorkScheduler.INSTANCE.scheduleGetInitOptions(builder.build());
      }
      else
      {
         long featureExpiry = SessionManager.INSTANCE.getFeatureExpiry(this);
         long now = System.currentTimeMillis();
         long diff = now - featureExpiry;
         if(diff > 3600000) // 1 hour (in millis)
         {
            Data.Builder builder = new Data.Builder();
            builder.putBoolean("com.belrorix.voxox.services.CheckApiVersionWorker.launchMismatchActivity", true);

            WorkScheduler.INSTANCE.scheduleGetInitOptions(builder.build());
         }
      }
   }

   public ExecutorService getExecutor()
   {
      return this.executor;
   }

   public ContactsRepository getContactsRepository()
   {
      return this.contactsRepository;
   }

   public Handler getMainHandler()
   {
      return mainHandler;
   }

   public ContactsLoader getContactsLoader()
   {
      return this.contactsLoader;
   }

   public ContactsObserver getContactsObserver()
   {
      return this.contactsObserver;
   }

   /**
    * Does nothing if the tracker fails to initialise. The pending flag is checked first, so a
    * pending install is reported as an install and the upgrade check is skipped for it.
    */
   public void registerDevice()
   {
      MixpanelTracker tracker = MixpanelTracker.getInstance();
      if(tracker.init(this))
      {
         String version = BuildInfo.getVersionName();

         if(SessionManager.INSTANCE.consumePendingFlag(this))
         {
            tracker.trackInstall(version);
         }
         else if(SessionManager.INSTANCE.hasPhoneChanged(this, version))
         {
            tracker.trackUpgrade(version);
         }
      }
   }

   public boolean isInForeground()
   {
      return this.inForeground;
   }

   @Override public void onCreate()
   {
      super.onCreate();

      SessionManager.INSTANCE.pushPin(this);

      registerLifecycleCallbacks();
      registerDevice();
      NotificationsGenerator.createNotificationChannels(this);
   }

   /**
    * Supplies WorkManager's default configuration through Configuration.Provider.
    */
   @NonNull @Override public Configuration getWorkManagerConfiguration()
   {
      return new Configuration.Builder().build();
   }

   @Override public void onLowMemory()
   {
      super.onLowMemory();
   }

   public class ActivityLifecycleTracker implements ActivityLifecycleCallbacks
   {
      public void onActivityCreated(Activity activity, Bundle savedInstanceState)
      {

      }

      public void onActivityDestroyed(Activity activity)
      {
         // Compares simple class names ignoring case, so only destroying the tabs activity flushes
         // analytics and empties the contacts repository.
         if(activity.getClass().getSimpleName().equalsIgnoreCase(VoxoxTabsActivity.class.getSimpleName()))
         {
            MixpanelTracker.getInstance().flush();
            VoxoxApp.this.contactsRepository.clear();
         }

      }

      public void onActivityPaused(Activity activity)
      {
         // Each pause flushes the analytics session and each resume starts a new one.
         MixpanelTracker.getInstance().flushSession();
      }

      public void onActivityResumed(Activity activity)
      {
         MixpanelTracker.getInstance().startSession();
      }

      public void onActivitySaveInstanceState(Activity activity, Bundle outState)
      {

      }

      public void onActivityStarted(Activity activity)
      {
         VoxoxApp.this.startedActivityCount ++;
         // Only the step from 0 to 1 counts as entering the foreground; switching activities
         // starts the next before stopping the last, so the count stays above 0.
         if(1 == VoxoxApp.this.startedActivityCount)
         {
            VoxoxApp.this.inForeground = true;

            // Logging is switched from the session's voicemail flag each time the app comes to the
            // foreground.
            AppLog.enabled = SessionManager.INSTANCE.isVoicemailActive();

            if(SessionManager.INSTANCE.isSessionActive(VoxoxApp.getInstance()))
            {
               WorkScheduler.INSTANCE.rescheduleAll(VoxoxApp.this);
            }

            scheduleApiVersionCheck();
         }
      }

      public void onActivityStopped(Activity activity)
      {
         VoxoxApp.this.startedActivityCount--;
         // The last stop marks the app as in the background and releases the contacts loader.
         if(0 == VoxoxApp.this.startedActivityCount)
         {
            VoxoxApp.this.inForeground = false;
            VoxoxApp.this.contactsLoader.release();
         }
      }
   }
}
