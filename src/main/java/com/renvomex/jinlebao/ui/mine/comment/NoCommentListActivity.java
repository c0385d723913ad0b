/*
 * Lists goods the user has not reviewed yet. Each row has a button that opens
 * PublishCommentActivity for that good, and tapping the row opens the good's detail screen. The
 * list has no paging or pull-to-refresh: getMyCommentList fetches the whole goods_list and
 * replaces commentDtoList. It runs from onResume, so the list reloads each time the screen comes
 * back into view, for example after returning from publishing a comment.
 */
package com.renvomex.jinlebao.ui.mine.comment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.ArrayList;
import java.util.List;

public class NoCommentListActivity extends BaseActivity{

    private ListView commentLv;

    /**
     * Backing list for the adapter, holding the GoodDto items from goods_list.
     */
    private List<GoodDto> commentDtoList = new ArrayList<GoodDto>();

    private BaseListAdapter<GoodDto> adapter;

    public NoCommentListActivity(){
        super(R.layout.activity_no_comment_list);
    }
    
    @Override
    protected void getData(Bundle savedInstanceState) {
        toolbar.setTitle("未评价商品");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        initNoDataView();
        noDataView.setVisibility(View.GONE);

        commentLv = (ListView)findViewById(R.id.commentLv);

        commentLv.setAdapter(adapter = new BaseListAdapter<GoodDto>(commentDtoList, this){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if (convertView == null){
                    convertView = getLayoutInflater().inflate(R.layout.activity_no_comment_list_item,null);
                }

                final GoodDto dto = getItem(position);
                TextView nameTv = ViewHolder.get(convertView, R.id.nameTv);
                ImageView goodIv = ViewHolder.get(convertView, R.id.goodIv);
                Button commentBtn = ViewHolder.get(convertView, R.id.commentBtn);

                nameTv.setText(dto.goods_name);
                JinLeBao.getInstance().displayImage("http://img2.mall.example/" + dto.thumbnail, goodIv, R.mipmap.default_list);

                commentBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(NoCommentListActivity.this, PublishCommentActivity.class);
                        // The whole GoodDto goes under "extra_content", which needs it to be
                        // Serializable or Parcelable. Its order_id goes under "extra_id".
                        intent.putExtra("extra_content", dto);
                        intent.putExtra("extra_id", dto.order_id);
                        startActivity(intent);
                    }
                });

                // The click listener sits on the row view itself and is set again on every bind,
                // so a recycled row opens the good it currently shows.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(NoCommentListActivity.this, GoodDetailActivity.class);
                        intent.putExtra("extra_id", dto.goods_id);
                        startActivity(intent);
                    }
                });

                return convertView;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loading here rather than in initView refreshes the list on every return to this screen.
        getMyCommentList();
    }

    private void getMyCommentList(){
        HttpClient.getInstance().getNoCommentGoods(JinLeBao.getInstance().getToken(), this, true,
                new HttpClient.ResponseListener() {
                    @Override
                    public void onResponse(Bean response) {
                        commentDtoList.clear();
                        // goods_list is read without a null check, so the reply must contain it.
                        // An empty list shows the empty view, and addAll still runs so the cleared
                        // list is redrawn.
                        if (response.getData().goods_list.size() == 0){
                            showNoDataView("暂无无评价商品哦~", R.mipmap.empty_comments);
                        }else{
                            noDataView.setVisibility(View.GONE);
                        }
                        commentDtoList.addAll(response.getData().goods_list);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onErrorResponse(VolleyError response) {
                        // Errors show the no-network view and keep the current list.
                        showNoNetView();
                    }
                });
    }
}
