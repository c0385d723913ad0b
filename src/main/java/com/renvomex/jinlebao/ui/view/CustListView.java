/*
 * A ListView that lets its parent take an upward drag when the list already rested at its bottom
 * as the finger went down; otherwise the list handles the gesture itself. On each down event it
 * snapshots isAtBottom, resets the mode and blocks parent interception. The first move past the
 * touch slop fixes the drag's axis for the rest of the gesture.
 */
package com.renvomex.jinlebao.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.renvomex.jinlebao.JinLeBao;

public class CustListView extends ListView {

    /**
     * Replaced in the constructor by the system's scaled touch slop, as every constructor chains
     * to the three-argument one.
     */
    private int mTouchSlop = 4;
    private float downX, downY;
    private int scrollMode;
    private static final int MODE_IDLE = 0;
    private static final int MODE_HORIZONTAL = 1;
    private static final int MODE_VERTICAL = 2;
    /**
     * Whether the list was at its bottom when the current gesture began, taken once on the down
     * event.
     */
    boolean isAtBottom;

    public CustListView(Context context) {
        this(context, null);
    }

    public CustListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Log.v(JinLeBao.APP_TAG, "CustLvonInterceptTouchEvent" + ev.getAction());
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.v(JinLeBao.APP_TAG, "CustLvdispatchTouchEvent" + ev.getAction());
        return super.dispatchTouchEvent(ev);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Log.v("ListView", "CustLvonInterceptTouchEvent" + ev.getAction());
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getRawX();
            downY = ev.getRawY();
            isAtBottom = isAtBottom();
            scrollMode = MODE_IDLE;
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Classification runs only while idle, so the first axis decided holds until the next
            // down event; equal distances, or both within the slop, leave it idle.
            if (scrollMode == MODE_IDLE) {
                float xDistance = Math.abs(downX - ev.getRawX());
                float yDistance = Math.abs(downY - ev.getRawY());
                if (xDistance > yDistance && xDistance > mTouchSlop) {
                    scrollMode = MODE_HORIZONTAL;
                } else if (yDistance > xDistance && yDistance > mTouchSlop) {
                    scrollMode = MODE_VERTICAL;
                    // A shrinking raw Y means the finger moved up. Returning true here skips
                    // ListView's own handling of this move, and the parent may intercept the moves
                    // that follow.
                    if (downY > ev.getRawY()) {
                        //上滑
                        if (isAtBottom) {
                            Log.v("ListView", "CustLvAtBottom");
                            //父容器可以解决touch事件
                            getParent().requestDisallowInterceptTouchEvent(false);
                            return true;
                        }
                    }
                }
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * 判断是否滚到底部
     */
    private boolean isAtBottom() {
        boolean isAtBottom;
        // An empty list has no child, so the result is false; otherwise it is true only when the
        // last attached child's bottom equals the view height exactly, in pixels.
        View lastVisibleItemView = getChildAt(getChildCount() - 1);
        if (lastVisibleItemView != null && lastVisibleItemView.getBottom() == getHeight()) {
            Log.d("ListView", "##### 滚动到底部 ######");
            isAtBottom = true;
        } else {
            isAtBottom = false;
        }
        return isAtBottom;
    }
}
