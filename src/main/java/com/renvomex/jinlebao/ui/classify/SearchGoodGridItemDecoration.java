/*
 * Reserves and paints one-pixel grid lines for a two-column list. getItemOffsets gives the left
 * column a right gap and every item a bottom gap, and onDraw paints lines into those gaps for each
 * attached child, using the same even-position test to find the left column.
 */
package com.renvomex.jinlebao.ui.classify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renvomex.jinlebao.R;

/**
 * Grid lines for the two-column goods list: a one-pixel line to the right of the left column and
 * below every item.
 */
public class SearchGoodGridItemDecoration extends RecyclerView.ItemDecoration {

    private static final int SPAN_COUNT = 2;
    private final Paint paint = new Paint();
    private final int lineWidth = 1;

    public SearchGoodGridItemDecoration(Context context) {
        paint.setColor(ContextCompat.getColor(context, R.color.tdedede));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // An item with no adapter position, such as one being removed, gets no gap.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // Even positions form the left column: 0, 2 and 4 get the vertical gap, 1 and 3 do not.
        outRect.right = position % SPAN_COUNT == 0 ? lineWidth : 0;
        outRect.bottom = lineWidth;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int left = child.getLeft() - params.leftMargin;
            int right = child.getRight() + params.rightMargin;
            int top = child.getTop() - params.topMargin;
            int bottom = child.getBottom() + params.bottomMargin;
            // The bottom line runs one pixel past the right edge, so it also fills the corner
            // under the vertical line.
            c.drawRect(left, bottom, right + lineWidth, bottom + lineWidth, paint);
            if (parent.getChildAdapterPosition(child) % SPAN_COUNT == 0) {
                c.drawRect(right, top, right + lineWidth, bottom, paint);
            }
        }
    }
}
