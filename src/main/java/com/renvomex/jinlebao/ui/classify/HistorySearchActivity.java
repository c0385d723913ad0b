/*
 * Shows saved search terms and takes a new query, then hands the chosen term on according to the
 * caller's mode. initList loads the stored history into searchStringList before the adapter wraps
 * that list. Later additions and the clear button change that same list, so the adapter sees them.
 * In SEARCH_LIST_TYPE the term returns to the caller through setResult; otherwise
 * SearchGoodsActivity starts with it. Every path that hands off a term then finishes this screen.
 */
package com.renvomex.jinlebao.ui.classify;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.adapter.BaseListAdapter;
import com.renvomex.jinlebao.ui.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：搜索历史
 */
public class HistorySearchActivity extends BaseActivity implements View.OnClickListener {
    private TextView searchTv;
    private ImageView backIv;
    private ListView searchLv;
    private EditText searchEt;

    private ImageButton clearHistoryBtn;
    /**
     * One of SEARCH_NORMAL_TYPE or SEARCH_LIST_TYPE, defaulting to normal when the caller sends
     * nothing.
     */
    private int type;
    public static int SEARCH_NORMAL_TYPE = 0;
    public static int SEARCH_LIST_TYPE = 1;

    private List<String> searchStringList = new ArrayList<>();
    private BaseListAdapter<String> adapter;

    public HistorySearchActivity() {
        super(R.layout.activity_history_search, false);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        type = getIntent().getIntExtra("extra_type", SEARCH_NORMAL_TYPE);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        searchTv = (TextView) findViewById(R.id.searchTv);
        searchEt = (EditText) findViewById(R.id.searchEt);
        backIv = (ImageView) findViewById(R.id.backIv);
        backIv.setOnClickListener(this);
        searchTv.setOnClickListener(this);
        initNoDataView();
        // Hidden before initList so that initList can show it again when the history is empty.
        noDataView.setVisibility(View.GONE);
        // Must run before the adapter is created, because initList replaces the searchStringList
        // reference and the adapter keeps whichever list it is given.
        initList();
        searchLv = (ListView) findViewById(R.id.searchLv);
        searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 搜索按钮
                boolean isSave = true;
                for (String str : searchStringList) {
                    if (str.equals(searchEt.getText().toString().trim())) {
                        isSave = false;
                    }
                }
                // Only a new term is appended to the visible list and persisted.
                if (isSave) {
                    searchStringList.add(searchEt.getText().toString().trim());
                    adapter.notifyDataSetChanged();
                    JinLeBao.getInstance().saveHistorySearchList(searchEt.getText().toString().trim());
                }
                // List mode returns the term as extra_content to the caller that started this
                // screen for a result; setResult does not use the Intent's target class.
                if (type == SEARCH_LIST_TYPE) {
                    Intent intent = new Intent(HistorySearchActivity.this, SearchGoodsActivity.class);
                    intent.putExtra("extra_content", searchEt.getText().toString().trim());
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Intent intent = new Intent(HistorySearchActivity.this, SearchGoodsActivity.class);
                    intent.putExtra("extra_content", searchEt.getText().toString().trim());
                    startActivity(intent);
                    finish();
                }
                // Returning true marks every editor action as handled.
                return true;
            }
        });
        View head = getLayoutInflater().inflate(R.layout.activity_history_search_head, null);
        clearHistoryBtn = head.findViewById(R.id.clearHistoryBtn);
        clearHistoryBtn.setOnClickListener(this);
        // The header holding the clear button sits above the history rows.
        searchLv.addHeaderView(head);
        searchLv.setAdapter(adapter = new BaseListAdapter<String>(searchStringList, this) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.activity_history_search_item, null);
                }
                TextView contentTv = ViewHolder.get(convertView, R.id.contentTv);
                contentTv.setText(searchStringList.get(position));
                // Each row gets its own listener built from the adapter position, so the header's
                // extra ListView row does not shift which term is sent.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(type == SEARCH_LIST_TYPE) {
                            Intent intent = new Intent(HistorySearchActivity.this, SearchGoodsActivity.class);
                            intent.putExtra("extra_content", searchStringList.get(position));
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            Intent intent = new Intent(HistorySearchActivity.this, SearchGoodsActivity.class);
                            intent.putExtra("extra_content", searchStringList.get(position));
                            startActivity(intent);
                            finish();
                        }
                    }
                });
                return convertView;
            }
        });
    }

    /**
     * The list from getHistorySearchList becomes the backing list; an empty result shows the
     * no-data view with the search hint.
     */
    private void initList() {
        searchStringList = JinLeBao.getInstance().getHistorySearchList();
        if (searchStringList == null || searchStringList.size() == 0) {
            showNoDataView("搜搜有惊喜~", R.mipmap.empty_search);
        }
    }


    /**
     * Unlike the editor action, this rejects empty input with a Snackbar. It stores the term
     * without checking or updating the shown list, and it always starts SearchGoodsActivity
     * whatever the type.
     */
    private void searchAction() {
        if(TextUtils.isEmpty(searchEt.getText().toString().trim())) {
            Snackbar.make(getView(), "搜索内容不能为空", Snackbar.LENGTH_LONG).show();
        } else {
            JinLeBao.getInstance().saveHistorySearchList(searchEt.getText().toString().trim());
            Intent intent = new Intent(this, SearchGoodsActivity.class);
            intent.putExtra("extra_content", searchEt.getText().toString().trim());
            startActivity(intent);
            finish();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backIv:
                finish();
                break;
            case R.id.searchTv:
                searchAction();
                break;
            case R.id.clearHistoryBtn:
                // Clears the stored history and the same list the adapter holds, then shows the
                // empty view.
                JinLeBao.getInstance().clearSearchList();
                searchStringList.clear();
                adapter.notifyDataSetChanged();
                showNoDataView("搜搜有惊喜~", R.mipmap.empty_search);
                break;
        }
    }
}
