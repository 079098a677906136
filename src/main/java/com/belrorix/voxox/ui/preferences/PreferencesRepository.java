/*
 * Gathers account settings from SessionManager into one CallPage and publishes it through
 * LiveData. getSettings schedules a reload on the app executor, starts a server sync if one is
 * queued, and returns the LiveData at once; the data arrives later through postValue. Between
 * startListening and stopListening, each settings change reported by the session triggers another
 * background reload.
 */
package com.belrorix.voxox.ui.preferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.datatypes.CallPage;
import com.belrorix.voxox.internal.network.UserAccountRestfulApi;
import com.belrorix.voxox.workers.WorkScheduler;

/**
 * Singleton repository class to fetch and update preferences data.
 */
public enum PreferencesRepository implements SessionManager.SessionListener
{
  INSTANCE;

  /**
   * A single CallPage is filled in place and posted again on every load, so observers always get
   * the same instance.
   */
  private final CallPage settings;
  private final MutableLiveData<CallPage> settingsLiveData;

  PreferencesRepository()
  {
    settingsLiveData = new MutableLiveData<>();
    settings = new CallPage();
  }

  private void loadSettings()
  {
    // Settings data is stored in a CallPage object.
    settings.setCalls(SessionManager.INSTANCE.getCallerIdList(VoxoxApp.getInstance()));
    // CallPage fields are reused for settings: the display name goes in the cursor, the profile in
    // the status and the account id in the next cursor.
    settings.setCursor(SessionManager.INSTANCE.getDisplayName(VoxoxApp.getInstance()));
    settings.setStatus(SessionManager.INSTANCE.getProfile());
    settings.setNextCursor(SessionManager.INSTANCE.getAccountId());
    // postValue is used because loadSettings runs on an executor thread, not the main thread.
    settingsLiveData.postValue(settings);
  }

  private void loadSettingsAsync()
  {
    VoxoxApp.getInstance().getExecutor().execute(() -> loadSettings());
  }

  @Override
  public void onSettingsChanged()
  {
    loadSettingsAsync();
  }

  public LiveData<CallPage> getSettings()
  {
    loadSettingsAsync();
    syncIfNeeded();
    // Returned before the background load finishes, so an observer may first see no value or the
    // previous one.
    return settingsLiveData;
  }

  public void startListening()
  {
    SessionManager sessionManager = SessionManager.INSTANCE;
    sessionManager.addListener(this);
  }

  public void syncIfNeeded()
  {
    // The network sync runs only when sync-settings work is enqueued; if the sync fails, the
    // queued work stays in place.
    if(WorkScheduler.INSTANCE.isSyncSettingsEnqueued())
    {
      VoxoxApp.getInstance().getExecutor().execute(() -> {
        // do the network call and decide if we should dequeue the work action
        UserAccountRestfulApi accountRestfulApi = new UserAccountRestfulApi();
        boolean isSuccessful = accountRestfulApi.syncAccountState();
        if (isSuccessful)
        {
          WorkScheduler.INSTANCE.cancelSyncSettings();
        }
      });
    }
  }

  public void stopListening()
  {
    SessionManager sessionManager = SessionManager.INSTANCE;
    sessionManager.removeListener(this);
  }
}
