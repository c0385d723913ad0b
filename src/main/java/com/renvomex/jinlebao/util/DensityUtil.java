package com.renvomex.jinlebao.util;

import android.content.Context;

/**
 * Converts dp to pixels with the screen density read once in init.
 */
public class DensityUtil {

    private static float density = 1f;

    public static void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static int dip2px(float dpValue) {
        return (int) (dpValue * density + 0.5f);
    }
}
