/*
 * Shows a paged list of articles beside a slide-in list of categories, both fed by HttpClient
 * requests. initView binds two BaseAdapters to the shared lists articleDtoList and
 * classifyDtoList, then starts the first article load and the category load. getArticleList pages
 * through results with the offset counter: it is reset to 1 before a fresh load and incremented
 * after each successful response, so a pull-down replaces the list and a pull-up appends to it.
 * Picking a category stores its type_id in type, closes the panel through expand() and reloads
 * from page one; expand() calls rotateArrow() before flipping isExpandClassify, since both read
 * that flag.
 */
package com.renvomex.jinlebao.ui.home.article;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.ArticleClassifyDto;
import com.renvomex.jinlebao.model.dto.ArticleDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.adapter.ViewHolder;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout id goes to BaseActivity through the constructor; noDataView, limit and offset are not
 * declared here and come from that base class.
 */
public class ArticleListActivity extends BaseActivity implements View.OnClickListener {
    private ListView articleLv;
    private ListView classifyLv;
    private SwipyRefreshLayout swipeRefreshLayout;
    private BaseAdapter adapter;
    private BaseAdapter classifyAdapter;
    private List<ArticleDto> articleDtoList = new ArrayList<ArticleDto>();
    private List<ArticleClassifyDto> classifyDtoList = new ArrayList<ArticleClassifyDto>();
    /**
     * True while the category panel is shown or sliding in; expand() flips it at the start of the
     * animation, not at its end.
     */
    private boolean isExpandClassify = false;
    private TextView titleTv;
    private ImageButton rightTitleBtn;
    /**
     * Duration in milliseconds shared by the panel slide and the arrow rotation.
     */
    private int animationTime = 700;
    /**
     * Category filter sent with each article request; the empty start value matches the type_id of
     * the all-categories entry that getArticleClassify puts first, so the first load and that
     * entry request the same list.
     */
    private String type = "";

    public ArticleListActivity() {
        super(R.layout.activity_article_list);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {

    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        initNoDataView();
        // Stays hidden until a load reports no articles or a network error.
        noDataView.setVisibility(View.GONE);
        swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        articleLv = (ListView) findViewById(R.id.articleLv);
        classifyLv = (ListView) findViewById(R.id.classifyLv);
        titleTv = (TextView) findViewById(R.id.titleTv);
        titleTv.setText("全部资讯");
        rightTitleBtn = (ImageButton) findViewById(R.id.rightTitleBtn);
        rightTitleBtn.setOnClickListener(this);
        // Rows read articleDtoList directly, so a change to that list appears only after
        // adapter.notifyDataSetChanged().
        articleLv.setAdapter(adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return articleDtoList.size();
            }

            @Override
            public Object getItem(int position) {
                return articleDtoList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the ListView offers one; ViewHolder.get then looks up
                // the child views on it.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.activity_article_list_item, null);
                }
                final ArticleDto articleDto = (ArticleDto) getItem(position);
                ImageView articleIv = ViewHolder.get(convertView, R.id.articleIv);
                TextView nameTv = ViewHolder.get(convertView, R.id.nameTv);
                TextView classifyTv = ViewHolder.get(convertView, R.id.classifyTv);
                classifyTv.setText(articleDto.title);
                nameTv.setText(articleDto.brief);
                //转换h5为普通格式,并获得第一张有效图片
                Html.ImageGetter imageGetter = new Html.ImageGetter() {
                    @Override
                    public Drawable getDrawable(String source) {
                        // Html.fromHtml calls this once per img tag, in order; only the first
                        // source is kept because later calls see a non-empty imageUrl, and an
                        // imageUrl already set by the server is never replaced. Returning null
                        // means no drawable is loaded.
                        if (TextUtils.isEmpty(articleDto.imageUrl)) {
                            articleDto.imageUrl = source;
                        }
                        return null;
                    }
                };
                // The Spanned result is discarded; the call runs only to trigger the ImageGetter
                // above.
                Html.fromHtml(articleDto.content, imageGetter, null);
                // The rewrite is stored back in the DTO, so it happens once per article: the new
                // value has no "upload/", and later getView calls skip this branch.
                if (!TextUtils.isEmpty(articleDto.imageUrl)&&articleDto.imageUrl.contains("upload/")) {
                    // Keeps the text between the first "upload/" and any second one; for
                    // "a/upload/b.jpg" split gives ["a/", "b.jpg"], and the new URL is the fixed
                    // host plus "b.jpg".
                    String image[]=articleDto.imageUrl.split("upload/");
                    articleDto.imageUrl= "http://img2.shop.example/"+image[1];
                }
                JinLeBao.getInstance().displayImage(articleDto.imageUrl, articleIv, R.mipmap.default_article);
                return convertView;
            }
        });
        classifyLv.setAdapter(classifyAdapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return classifyDtoList.size();
            }

            @Override
            public Object getItem(int position) {
                return classifyDtoList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.activity_brand_item, null);
                }
                final ArticleClassifyDto dto = (ArticleClassifyDto) getItem(position);
                TextView contentTv = ViewHolder.get(convertView, R.id.contentTv);
                ImageView selectIv = ViewHolder.get(convertView, R.id.selectIv);
                // Rows are recycled, so the check mark must be cleared explicitly for unselected
                // rows, or a reused row would keep it.
                if (dto.isSelected) {
                    selectIv.setImageDrawable(getResources().getDrawable(R.mipmap.gou));
                } else {
                    selectIv.setImageDrawable(null);
                }
                contentTv.setText(dto.name);
                return convertView;
            }
        });
        classifyLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selecting a category starts again from the first page.
                offset=1;
                // The panel is open when an item is tapped, so this toggles it closed and turns
                // the arrow back.
                expand();
                // Clears every flag first so that only the tapped category shows the check mark.
                for (ArticleClassifyDto dto : classifyDtoList) {
                    dto.isSelected = false;
                }
                classifyDtoList.get(position).isSelected = true;
                classifyAdapter.notifyDataSetChanged();
                type=classifyDtoList.get(position).type_id;
                // Shows the swipe spinner by hand because this load runs without the progress
                // dialog; onResponse and onErrorResponse both clear it.
                swipeRefreshLayout.setRefreshing(true);
                getArticleList(type,false,false);
                titleTv.setText(classifyDtoList.get(position).name);
            }
        });
        articleLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ArticleListActivity.this, WebActivity.class);
                // The article id is appended to a fixed page address, which WebActivity receives
                // as extra_content along with the title.
                intent.putExtra("extra_content", "http://www2.shop.example/site/articleshow?article_id=" + articleDtoList.get(position).article_id);
                intent.putExtra("title", articleDtoList.get(position).title);
                startActivity(intent);
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // A pull-down resets to the first page and replaces the list; a pull-up requests
                // the next offset and appends.
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    offset=1;
                    getArticleList(type,false, false);
                } else if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                    getArticleList(type,true, false);
                }
            }
        });
        //第一次进入请求数据
        getArticleList(type, false,true);
        // Categories load once; a failed request is ignored and leaves the panel empty.
        getArticleClassify("0");
    }

    /**
     * 获取咨询列表
     */
    private void getArticleList(String type, final boolean isLoadMore, boolean isShowDialog) {
        // Only the first load passes isShowDialog as true; later loads rely on the swipe spinner.
        // limit and offset are sent as strings.
        HttpClient.getInstance().getArticleRequest(type, limit + "", offset + "", this, isShowDialog, new HttpClient.ResponseListener() {

            @Override
            public void onResponse(Bean response) {
                swipeRefreshLayout.setRefreshing(false);
                // Advances only on success, so after an error the same page is requested again.
                // For example, the first load sends offset 1, and a pull-up then sends 2 and
                // appends its items.
                offset++;
                if (isLoadMore) {
                    // An empty page during load-more keeps the current list and only shows a
                    // Snackbar; offset has already been advanced.
                    if (response.getData().articles == null || response.getData().articles.size() == 0) {
                        Snackbar.make(getView(), getResources().getString(R.string.no_more_data), Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    // A fresh load drops the old rows before adding the new page, even when the
                    // new page is empty.
                    articleDtoList.clear();
                    if (response.getData().articles == null || response.getData().articles.size() == 0) {
                        noDataView.setVisibility(View.VISIBLE);
                        showNoDataView("期待中~",R.mipmap.empty_information);
                    }
                }
                if (response.getData().articles != null) {
                    articleDtoList.addAll(response.getData().articles);
                }
                // Articles on show hide the no-data or no-network view that an earlier load left.
                if (!articleDtoList.isEmpty()) {
                    noDataView.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onErrorResponse(VolleyError response) {
                swipeRefreshLayout.setRefreshing(false);
                // Shows the no-network view but leaves articleDtoList and offset unchanged.
                noDataView.setVisibility(View.VISIBLE);
                showNoNetView();
            }
        });
    }

    /**
     * 获取分类列表
     */
    private void getArticleClassify(String id) {
        HttpClient.getInstance().getArticleClassifyRequest(id, this, false, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                if (response.data.article_sorts != null && response.data.article_sorts.size() != 0) {
                    // Replaces the field rather than copying into it; the adapter reads the field
                    // on every call, so it sees the new list.
                    classifyDtoList = response.data.article_sorts;
                    ArticleClassifyDto classifyDto = new ArticleClassifyDto();
                    classifyDto.name = "全部";
                    classifyDto.type_id = "";
                    classifyDto.isSelected = true;
                    // Inserted at index 0 with an empty type_id and already selected, which
                    // matches the empty starting type filter.
                    classifyDtoList.add(0, classifyDto);
                    classifyAdapter.notifyDataSetChanged();
                }
                classifyAdapter.notifyDataSetChanged();
            }

            @Override
            public void onErrorResponse(VolleyError response) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rightTitleBtn:
                expand();
                break;
            default:
                break;
        }
    }

    private void expand() {
        // Stays disabled until onAnimationEnd enables it again, so a second tap cannot start the
        // reverse slide mid-animation.
        rightTitleBtn.setEnabled(false);
        // Called before isExpandClassify is flipped, so rotateArrow reads the old state.
        rotateArrow();
        if (!isExpandClassify) {
            // Hides the empty-state view while the panel opens; closing the panel does not restore
            // it.
            noDataView.setVisibility(View.GONE);
            isExpandClassify = true;
            // Slides the panel along the x translation from JinLeBao.DISPLAY_WID to 0; it becomes
            // visible in onAnimationStart.
            ObjectAnimator startMoveAnimator = ObjectAnimator.ofFloat(classifyLv, "translationX", JinLeBao.DISPLAY_WID, 0f).setDuration(animationTime);
            startMoveAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    classifyLv.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    rightTitleBtn.setEnabled(true);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
            startMoveAnimator.start();
        } else {
            isExpandClassify = false;
            // Reverse slide from 0 back to JinLeBao.DISPLAY_WID; the list is set to GONE only
            // after the slide ends, so it stays visible while it moves.
            ObjectAnimator startMoveAnimator = ObjectAnimator.ofFloat(classifyLv, "translationX", 0f, JinLeBao.DISPLAY_WID).setDuration(animationTime);
            startMoveAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    rightTitleBtn.setEnabled(true);
                    classifyLv.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
            startMoveAnimator.start();
        }
    }

    /**
     * When the panel is closed the arrow turns from 0 to 180 degrees, and when it is open it turns
     * back, each over animationTime.
     */
    private void rotateArrow() {
        if (!isExpandClassify) {
            ObjectAnimator.ofFloat(rightTitleBtn, "rotation", 0, 180).setDuration(animationTime).start();
        } else {
            ObjectAnimator.ofFloat(rightTitleBtn, "rotation", 180, 0).setDuration(animationTime).start();
        }
    }

}
