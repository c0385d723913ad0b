/*
 * Subclass of GridPasswordView that only forwards each of the three standard view constructors to
 * its parent class and adds no behaviour of its own.
 */
package com.renvomex.jinlebao.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.jungly.gridpasswordview.GridPasswordView;

public class FocusGridPasswordView extends GridPasswordView {
    public FocusGridPasswordView(Context context) {
        super(context);
    }

    public FocusGridPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusGridPasswordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
