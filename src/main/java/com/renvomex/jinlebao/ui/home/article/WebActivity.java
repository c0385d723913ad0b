package com.renvomex.jinlebao.ui.home.article;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.ui.BaseActivity;

/**
 * Shows the page whose URL is in extra_content (an article, a banner link, or
 * file:///android_asset/deal.html for the user agreement), titled by the "title" extra. Links open
 * in the same view, and back goes back through the pages first.
 */
public class WebActivity extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;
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
        progressBar = (ProgressBar) findViewById(R.id.webProgressBar);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
        });
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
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
