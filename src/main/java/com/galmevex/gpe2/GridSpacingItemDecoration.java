/*
 * Gives each grid cell offsets so that all columns get the same width and the outer edges match
 * the inner gaps. The left and right shares are split by column index, the first row gets a top
 * gap, and every row gets a bottom gap.
 */
package com.galmevex.gpe2;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Equal spacing around the cells of a grid with spanCount columns.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spanCount;
    private final int spacing;

    public GridSpacingItemDecoration(int spanCount, int spacing) {
        this.spanCount = spanCount;
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;
        // With spanCount 3 and spacing 30, column 0 gets left/right 30/10, column 1 gets 20/20 and
        // column 2 gets 10/30, so every gap and edge sums to 30.
        outRect.left = spacing - column * spacing / spanCount;
        outRect.right = (column + 1) * spacing / spanCount;
        if (position < spanCount) {
            outRect.top = spacing;
        }
        outRect.bottom = spacing;
    }
}
