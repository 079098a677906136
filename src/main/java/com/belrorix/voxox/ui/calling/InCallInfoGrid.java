/*
 * A vertical layout that stacks the views of a BaseAdapter, giving each an equal share of the
 * height. It observes the adapter and rebuilds its children on every change or invalidation, and
 * again whenever it is attached to a window. release drops the adapter and all children.
 */
package com.belrorix.voxox.ui.calling;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * Shows the views of its adapter, one below the other, and rebuilds them whenever the adapter's data changes.
 */
public class InCallInfoGrid extends LinearLayout {
    private BaseAdapter adapter;

    /**
     * Both notifications rebuild the children the same way.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public InCallInfoGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * The old adapter's observer is removed before switching, so only the current adapter can
     * trigger rebuilds. While detached the rebuild waits for onAttachedToWindow.
     */
    public void setAdapter(BaseAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataSetObserver);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        if (isAttachedToWindow()) {
            populate();
        }
    }

    public void release() {
        setAdapter(null);
        removeAllViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        populate();
    }

    /**
     * The child at each index is offered to the adapter as its convertView; a different returned
     * view replaces it at that index. Children beyond the adapter count are then removed, for
     * example a fourth child when the count drops to 3. With no adapter the count is 0 and every
     * child is removed.
     */
    private void populate() {
        final int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final View current = i < getChildCount() ? getChildAt(i) : null;
            final View view = adapter.getView(i, current, this);
            if (view != current) {
                if (current != null) {
                    removeViewAt(i);
                }
                // Zero height with weight 1 splits the height equally among the rows.
                addView(view, i, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
            }
        }
        while (getChildCount() > count) {
            removeViewAt(count);
        }
    }
}
