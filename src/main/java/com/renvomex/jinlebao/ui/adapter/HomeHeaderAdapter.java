/*
 * Supplies banner pages to a ViewPager. Each banner entry gets one ImageView, built in advance and
 * filled with its cover image. A click on a page reports that banner and its index to the
 * listener. updateList rebuilds the cached views but does not notify the pager. Because
 * getItemPosition returns POSITION_NONE, calling notifyDataSetChanged afterwards re-adds every
 * page.
 */
package com.renvomex.jinlebao.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.dto.BannerDto;

import java.util.ArrayList;
import java.util.List;

public class HomeHeaderAdapter extends PagerAdapter {


    private Context mContext;

    /**
     * The cached pages, where a view's index equals its banner's position in the list.
     */
    private List<View> bannerViewList = new ArrayList<View>();

    private OnCustomListener onCustomListener;


    public interface OnCustomListener{
        void onCustomerListener(BannerDto dto,int item);
    }





    public HomeHeaderAdapter(List<BannerDto> list,Context context,OnCustomListener customListener)
    {

        mContext = context;
        onCustomListener = customListener;
        // The listener is stored before the views are built, although the click handlers only read
        // it when clicked.
        updateList(list);

    }


    public void updateList(List<BannerDto> list)
    {
        // Old views are discarded, so a new list fully replaces the banners. A null list throws on
        // size().
        bannerViewList.clear();
        for(int i  = 0 ; i < list.size();i++){

            final BannerDto bannerDto = list.get(i);
            ImageView banner = new ImageView(mContext);
            // The cover path is appended to a fixed host prefix, and default_banner shows until
            // the image loads.
            JinLeBao.getInstance().displayImage("http://img.cdn.example/"+bannerDto.cover,banner,R.mipmap.default_banner);
            banner.setScaleType(ImageView.ScaleType.FIT_XY);
            // The index is copied because the anonymous listener may only capture effectively
            // final locals.
            final int finalI = i;
            banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null listener passed to the constructor would throw here on the first
                    // click.
                    onCustomListener.onCustomerListener(bannerDto,finalI);
                }
            });
            bannerViewList.add(banner);
        }

    }


    @Override
    public int getCount() {
        return bannerViewList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The same cached view is reused each time a page is created. destroyItem removes it from
        // its parent first, so it can be added again.
        container.addView(bannerViewList.get(position));
        return bannerViewList.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the view itself, so identity comparison is enough.
        return view == object;
    }

    // Makes the pager rebuild every page on notifyDataSetChanged
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
