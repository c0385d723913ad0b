/*
 * Lists the user's own comments grouped by good. Each row shows the good's image and name,
 * followed by one nested view per comment with its text, star rating, and the current user's name
 * and time. initView builds the adapter and the pull-to-refresh listener, then makes the first
 * load. getMyCommentList resets offset to 1 for a refresh or keeps it for load-more, and either
 * replaces or appends to commentDtoList. Tapping the good section of a row opens its detail
 * screen.
 */
package com.renvomex.jinlebao.ui.mine.comment;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.CommentDto;
import com.renvomex.jinlebao.model.dto.CommentItemDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.adapter.BaseListAdapter;
import com.renvomex.jinlebao.ui.adapter.ViewHolder;
import com.renvomex.jinlebao.ui.home.good.GoodDetailActivity;
import com.renvomex.jinlebao.util.CommonUtil;
import com.renvomex.jinlebao.util.StrParseUtil;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

public class MyCommentListActivity extends BaseActivity{

    private ListView commentLv;

    /**
     * Backing list shared with the adapter. It is changed in place, and each change is followed by
     * notifyDataSetChanged.
     */
    private List<CommentDto> commentDtoList = new ArrayList<CommentDto>();

    private BaseListAdapter<CommentDto> adapter;
    private SwipyRefreshLayout swipeRefreshLayout;

    public MyCommentListActivity(){
        super(R.layout.activity_my_comment_list);
    }


    @Override
    protected void getData(Bundle savedInstanceState) {
        toolbar.setTitle("我的评论");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        initNoDataView();
        noDataView.setVisibility(View.GONE);


        commentLv = (ListView)findViewById(R.id.commentLv);
        swipeRefreshLayout = (SwipyRefreshLayout)findViewById(R.id.swipeRefreshLayout);

        commentLv.setAdapter(adapter = new BaseListAdapter<CommentDto>(commentDtoList, this){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if (convertView == null){
                    convertView = getLayoutInflater().inflate(R.layout.activity_my_collect_list_item,null);
                }

                final CommentDto commentDto = getItem(position);
                LinearLayout goodLy = ViewHolder.get(convertView, R.id.goodLy);
                LinearLayout commentLy = ViewHolder.get(convertView, R.id.commentLy);
                TextView priceTv = ViewHolder.get(convertView, R.id.priceTv);
                TextView nameTv = ViewHolder.get(convertView, R.id.nameTv);
                ImageView goodIv = ViewHolder.get(convertView, R.id.goodIv);

                nameTv.setText(commentDto.goods_name);

                // The row layout has a price field that this screen never fills, so it is hidden.
                priceTv.setVisibility(View.GONE);
                // The image comes from the first comment's thumbnail, so each CommentDto must
                // carry at least one comment.
                JinLeBao.getInstance().displayImage("http://img2.mall.example/" + commentDto.comments.get(0).thumbnail, goodIv, R.mipmap.default_list);
                // Recycled rows still hold the previous item's comment views; clearing them first
                // stops comments from piling up.
                commentLy.removeAllViews();
                // Inflates one comment view per CommentItemDto and adds them in list order.
                for (CommentItemDto commentItemDto : commentDto.comments) {
                    View commentItem = getLayoutInflater().inflate(R.layout.activity_my_collect_list_comment_item, null);
                    TextView commentTv = ViewHolder.get(commentItem, R.id.commentTv);
                    TextView nameTimeTv = ViewHolder.get(commentItem, R.id.nameTimeTv);
                    RatingBar ratingBar = ViewHolder.get(commentItem, R.id.ratingBar);

                    commentTv.setText(commentItemDto.content);
                    // points sets the rating. For example, "4" fills four stars.
                    ratingBar.setRating(StrParseUtil.parseInt(commentItemDto.points));
                    // Every comment is labelled with the current user's name, followed by
                    // create_time formatted with the given pattern.
                    nameTimeTv.setText(JinLeBao.getInstance().getCurrentUser().name + " " + CommonUtil.getStringTime(commentItemDto.create_time, "yyyy-MM-dd HH:mm:ss"));
                    commentLy.addView(commentItem);
                }

                // The listener is set on every bind, so a recycled row opens the good it now
                // shows, passing goods_id under "extra_id".
                goodLy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MyCommentListActivity.this, GoodDetailActivity.class);
                        intent.putExtra("extra_id", commentDto.goods_id);
                        startActivity(intent);
                    }
                });

                return convertView;
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // A top pull reloads from page 1; a bottom pull appends the next page.
                if (direction == SwipyRefreshLayoutDirection.TOP){
                    getMyCommentList(false, false);
                }else if (direction == SwipyRefreshLayoutDirection.BOTTOM){
                    getMyCommentList(true, false);
                }
            }
        });

        getMyCommentList(false, true);
    }

    /**
     * Fetches one page, passing limit and then offset. For example, the first load sets offset to
     * 1 and a successful reply makes it 2, so a bottom pull asks for page 2 and then moves offset
     * to 3.
     */
    private void getMyCommentList(final boolean isLoadMore, boolean isShowDialog){
        if (!isLoadMore){
            offset = 1;
        }
        HttpClient.getInstance().getMyComment(JinLeBao.getInstance().getToken(), ""+limit, ""+offset,
                this, isShowDialog, new HttpClient.ResponseListener() {
                    @Override
                    public void onResponse(Bean response) {
                        swipeRefreshLayout.setRefreshing(false);
                        // offset advances on every successful reply, including an empty load-more
                        // page.
                        offset++;
                        if (isLoadMore){
                            // A load-more that returns no rows keeps the list and shows the
                            // no-more-data message.
                            if (response.getData().comments == null ||
                                    response.getData().comments.size() == 0){
                                Snackbar.make(getView(),getResources().getString(R.string.no_more_data), Snackbar.LENGTH_LONG).show();
                            }else{
                                commentDtoList.addAll(response.getData().comments);
                                adapter.notifyDataSetChanged();
                            }
                        }else{
                            // A refresh clears the list first. An empty reply shows the
                            // empty-comments view and notifies the adapter so the old rows
                            // disappear.
                            commentDtoList.clear();
                            if (response.getData().comments == null ||
                                    response.getData().comments.size() == 0){
                                showNoDataView("还没发表过评论哦~", R.mipmap.empty_comments);
                                adapter.notifyDataSetChanged();
                            }else{
                                noDataView.setVisibility(View.GONE);
                                commentDtoList.addAll(response.getData().comments);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError response) {
                        swipeRefreshLayout.setRefreshing(false);
                        // Errors stop the spinner and show the no-network view, leaving
                        // commentDtoList unchanged.
                        showNoNetView();
                    }
                });
    }
}
