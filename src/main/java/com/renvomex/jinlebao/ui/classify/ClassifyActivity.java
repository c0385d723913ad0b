/*
 * Shows a two-level category browser, with top-level categories on the left and the children of
 * the selected one on the right. A tap on a child opens SearchGoodsActivity for it. Both lists are
 * filled by getClassifyList, which sends parent id "0" for the top level or a category id for
 * children, and routes each response to the matching list. onResume starts the chain by loading
 * the top level; that response selects the first entry and loads its children, and tapping a
 * top-level row moves the selection and loads that row's children. The back key needs two presses
 * within two seconds to leave.
 */
package com.renvomex.jinlebao.ui.classify;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.ClassifyDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.adapter.BaseListAdapter;
import com.renvomex.jinlebao.ui.adapter.ViewHolder;
import com.renvomex.jinlebao.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：分类页
 */
public class ClassifyActivity extends BaseActivity implements View.OnClickListener {

    private ListView firstClassifyLv;
    private ListView secondClassifyLv;

    private List<ClassifyDto> firstClassifyDtoList = new ArrayList<>();
    private List<ClassifyDto> secondClassifyDtoList = new ArrayList<>();

    private BaseListAdapter<ClassifyDto> firstAdapter;
    private BaseListAdapter<ClassifyDto> secondAdapter;

    /**
     * False until the first onResume, so the first resume always loads; after that, a resume
     * reloads only while the no-data view is visible.
     */
    private boolean isLoad = false;

    public ClassifyActivity() {
        super(R.layout.activity_sort, false);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {

    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        initNoDataView();
        noDataView.setVisibility(View.GONE);
        firstClassifyLv = (ListView) findViewById(R.id.firstClassifyLv);
        secondClassifyLv = (ListView) findViewById(R.id.secondClassifyLv);
        firstClassifyLv.setAdapter(firstAdapter = new BaseListAdapter<ClassifyDto>(firstClassifyDtoList, this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.activity_classify_first_item, null);
                }
                final ClassifyDto classifyDto = getItem(position);
                // Only the row whose isSelect is true gets a white background; the rest get the
                // tf3efef color.
                if (classifyDto.isSelect) {
                    convertView.setBackgroundColor(getResources().getColor(R.color.white));
                } else {
                    convertView.setBackgroundColor(getResources().getColor(R.color.tf3efef));
                }
                TextView nameTv = ViewHolder.get(convertView, R.id.nameTv);
                nameTv.setText(classifyDto.category_name);
                // The listener is set again on every bind, so a recycled row acts on the item it
                // now shows, captured in the final classifyDto.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears every flag first so exactly one top-level row stays selected.
                        for (ClassifyDto item : firstClassifyDtoList) {
                            item.isSelect = false;
                        }
                        classifyDto.isSelect = true;
                        firstAdapter.notifyDataSetChanged();
                        // The right list keeps its old entries until this response arrives and
                        // replaces them.
                        getClassifyList(classifyDto.category_id);
                    }
                });
                return convertView;
            }
        });
        secondClassifyLv.setAdapter(secondAdapter = new BaseListAdapter<ClassifyDto>(secondClassifyDtoList, this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.activity_classify_second_item, null);
                }
                ClassifyDto classifyDto = getItem(position);
                TextView typeTv = ViewHolder.get(convertView, R.id.typeTv);
                ImageView bgIv = ViewHolder.get(convertView, R.id.bgIv);
                typeTv.setText(classifyDto.category_name);
                // The image URL is a fixed host followed by the category's cover path.
                JinLeBao.getInstance().displayImage("http://img2.shop.example/" + classifyDto.cover, bgIv, R.mipmap.default_classification);
                return convertView;
            }
        });
        secondClassifyLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores taps when the child list is empty or the entry at that position is null.
                if (secondClassifyDtoList.size() == 0 || secondClassifyDtoList.get(position) == null) {
                    return;
                }
                Intent intent = new Intent(ClassifyActivity.this, SearchGoodsActivity.class);
                // The category id travels under extra_type and its parent id under parent.
                intent.putExtra("extra_type", secondClassifyDtoList.get(position).category_id);
                intent.putExtra("parent", secondClassifyDtoList.get(position).parent_id);
                startActivity(intent);
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // For example, the first resume has isLoad false and loads. Returning from
        // SearchGoodsActivity with lists shown does not reload, while returning with the no-data
        // view showing retries from the top level.
        if (noDataView.getVisibility() == View.VISIBLE || !isLoad) {
            getClassifyList("0");
        }
        isLoad = true;
    }

    private void getClassifyList(final String parentId) {
        HttpClient.getInstance().getGoodsClassify(parentId, this, true, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(final Bean response) {
                // "0" requests the top level. That response replaces the first list, selects its
                // first entry and chains a request for that entry's children. An empty category
                // list has no first entry, so nothing is selected or requested.
                if ("0".equals(parentId)) {
                    firstClassifyDtoList.clear();
                    firstClassifyDtoList.addAll(response.data.category);
                    firstAdapter.notifyDataSetChanged();
                    if (firstClassifyDtoList.size() > 0) {
                        firstClassifyDtoList.get(0).isSelect = true;
                        getClassifyList(firstClassifyDtoList.get(0).category_id);
                    }
                } else {
                    secondClassifyDtoList.clear();
                    secondClassifyDtoList.addAll(response.data.category);
                    secondAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onErrorResponse(final VolleyError response) {
                // Any failed request, top-level or child, shows the no-network view.
                showNoNetView();
            }
        });
    }


    /**
     * 监听回退键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back press. If more than 2000 ms have passed since exitTime, it records the
        // time and shows a hint Snackbar anchored on mainActivity's content view; a press within
        // that window calls onBackPressed. For example, a press 1.5 s after the hint exits, while
        // one 2.5 s after shows the hint again.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (System.currentTimeMillis() - exitTime > 2000) {
                exitTime = System.currentTimeMillis();
                Snackbar snackbar = Snackbar.make(JinLeBao.getInstance().mainActivity.findViewById(android.R.id.content), "再按一次退出程序", Snackbar.LENGTH_SHORT);
                CommonUtil.setSnackbarMessageTextColor(snackbar, getResources().getColor(R.color.white));
                snackbar.show();
            } else {
               onBackPressed();
            }
            return true;
        }
        // Other keys and key-up events get the default handling.
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both search views open the history search screen in its default mode, since no
            // extra_type is passed.
            case R.id.searchTv:
            case R.id.searchIconTv:
                startActivity(new Intent(this, HistorySearchActivity.class));
                break;
        }
    }
}
