/*
 * Installs the same WebViewClient from each of the three constructors, so any link tapped in the
 * page loads in this view rather than being handed to another app.
 */
package com.renvomex.jinlebao.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView for the goods detail page. Links open inside the view instead of a browser.
 */
public class CustWebView extends WebView {

    public CustWebView(Context context) {
        super(context);
        init();
    }

    public CustWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true on its own would only block the link; this loadUrl is what
                // actually opens it here.
                view.loadUrl(url);
                return true;
            }
        });
    }
}
