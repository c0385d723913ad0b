/*
 * Feeds a ViewPager one full-size, center-cropped image page per picture path. instantiateItem
 * builds the ImageView, adds it to the container and returns it as the page key, which
 * isViewFromObject compares by identity and destroyItem removes again.
 */
package com.renvomex.jinlebao.ui.home.good.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;

import java.util.List;

/**
 * One page per goods picture. The list holds image paths relative to the image host; an empty
 * path shows the default picture.
 */
public class GoodDetailImageAdapter extends PagerAdapter {

    private Context mContext;
    private List<String> picPaths;

    public GoodDetailImageAdapter(Context context, List<String> picPaths) {
        this.mContext = context;
        this.picPaths = picPaths;
    }

    @Override
    public int getCount() {
        return picPaths == null ? 0 : picPaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Each path is appended to a fixed image-host prefix, so entries must be relative paths;
        // the default picture is the placeholder handed to the loader.
        JinLeBao.getInstance().displayImage("http://img2.shop.example/" + picPaths.get(position),
                imageView, R.mipmap.default_picture);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
