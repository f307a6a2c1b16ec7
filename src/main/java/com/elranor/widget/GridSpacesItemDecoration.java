/*
 * Gives each cell left and right insets taken from its column so that every gap, including the
 * outer edges, comes to the full spacing. Only the first row gets a top inset.
 */
package com.elranor.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even spacing between the cells of a grid of columnCount columns, and around its edges.
 */
public class GridSpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpacing;
    private final int mColumnCount;

    public GridSpacesItemDecoration(int spacingPx, int columnCount) {
        mSpacing = spacingPx;
        mColumnCount = columnCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % mColumnCount;
        // Worked example with spacing 12 and 3 columns: columns 0, 1 and 2 get left 12, 8, 4 and
        // right 4, 8, 12. Each inner gap then sums to 12. Integer division rounds down.
        outRect.left = mSpacing - column * mSpacing / mColumnCount;
        outRect.right = (column + 1) * mSpacing / mColumnCount;
        outRect.top = position < mColumnCount ? mSpacing : 0;
        outRect.bottom = mSpacing;
    }
}
