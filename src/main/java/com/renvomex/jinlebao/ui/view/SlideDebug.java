package com.renvomex.jinlebao.ui.view;

import android.util.Log;

/**
 * Debug flag for slide logging, enabled when the tag is loggable at verbose level.
 */
public class SlideDebug {
    public static final String TAG = "slide";
    /**
     * Read once, when the class loads. A later change to the log level has no effect until the
     * process restarts.
     */
    public static final boolean DEBUG = Log.isLoggable(TAG, Log.VERBOSE);
}
