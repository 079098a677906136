/*
 * Exposes call records and the current filter to the UI by forwarding every call to the shared
 * CallsRepository.INSTANCE, pairing a register call at construction with an unregister call when
 * the ViewModel is cleared.
 */
package com.belrorix.voxox.ui.calldetails;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.belrorix.voxox.internal.datatypes.CallRecord;

import java.util.List;

public class CallsViewModel extends AndroidViewModel {

    public CallsViewModel(Application application) {
        super(application);
        CallsRepository.INSTANCE.register();
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        // Matches the register in the constructor, so each ViewModel instance registers and
        // unregisters once over its lifetime.
        CallsRepository.INSTANCE.unregister();
    }

    LiveData<List<CallRecord>> getRecords() {
        return  CallsRepository.INSTANCE.getRecords();
    }

    CallsHistoryFragment.CallsFilter getFilter(){
        return CallsRepository.INSTANCE.getFilter();
    }

    void setQuery(CallsRepository.CallsQuery query){
        CallsRepository.INSTANCE.setQuery(query);
    }
}
