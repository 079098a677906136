/*
 * Holds the call list for the whole process. Setting a query fires a switchMap that reloads and
 * always hands back the same recordsData, which background fetches fill through postValue.
 * loadRecords runs each fetch on the app executor with the current page size, and database change
 * callbacks reload once register has been called. Paging grows the page by 50 calls at a time.
 */
package com.belrorix.voxox.ui.calldetails;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.MutableLiveData;

import com.belrorix.voxox.internal.CallHistoryManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.database.DatabaseManager;
import com.belrorix.voxox.internal.datatypes.CallRecord;

import java.util.ArrayList;
import java.util.List;

public enum CallsRepository implements DatabaseManager.Listener {
    INSTANCE;

    private int pageSize = 50;
    private final LiveData<List<CallRecord>> records;
    private final MutableLiveData<List<CallRecord>> recordsData;
    private final MutableLiveData<CallsQuery> queryState;

    CallsRepository(){
        queryState = new MutableLiveData<>();
        recordsData = new MutableLiveData<>();

        // switchMap runs onQueryChanged for each new query only while records has an active
        // observer.
        records = Transformations.switchMap(queryState, this::onQueryChanged);

        // postValue is delivered later on the main thread, so queryState.getValue() can still be
        // null just after construction; loadRecords checks for that.
        queryState.postValue(new CallsQuery(CallsHistoryFragment.CallsFilter.ALL, null));
    }


    private LiveData onQueryChanged(CallsQuery query) {
        reload();

        return recordsData;
    }

    private void fetchRecords(CallsQuery query, int pageSize){
        queryRecords(query, pageSize);
    }

    private void queryRecords(CallsQuery query, int pageSize) {
        List<CallRecord> callRecords = CallHistoryManager.INSTANCE.loadCallsByFilter
                (query.filter, query.query, pageSize);

        recordsData.postValue(callRecords);
    }

    @Override
    public void onDataChanged() {
        reload();
    }

    LiveData<List<CallRecord>> getRecords(){
        return records;
    }

    CallsHistoryFragment.CallsFilter getFilter(){
        return queryState.getValue().filter;
    }

    public void reload(){
        loadRecords(false);
    }

    public synchronized void loadRecords(boolean fetchNext) {
        // The query is read once here, so the fetch uses it even if a newer query arrives before
        // it runs.
        CallsQuery query = queryState.getValue();

        if (query != null){

            boolean canFetchMore = false;

            // Grow the page only while more calls exist than are currently loaded
            if (fetchNext) {
                // Example: with 120 calls and a page of 50 the page grows to 100, then to 150; at
                // 150 the check fails and no fetch starts.
                if (CallHistoryManager.INSTANCE.getCallCount() > pageSize) {
                    canFetchMore = true;

                    pageSize += 50;
                }
            }
            else {
                canFetchMore = true;
            }

            if (canFetchMore) {
            // The size is copied so a later page growth cannot change this fetch.
            int count = pageSize;

                VoxoxApp.getInstance()
                        .getExecutor().execute(() -> fetchRecords(query, count));
            }
        }
    }

    public void register(){
        DatabaseManager.INSTANCE.addListener(this);
    }

    public void clearRecords() {
        recordsData.postValue(new ArrayList<>(0));
    }

    public void setQuery(CallsQuery query){
        queryState.postValue(query);
    }

    public void unregister(){
        DatabaseManager.INSTANCE.removeListener(this);
    }

    static final class CallsQuery{
        private final String query;
        private final CallsHistoryFragment.CallsFilter filter;

        CallsQuery(CallsHistoryFragment.CallsFilter filter, String query){
            this.query = query;
            this.filter = filter;
        }
    }
}
