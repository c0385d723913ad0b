/*
 * An auto-scrolling pager that keeps horizontal swipes for itself and hands vertical drags to its
 * parent. A down event records the raw position and blocks parent interception. Each later move
 * past the slop is classified afresh, and a vertical one allows interception again and is consumed
 * without reaching the pager.
 */
package com.renvomex.jinlebao.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.renvomex.jinlebao.JinLeBao;

public class GoodDetailHeadScrollViewPager extends AutoScrollViewPager {
    // 触发移动事件的最短距离
    private int mTouchSlop = 4;
    private float downX, downY;
    private int scrollMode;
    private static final int MODE_IDLE = 0;
    private static final int MODE_HORIZONTAL = 1;
    private static final int MODE_VERTICAL = 2;
    private ViewGroup parent;
    private MotionEvent motionEvent;

    public GoodDetailHeadScrollViewPager(Context context) {
        super(context);
    }

    public GoodDetailHeadScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNestedpParent(ViewGroup nestedParent) {
        parent = nestedParent;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Log.v(JinLeBao.APP_TAG, "VPonTouchEvent" + ev.getAction());
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getRawX();
            downY = ev.getRawY();
            scrollMode = MODE_IDLE;
            motionEvent = ev;
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (ev.getAction() != MotionEvent.ACTION_UP) {
            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                float xDistance = Math.abs(downX - ev.getRawX());
                float yDistance = Math.abs(downY - ev.getRawY());
                if (xDistance > yDistance && xDistance > mTouchSlop) {
                    scrollMode = MODE_HORIZONTAL;
                    Log.v(JinLeBao.APP_TAG, "VPonTouchEvent:HorizontalMode");
                } else if (yDistance > xDistance && yDistance > mTouchSlop) {
                    scrollMode = MODE_VERTICAL;
                    Log.v(JinLeBao.APP_TAG, "VPonTouchEvent:VerticalMode");
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
                }
            }
        }
        return super.onTouchEvent(ev);
    }
}
