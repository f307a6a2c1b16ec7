/*
 * Keeps an optional empty view's visibility in step with the adapter's item count. An observer is
 * moved from the old adapter to the new one on each setAdapter. Adapter change notifications,
 * setAdapter and setEmptyView all re-evaluate the view.
 */
package com.elranor.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView that shows its empty view while the adapter has no more than emptyCount items.
 */
public class EmptyRecyclerView extends RecyclerView {

    /** Items that don't count as content, e.g. a fixed "add" cell. */
    public int emptyCount = 0;

    /**
     * Remains null until setEmptyView is called, and until then updates do nothing.
     */
    private View mEmptyView;

    /**
     * Only the callbacks for a full change, an insert or a remove are overridden.
     */
    private final AdapterDataObserver mObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (getAdapter() != null) {
            // Unregistering stops the old adapter from still driving this view's empty state.
            getAdapter().unregisterAdapterDataObserver(mObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        // Evaluated right away, so the view is correct even when set after the adapter.
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (mEmptyView != null) {
            // A null adapter counts as empty. With emptyCount 1 and a single item, the empty view
            // shows.
            boolean empty = getAdapter() == null || getAdapter().getItemCount() <= emptyCount;
            mEmptyView.setVisibility(empty ? VISIBLE : GONE);
        }
    }
}
