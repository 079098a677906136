package com.belrorix.voxox.ui.messagesummary;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.database.DatabaseManager;
import com.belrorix.voxox.internal.datatypes.Message2;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the list of conversations (the latest message of each thread) current
 * while the messages dataset changes.
 */
public enum CallsListener implements DatabaseManager.Listener {
    INSTANCE;

    private final MutableLiveData<List<Message2>> conversations = new MutableLiveData<>();

    @Override
    public void onDataChanged() {
        VoxoxApp.getInstance().getExecutor().execute(() ->
                conversations.postValue(DatabaseManager.INSTANCE.getConversations(null)));
    }

    LiveData<List<Message2>> getConversations() {
        return conversations;
    }

    /**
     * Drops the loaded conversations, e.g. on logout.
     */
    public void reset() {
        conversations.postValue(new ArrayList<>(0));
    }
}
