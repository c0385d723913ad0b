/*
 * Provides the common screen setup for this app's activities. A subclass passes its layout id, and
 * optionally whether it has a toolbar, to the constructor. onCreate locks portrait orientation,
 * inflates the layout and looks up the toolbar. It then calls getData, sets up the toolbar and
 * calls initView, in that order. Umeng analytics is told about each pause and resume, and pending
 * requests tagged with the activity are cancelled on destroy. The empty-state helpers depend on
 * initNoDataView having run first.
 */
package com.renvomex.jinlebao.ui;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.net.HttpClient;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends AppCompatActivity {

    protected Toolbar toolbar;
    protected long exitTime = 0;
    protected int mLayoutId = 0;
    protected boolean mHasTitle = true;


    protected View noDataView;
    protected TextView noDataTv;
    protected ImageView noDataIv;

    /**
     * The title flag defaults to true, so the layout must contain the common toolbar id.
     */
    public BaseActivity(int layoutId) {
        this.mLayoutId = layoutId;
        mHasTitle = true;
    }

    /**
     * With hasTitle false, no toolbar is looked up and initToolBar hides any action bar instead.
     */
    public BaseActivity(int layoutId, boolean hasTitle) {
        this.mLayoutId = layoutId;
        this.mHasTitle = hasTitle;
    }

    /**
     * These are paging values left for subclasses. Offset starts at 1 and limit is 10.
     */
    protected int offset = 1;
    protected int limit = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is requested before the content view is set.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(mLayoutId);

        // Without a title, toolbar stays null, so subclasses must check mHasTitle before touching
        // it.
        if (mHasTitle) {
            toolbar = (Toolbar) findViewById(R.id.activity_common_toolbar);
        }

        // getData runs first so subclasses can read extras or saved state before views are built.
        // The toolbar is ready before initView, so initView can set titles on it.
        getData(savedInstanceState);
        initToolBar();
        initView(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This is paired with onResume below so Umeng can measure time spent on this screen.
        MobclickAgent.onPause(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    private void initToolBar() {
        if (mHasTitle) {
            // If the layout lacks the toolbar id while mHasTitle is true, toolbar is null at this
            // point.
            toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.back_arrow));
            toolbar.setTitleTextColor(getResources().getColor(R.color.white));
            setSupportActionBar(toolbar);
            // The up arrow arrives as android.R.id.home and is handled in onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        }
    }

    /**
     * Call this in initView before showNoNetView or showNoDataView, which dereference these three
     * fields.
     */
    protected void initNoDataView() {
        noDataView = findViewById(R.id.noDataView);
        noDataIv = (ImageView) findViewById(R.id.common_no_data_view_iv);
        noDataTv = (TextView) findViewById(R.id.common_no_data_view_tv);
    }

    protected void showNoNetView() {
        noDataIv.setImageDrawable(getResources().getDrawable(R.mipmap.empty_wifi));
        noDataTv.setText("请检查网络~");
        Drawable drawable = getResources().getDrawable(R.mipmap.angry);
        // setCompoundDrawables draws nothing sensible without bounds, so they are set to the
        // drawable's own minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        noDataTv.setCompoundDrawables(null, null, drawable, null);
        noDataView.setVisibility(View.VISIBLE);
    }


    /**
     * imageId is a drawable resource for the large image. The trailing icon on the text is always
     * the fixed smile image.
     */
    protected void showNoDataView(String content, int imageId) {
        noDataIv.setImageDrawable(getResources().getDrawable(imageId));
        noDataTv.setText(content);
        Drawable drawable = getResources().getDrawable(R.mipmap.smile);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        noDataTv.setCompoundDrawables(null, null, drawable, null);
        noDataView.setVisibility(View.VISIBLE);
    }

    public View getView() {
        return findViewById(android.R.id.content);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Requests tagged with this activity are dropped so their callbacks do not run against a
        // finished screen.
        HttpClient.getInstance().getRequestQueue().cancelAll(this);
        HttpClient.getInstance().setRequest(null);
    }

    protected abstract void getData(Bundle savedInstanceState);

    protected abstract void initView(Bundle savedInstanceState);

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // After finishing, the call still falls through to super, whose result is
                // returned.
                finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }


}
