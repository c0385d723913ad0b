package com.renvomex.jinlebao.ui.home;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spacing for the two-column hot goods grid: an outer margin at both sides, half of it between
 * the columns, and a gap above every row.
 */
public class HomeGoodItemDecoration extends RecyclerView.ItemDecoration {

    private static final int SPAN_COUNT = 2;
    private final int space;

    public HomeGoodItemDecoration(Context context) {
        space = (int) (10 * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (position % SPAN_COUNT == 0) {
            outRect.left = space;
            outRect.right = space / 2;
        } else {
            outRect.left = space / 2;
            outRect.right = space;
        }
        outRect.top = space;
    }
}
