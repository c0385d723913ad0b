/*
 * Both children are sized to the full layout and stacked, shifted together by slideOffset, which
 * drives layout. Touch handling and moveTo's animation both write slideOffset.
 * onInterceptTouchEvent takes a vertical drag from the children only when the visible page cannot
 * scroll further that way. onTouchEvent then moves the offset with the finger and, on release,
 * picks OPEN or CLOSE by PERCENT. moveTo jumps or animates to the chosen offset, calling
 * requestLayout on each frame.
 */
package com.renvomex.jinlebao.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Two pages stacked vertically: the first child (the goods summary) fills the layout, and the
 * second child (the detail page) lies below it. Pulling up at the end of the first page slides
 * the second one in; pulling down at the top of the second page slides back. smoothOpen and
 * smoothClose do the same from code.
 */
public class SlideDetailsLayout extends ViewGroup {

    public enum Status { CLOSE, OPEN }

    private static final long DURATION = 300;
    /** Share of the height a drag must pass before the page turns. */
    private static final float PERCENT = 0.2f;

    /**
     * Set before moveTo runs, so during a slide it already names the page being moved to.
     */
    private Status status = Status.CLOSE;
    /**
     * Ranges from 0, where the first page is shown, to minus the height, where the second page is
     * shown.
     */
    private float slideOffset = 0;
    private float downY;
    private float lastY;
    private final int touchSlop;
    private ValueAnimator animator;

    public SlideDetailsLayout(Context context) {
        this(context, null);
    }

    public SlideDetailsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void smoothOpen(boolean smooth) {
        if (getChildCount() < 2) {
            return;
        }
        status = Status.OPEN;
        // Before the first measure the height is 0, but onLayout later snaps to the open offset
        // because status is already OPEN.
        moveTo(-getMeasuredHeight(), smooth);
    }

    public void smoothClose(boolean smooth) {
        status = Status.CLOSE;
        moveTo(0, smooth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Every child gets exactly the layout's size, so each page is one full screen tall.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        // When resting open, the offset is recomputed from the current height, so a size change
        // keeps the second page in place. For example, with a height of 1000 the offset is -1000:
        // the first child spans -1000 to 0 and the second spans 0 to 1000.
        if (status == Status.OPEN && (animator == null || !animator.isRunning())) {
            slideOffset = -height;
        }
        int top = (int) slideOffset;
        // Only the first two children are placed. Any others are measured but never laid out.
        for (int i = 0; i < getChildCount() && i < 2; i++) {
            View child = getChildAt(i);
            child.layout(0, top, r - l, top + height);
            top += height;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getChildCount() < 2) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                lastY = downY;
                break;
            case MotionEvent.ACTION_MOVE:
                // This is measured from the down point, not the previous move. A negative value
                // means the finger went up.
                float dy = ev.getY() - downY;
                if (Math.abs(dy) > touchSlop) {
                    // The layout is closed, the finger is pulling up, and the first page cannot
                    // scroll any further down, so the drag is taken over.
                    if (status == Status.CLOSE && dy < 0
                            && !ViewCompat.canScrollVertically(getChildAt(0), 1)) {
                        // Starting lastY here keeps the offset from jumping by the slop distance
                        // on the first move that onTouchEvent handles.
                        lastY = ev.getY();
                        return true;
                    }
                    if (status == Status.OPEN && dy > 0
                            && !ViewCompat.canScrollVertically(getChildAt(1), -1)) {
                        lastY = ev.getY();
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() < 2) {
            return false;
        }
        int height = getMeasuredHeight();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                lastY = downY;
                return true;
            case MotionEvent.ACTION_MOVE:
                // The offset follows the finger's movement since the last event, clamped to the
                // range from -height to 0. For example, with a height of 1000, an offset of 0 and
                // the finger moving up 30, the offset becomes -30.
                slideOffset = Math.max(-height, Math.min(0, slideOffset + ev.getY() - lastY));
                lastY = ev.getY();
                requestLayout();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (status == Status.CLOSE) {
                    // With a height of 1000 the threshold is 200. Releasing at -250 opens the
                    // second page, and releasing at -150 springs back closed.
                    if (-slideOffset > height * PERCENT) {
                        smoothOpen(true);
                    } else {
                        smoothClose(true);
                    }
                } else {
                    // Here height + slideOffset is how far the second page has been pulled down.
                    // For example, an offset of -700 gives 300, which is more than 200, so the
                    // layout closes.
                    if (height + slideOffset > height * PERCENT) {
                        smoothClose(true);
                    } else {
                        smoothOpen(true);
                    }
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void moveTo(float target, boolean smooth) {
        if (SlideDebug.DEBUG) {
            Log.v(SlideDebug.TAG, "moveTo " + target + " from " + slideOffset);
        }
        if (animator != null) {
            // Cancelled so two animators never write slideOffset at the same time.
            animator.cancel();
        }
        if (!smooth) {
            slideOffset = target;
            requestLayout();
            return;
        }
        // The animation starts from the current offset, so a release in mid-drag continues from
        // where the finger left the page.
        animator = ValueAnimator.ofFloat(slideOffset, target);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                slideOffset = (Float) animation.getAnimatedValue();
                requestLayout();
            }
        });
        animator.start();
    }
}
