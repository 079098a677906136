/*
 * Gives the UI settings LiveData from the shared preferences repository and ties the repository's
 * listening to this view model's lifetime, starting it on construction and stopping it when the
 * model is cleared.
 */
package com.belrorix.voxox.internal;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.belrorix.voxox.internal.datatypes.CallPage;
import com.belrorix.voxox.ui.preferences.PreferencesRepository;

public class PreferencesViewModel extends AndroidViewModel
{
   public PreferencesViewModel(Application app)
   {
      super(app);
      PreferencesRepository.INSTANCE.startListening();
   }

   @Override
   protected void onCleared()
   {
      super.onCleared();
      PreferencesRepository.INSTANCE.stopListening();
   }

   public LiveData<CallPage> getPreferences()
   {
      // Returns the repository's own LiveData, so all observers see the same updates.
      return PreferencesRepository.INSTANCE.getSettings();
   }
}
