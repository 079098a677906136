package com.belrorix.voxox.ui;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.database.DatabaseManager;

/**
 * Counts of new items shown as badges on the tabs: missed calls with unread voicemails,
 * and unread messages. Recounted whenever the database reports a change.
 */
public class BadgeCountViewModel extends AndroidViewModel implements DatabaseManager.Listener {

    private final MutableLiveData<Integer> callsCount = new MutableLiveData<>();
    private final MutableLiveData<Integer> messagesCount = new MutableLiveData<>();

    public BadgeCountViewModel(Application application) {
        super(application);
        DatabaseManager.INSTANCE.addListener(this);
        onDataChanged();
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        DatabaseManager.INSTANCE.removeListener(this);
    }

    @Override
    public void onDataChanged() {
        VoxoxApp.getInstance().getExecutor().execute(() -> {
            DatabaseManager database = DatabaseManager.INSTANCE;
            callsCount.postValue(database.countMissedCalls() + database.countUnreadVoicemail());
            messagesCount.postValue(database.countMessages());
        });
    }
}
