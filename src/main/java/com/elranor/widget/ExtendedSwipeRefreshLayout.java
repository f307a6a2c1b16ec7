package com.elranor.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * A SwipeRefreshLayout that asks a listener whether its content can scroll up, for content that
 * is not its direct child.
 */
public class ExtendedSwipeRefreshLayout extends SwipeRefreshLayout {

    public interface OnChildScrollUpListener {
        boolean canChildScrollUp();
    }

    private OnChildScrollUpListener mListener;

    public ExtendedSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChildScrollUpListener(OnChildScrollUpListener listener) {
        mListener = listener;
    }

    @Override
    public boolean canChildScrollUp() {
        return mListener != null ? mListener.canChildScrollUp() : super.canChildScrollUp();
    }
}
