package com.renvomex.jinlebao.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A PagerAdapter with one page per list entry. Subclasses build the page in instantiateItem and
 * return the view they added; destroyItem removes that view again.
 */
public class BaseVPAdapter extends PagerAdapter {

    protected List mList;
    protected Context mContext;

    public BaseVPAdapter(ArrayList list, Context context) {
        this.mList = list;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
