/*
 * Scroll listener that calls onNearEnd when the list nears its end, then stays idle until the item
 * count grows past the count it last saw.
 */
package com.belrorix.voxox.ui.calldetails;

import android.widget.AbsListView;

public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    private boolean readyToLoad = true;

    private int lastTotalCount = 0;

    EndlessScrollListener() {}

    /**
     * Call when the list is replaced, so that a new count, even one smaller than before, arms the
     * next request.
     */
    void reset(){
        readyToLoad = true;
        lastTotalCount = 0;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {

        // Arms a request only when the count has grown, so onNearEnd fires at most once per batch
        // of new items.
        if (readyToLoad && totalItemCount > lastTotalCount){
            readyToLoad = false;
            lastTotalCount = totalItemCount;
        }

        // Request more once the last visible item is within five of the end
        if (!readyToLoad && (firstVisibleItem + visibleItemCount) >= (totalItemCount - 5) ) {
            // With 20 items, firstVisibleItem 8 and 8 visible, 16 >= 15 triggers one call;
            // repeated scrolls at 20 items fire nothing more.
            readyToLoad = true;
            onNearEnd(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    abstract void onNearEnd(AbsListView view, int firstVisibleItem, int visibleItemCount,
                            int totalItemCount);
}
