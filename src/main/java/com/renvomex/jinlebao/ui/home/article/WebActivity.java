package com.renvomex.jinlebao.ui.home.article;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.ui.BaseActivity;

/**
 * Shows the page whose URL is in extra_content (an article, a banner link, or
 * file:///android_asset/deal.html for the user agreement), titled by the "title" extra. Links open
 * in the same view.
 */
public class WebActivity extends BaseActivity {

    private WebView webView;
    private String url;

    public WebActivity() {
        super(R.layout.activity_web);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        url = getIntent().getStringExtra("extra_content");
        String title = getIntent().getStringExtra("title");
        toolbar.setTitle(title == null ? "" : title);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
