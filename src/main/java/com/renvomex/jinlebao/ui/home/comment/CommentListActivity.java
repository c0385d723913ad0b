/*
 * Shows the comments for one product passed in the intent: a header with the average rating, then
 * a paged list of comments with any replies. The score worked out in getData feeds the header
 * built in initView. getCommentList fetches pages and merges them into commentDtoList, the list
 * behind the adapter. Pulling down reloads from the first page, pulling up appends the next one,
 * and each successful response moves the page counter on.
 */
package com.renvomex.jinlebao.ui.home.comment;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.CommentDto;
import com.renvomex.jinlebao.model.dto.GoodDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.adapter.BaseListAdapter;
import com.renvomex.jinlebao.ui.adapter.ViewHolder;
import com.renvomex.jinlebao.util.CommonUtil;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

public class CommentListActivity extends BaseActivity {
    private ListView commentLv;
    private SwipyRefreshLayout swipeRefreshLayout;
    private BaseListAdapter<CommentDto> adapter;
    private List<CommentDto> commentDtoList = new ArrayList<>();
    private TextView scoreTv, percentTv;
    private ProgressBar progressBar;
    private RatingBar ratingBar;
    /**
     * Average rating for the header. getData sets it and initLvHead reads it once, so it must be
     * computed before the header is built.
     */
    private float score;
    private GoodDto goodDto;

    public CommentListActivity() {
        super(R.layout.activity_comment_list);
    }

    @Override protected void getData(Bundle savedInstanceState) {
        goodDto= (GoodDto) getIntent().getSerializableExtra("extra_content");
        toolbar.setTitle("用户评论（" +goodDto.comments+ "）");
        // Average points per comment: points "45" over comments "10" gives 4.5, and no comments 0.
        score=Float.parseFloat(goodDto.comments)==0 ? 0 : Float.parseFloat(goodDto.points)/Float.parseFloat(goodDto.comments);
    }

    @Override protected void initView(Bundle savedInstanceState) {
        initNoDataView();
        noDataView.setVisibility(View.GONE);
        commentLv = (ListView) findViewById(R.id.commentLv);
        // The header is added here, before setAdapter is called, because older ListView versions
        // reject addHeaderView once an adapter is set.
        initLvHead();
        swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        commentLv.setAdapter(adapter = new BaseListAdapter<CommentDto>(commentDtoList, this) {

            @Override public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled: a row is inflated only when none is offered for reuse, so
                // every field below must be set again for each position.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.common_comment_item, null);
                }
                CommentDto commentDto = getItem(position);
                TextView replyTv = ViewHolder.get(convertView, R.id.replyTv);
                TextView commentTv = ViewHolder.get(convertView, R.id.commentTv);
                TextView nameTimeTv = ViewHolder.get(convertView, R.id.nameTimeTv);
                RatingBar ratingBar = ViewHolder.get(convertView,R.id.ratingBar);
                LinearLayout replyLy = ViewHolder.get(convertView, R.id.replyLy);

                commentTv.setText(commentDto.content);
                // The rating is the comment's own points. Integer.parseInt throws on a
                // non-integer string.
                ratingBar.setRating(Integer.parseInt(commentDto.points));
                // Name and time share one label. The time pattern uses full-width colons between
                // hour, minute and second.
                nameTimeTv.setText(commentDto.user_name + " " + CommonUtil.getStringTime(commentDto.create_time, "yyyy-MM-dd HH：mm：ss"));

                // Both branches set visibility, because a recycled row may still show the reply of
                // an earlier comment.
                if (TextUtils.isEmpty(commentDto.reply_content)) {
                    replyLy.setVisibility(View.GONE);
                } else {
                    replyLy.setVisibility(View.VISIBLE);
                    replyTv.setText(commentDto.reply_content);
                }
                return convertView;
            }
        });
        //设置刷新和加载
        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // A pull from the top reloads page one, and a pull from the bottom appends the
                // next page. Neither shows the loading dialog; only the first load in initView
                // does.
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    getCommentList(goodDto.goods_id,false, false);
                } else if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                    getCommentList(goodDto.goods_id,true, false);
                }
            }
        });
        getCommentList(goodDto.goods_id,false, true);
    }
    private void initLvHead(){
        View view =getLayoutInflater().inflate(R.layout.activity_comment_list_head,null);
        scoreTv=view.findViewById(R.id.scoreTv);
        percentTv=view.findViewById(R.id.percentTv);
        progressBar=view.findViewById(R.id.progressBar);
        ratingBar=view.findViewById(R.id.ratingBar);
        // With a score of 4.5 the header shows 4.5 and 90.0%, and the progress bar gets 90, since
        // each star is worth 20.
        scoreTv.setText(score+"");
        percentTv.setText(score*20+"%");
        ratingBar.setRating(score);
        // Consuming every touch keeps the header rating read-only.
        ratingBar.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        progressBar.setProgress( (int) (score*20));
        commentLv.addHeaderView(view);
    }

    /**
     * offset is a page number starting at 1 and limit is the page size, both from the base class.
     * A reload resets offset to 1 before the request goes out.
     */
    private void getCommentList(String goodsId,final boolean isLoadMore, boolean isShowDialog) {
        if (!isLoadMore) {
            offset = 1;
        }
        HttpClient.getInstance().getGoodsCommentWithGoods(goodsId,limit + "", offset + "", this, isShowDialog, new HttpClient.ResponseListener() {
            @Override public void onResponse(Bean response) {
                swipeRefreshLayout.setRefreshing(false);
                // After page 1 loads, offset becomes 2, so the next pull from the bottom asks for
                // page 2. It still goes up when a page comes back empty.
                offset++;
                if (isLoadMore) {
                    if (response.getData().comments== null|| response.getData().comments.size()==0) {
                        Snackbar.make(getView(), getResources().getString(R.string.no_more_data), Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    // A reload replaces the list instead of appending to it.
                    commentDtoList.clear();
                    if (response.getData().comments != null && response.getData().comments.size() == 0) {
                    }
                }
                if (response.getData().comments != null) {
                    commentDtoList.addAll(response.getData().comments);
                }
                adapter.notifyDataSetChanged();
            }

            @Override public void onErrorResponse(VolleyError response) {
                // The refresh indicator is stopped on failure as well, so it does not keep
                // spinning.
                swipeRefreshLayout.setRefreshing(false);
                showNoNetView();
            }
        });
    }
}
