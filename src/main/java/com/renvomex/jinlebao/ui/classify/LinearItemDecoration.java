/*
 * Draws a one-pixel line in the gap it reserves after each item of a linear RecyclerView.
 * getItemOffsets leaves the gap below or to the right of every item, and onDraw paints a line into
 * that same gap for each attached child, so the two must agree on lineWidth and orientation.
 */
package com.renvomex.jinlebao.ui.classify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renvomex.jinlebao.R;

/**
 * A one-pixel divider between the items of a linear list: below each item for
 * LinearLayoutManager.VERTICAL, to the right of each item for HORIZONTAL.
 */
public class LinearItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int orientation;
    /**
     * A width in raw pixels, not scaled by density, so it stays one pixel on every screen.
     */
    private final int lineWidth = 1;

    public LinearItemDecoration(Context context, int orientation) {
        this.orientation = orientation;
        paint.setColor(ContextCompat.getColor(context, R.color.tdedede));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Any orientation other than VERTICAL is treated as horizontal.
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, lineWidth);
        } else {
            outRect.set(0, 0, lineWidth, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.VERTICAL) {
                // The line starts past the child's bottom margin, where the offset gap begins, and
                // spans the list width inside its padding.
                int top = child.getBottom() + params.bottomMargin;
                c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(),
                        top + lineWidth, paint);
            } else {
                int left = child.getRight() + params.rightMargin;
                c.drawRect(left, parent.getPaddingTop(), left + lineWidth,
                        parent.getHeight() - parent.getPaddingBottom(), paint);
            }
        }
    }
}
