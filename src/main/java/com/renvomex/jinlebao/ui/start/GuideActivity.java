/*
 * Shows four full-screen guide images in a ViewPager with a dot indicator, and records that the
 * first launch is done once the views are built. Only the last page reacts to a tap: it opens
 * MainActivity and closes the guide.
 */
package com.renvomex.jinlebao.ui.start;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.MainActivity;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.adapter.BaseVPAdapter;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

/**
 * Description:  第一次使用时的引导界面
 */
public class GuideActivity extends BaseActivity {

    private ViewPager vp;

    private CircleIndicator indicator;


    private GuideAdapter adapter;

    public GuideActivity() {
        super(R.layout.activity_guide,false);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {

    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        vp = (ViewPager) findViewById(R.id.guideVp);
        indicator = (CircleIndicator) findViewById(R.id.guideIndicator);

        // Page order follows this list; its length sets the page count, and the last entry's page
        // gets the exit tap.
        ArrayList<Integer> resIds = new ArrayList<>();
        resIds.add(R.mipmap.guide_one);
        resIds.add(R.mipmap.guide_two);
        resIds.add(R.mipmap.guide_three);
        resIds.add(R.mipmap.guide_four);
        adapter = new GuideAdapter(resIds, this);
        vp.setAdapter(adapter);
        // The indicator is bound after the adapter is set, so it can read the page count.
        indicator.setViewPager(vp);

        // Saved as soon as the guide is built, before the user reaches the last page.
        JinLeBao.getInstance().saveFirstLoad(false);    // 保存不为第一次使用
    }

    class GuideAdapter extends BaseVPAdapter {

        public GuideAdapter(ArrayList list, Context context) {
            super(list, context);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            // Each page is built from the resource id at its position in the inherited list.
            int resId = (Integer) mList.get(position);
            ImageView imageView = new ImageView(mContext);
            imageView.setImageResource(resId);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // FIT_XY stretches the image to fill the page and ignores its aspect ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // The view is added to the container here and also returned as the page's key object.
            container.addView(imageView);
            // With four images this is position 3; the earlier pages get no click listener.
            if (position == mList.size() - 1) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(GuideActivity.this, MainActivity.class));
                        // Finishing keeps the guide off the back stack behind MainActivity.
                        GuideActivity.this.finish();
                    }
                });
            }
            return imageView;
        }
    }

}
