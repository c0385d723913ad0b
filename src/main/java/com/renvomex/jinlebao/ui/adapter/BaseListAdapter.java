package com.renvomex.jinlebao.ui.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A BaseAdapter over the caller's own list. The list is kept by reference, so a caller may change
 * it and then call notifyDataSetChanged. Subclasses write getView.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected List<T> mList;
    protected Context mContext;

    public BaseListAdapter(List<T> list, Context context) {
        this.mList = list;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Replaces the list shown by this adapter.
     */
    public void update(List<T> list) {
        this.mList = list;
        notifyDataSetChanged();
    }
}
