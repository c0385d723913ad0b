/*
 * Shows the user's collected goods in a pull-to-refresh list. Goods can be ticked and removed in
 * bulk, or removed one at a time from a long-press context menu. initView wires the adapter,
 * buttons and refresh listener, then starts the first load. getCollectList fetches one page using
 * the shared offset and limit, and either replaces or appends to goodDtoList. Each GoodDto carries
 * its own isSelected flag, which the row tick, the select-all button and the remove action all
 * read and write. Successful server removals are mirrored locally by filtering or removing items
 * rather than by refetching.
 */
package com.renvomex.jinlebao.ui.mine.collect;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.GoodDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.adapter.BaseListAdapter;
import com.renvomex.jinlebao.ui.adapter.ViewHolder;
import com.renvomex.jinlebao.ui.home.good.GoodDetailActivity;
import com.renvomex.jinlebao.util.CommonUtil;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

public class CollectListActivity extends BaseActivity implements View.OnClickListener{

    private ListView collectLv;

    /**
     * Backing list handed to the adapter when it is built. It is only changed in place (clear,
     * addAll, remove) and each change is followed by notifyDataSetChanged, so the adapter keeps
     * reading the same list object.
     */
    private List<GoodDto> goodDtoList = new ArrayList<GoodDto>();
    private BaseListAdapter<GoodDto> adapter;
    private SwipyRefreshLayout swipeRefreshLayout;
    private Button selectAllBtn;
    private Button removeBtn;

    public CollectListActivity(){
        super(R.layout.activity_collect_list);
    }


    @Override
    protected void getData(Bundle savedInstanceState) {
        toolbar.setTitle("我的收藏");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

        initNoDataView();
        noDataView.setVisibility(View.GONE);

        collectLv = (ListView)findViewById(R.id.collectLv);

        selectAllBtn = (Button)findViewById(R.id.selectAllBtn);
        removeBtn = (Button)findViewById(R.id.removeBtn);

        removeBtn.setOnClickListener(this);
        selectAllBtn.setOnClickListener(this);

        swipeRefreshLayout = (SwipyRefreshLayout)findViewById(R.id.swipeRefreshLayout);

        // Rows are recycled: convertView is inflated only when null, and every field, including
        // the price and the tick state, is set again on each call so a reused row shows the
        // current item.
        collectLv.setAdapter(adapter = new BaseListAdapter<GoodDto>(goodDtoList, this){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if (convertView == null){
                    convertView = getLayoutInflater().inflate(R.layout.activity_collect_list_item,null);
                }

                final GoodDto goodDto = getItem(position);
                TextView nameTv = ViewHolder.get(convertView, R.id.nameTv);
                TextView priceTv = ViewHolder.get(convertView, R.id.priceTv);
                ImageView goodIv = ViewHolder.get(convertView, R.id.goodIv);
                ImageView selectIv = ViewHolder.get(convertView, R.id.selectIv);

                nameTv.setText(goodDto.goods_name);
                // An empty sale price blanks the field rather than showing a bare currency sign,
                // and this also clears any price left on a recycled row.
                if (!TextUtils.isEmpty(CommonUtil.getSalePrice(goodDto))){
                    priceTv.setText("￥" + CommonUtil.getSalePrice(goodDto));
                }else{
                    priceTv.setText("");
                }
                JinLeBao.getInstance().displayImage("http://img2.mall.example/" + goodDto.thumbnail, goodIv, R.mipmap.default_list);

                // The tick state comes from the GoodDto, not the view, so it survives row
                // recycling.
                selectIv.setSelected(goodDto.isSelected);

                selectIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v){
                        // Toggles this item and redraws. The select-all button is then cleared and
                        // set again only if the loop below finds every item selected. For example,
                        // ticking the third of three items when the other two are already ticked
                        // sets it, while ticking one of three leaves it off.
                        goodDto.isSelected = !goodDto.isSelected;
                        adapter.notifyDataSetChanged();

                        selectAllBtn.setSelected(false);
                        if (selectAllBtn.isSelected() && !goodDto.isSelected){
                            selectAllBtn.setSelected(false);
                        }else if (!selectAllBtn.isSelected() && goodDto.isSelected){
                            // select-all is only marked when every item is selected
                            for (GoodDto dto : goodDtoList) {
                                if (!dto.isSelected){
                                    // Any unticked item ends the listener early, leaving
                                    // select-all off.
                                    return;
                                }
                            }
                            selectAllBtn.setSelected(true);
                        }
                    }
                });

                return convertView;
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // A pull from the top restarts at page 1 and replaces the list. A pull from the
                // bottom requests the current offset and appends.
                if (direction == SwipyRefreshLayoutDirection.TOP){
                    offset =  1;
                    getCollectList(false, false);
                }else if (direction == SwipyRefreshLayoutDirection.BOTTOM){
                    getCollectList(true, false);
                }
            }
        });

        collectLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CollectListActivity.this, GoodDetailActivity.class);
                // position indexes goodDtoList directly, and the good's goods_id goes to the
                // detail screen under "extra_id".
                intent.putExtra("extra_id", goodDtoList.get(position).goods_id);
                startActivity(intent);
            }
        });

        // Long-pressing a row opens menu_collect_list, which is handled in onContextItemSelected.
        registerForContextMenu(collectLv);
        // The first load replaces the list and shows the progress dialog, using the current offset
        // because only a top pull resets it to 1.
        getCollectList(false, true);
    }

    /**
     * Fetches one page with offset and limit and passes isShowDialog through to HttpClient;
     * isLoadMore chooses between append and replace. For example, after a top pull sets offset to
     * 1, a successful reply moves it to 2, so the next bottom pull asks for page 2.
     */
    private void getCollectList(final boolean isLoadMore, final boolean isShowDialog){
        HttpClient.getInstance().getCollectList(JinLeBao.getInstance().getToken(), ""+offset, ""+limit,
                this,isShowDialog, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                // Runs for both refresh and load-more: it stops the spinner and clears select-all
                // because the list contents are about to change. offset advances on every
                // successful reply, before the result is checked.
                swipeRefreshLayout.setRefreshing(false);
                selectAllBtn.setSelected(false);
                offset++;
                if (isLoadMore){
                    // A null or empty page on load-more leaves the list as it is and only shows
                    // the no-more-data message.
                    if (response.getData().collects == null ||
                            response.getData().collects.size() == 0) {
                        Snackbar.make(getView(), getResources().getString(R.string.no_more_data), Snackbar.LENGTH_LONG).show();
                        return;
                    }
                }else{
                    // A refresh discards the old rows first. An empty reply shows the
                    // empty-collection view and still notifies the adapter so the cleared list is
                    // drawn.
                    goodDtoList.clear();
                    if (response.getData().collects == null ||
                            response.getData().collects.size() == 0) {
                        showNoDataView("还没收藏任何商品哦~", R.mipmap.empty_collection);
                        adapter.notifyDataSetChanged();
                        return;
                    }else{
                        noDataView.setVisibility(View.GONE);
                    }
                }
                goodDtoList.addAll(response.getData().collects);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onErrorResponse(VolleyError response) {
                swipeRefreshLayout.setRefreshing(false);
                // A failure stops the spinner and shows the no-network view; goodDtoList is left
                // unchanged.
                showNoNetView();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.selectAllBtn:
                // Select-all toggles: if it is already on, every item is unticked, otherwise every
                // item is ticked, and the button state follows.
                if (selectAllBtn.isSelected()){
                    for (GoodDto dto : goodDtoList) {
                        dto.isSelected = false;
                    }
                    selectAllBtn.setSelected(false);
                }else{
                    for (GoodDto dto : goodDtoList) {
                        dto.isSelected = true;
                    }
                    selectAllBtn.setSelected(true);
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.removeBtn:
                // Joins the selected goods_id values with commas, e.g. selected ids 12 and 15 give
                // "12,15". An empty string means nothing was ticked.
                String ids = "";
                for (GoodDto dto : goodDtoList) {
                    if (dto.isSelected){
                        if (TextUtils.isEmpty(ids)){
                            ids = dto.goods_id;
                        }else{
                            ids += "," +dto.goods_id;
                        }
                    }
                }
                if (TextUtils.isEmpty(ids)){
                    Snackbar.make(getView(), "请选择至少一个收藏进行移除", Snackbar.LENGTH_LONG).show();
                    return;
                }
                // One request removes all ticked goods, with the progress dialog shown.
                HttpClient.getInstance().removeCollect(JinLeBao.getInstance().getToken(), ids, this, true,
                        new HttpClient.ResponseListener() {
                    @Override
                    public void onResponse(Bean response) {
                        // On success the local list keeps only the unticked items instead of
                        // refetching. If none remain, the empty-collection view is shown.
                        List<GoodDto> tempList = new ArrayList<GoodDto>();
                        for (GoodDto dto : goodDtoList) {
                            if (!dto.isSelected){
                             tempList.add(dto);
                            }
                        }
                        selectAllBtn.setSelected(false);
                        if (tempList.isEmpty()) {
                            showNoDataView("还没收藏任何商品哦~", R.mipmap.empty_collection);
                        }
                        goodDtoList.clear();
                        goodDtoList.addAll(tempList);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onErrorResponse(VolleyError response) {

                    }
                });
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.menu_collect_list, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // ListView supplies an AdapterContextMenuInfo for registered context menus. Its position
        // picks the long-pressed GoodDto before the request is sent.
        final GoodDto dto = goodDtoList.get(((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position);
        switch (item.getItemId()) {
            case R.id.delete_collect:
                HttpClient.getInstance().removeCollect(JinLeBao.getInstance().getToken(), dto.goods_id, this, true,
                        new HttpClient.ResponseListener() {
                            @Override
                            public void onResponse(Bean response) {
                                // Removes by object rather than by position, so the item is still
                                // found if the list changed while the request was in flight.
                                goodDtoList.remove(dto);
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onErrorResponse(VolleyError response) {

                            }
                        });
                break;
            default:
                // Menu items other than delete_collect fall back to the base handling.
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }
}
