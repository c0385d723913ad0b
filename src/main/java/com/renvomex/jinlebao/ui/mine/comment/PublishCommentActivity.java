/*
 * Lets the user rate and review one purchased good, then posts the review. The good and the order
 * id come from intent extras in getData. initView reads goodDto, so getData must run first and the
 * extra must be present. initView shows the good's name and thumbnail and starts the rating bar at
 * five stars. The rating listener keeps starNum and the score label in step with the bar, and a
 * successful submit returns RESULT_OK and closes the screen.
 */
package com.renvomex.jinlebao.ui.mine.comment;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.GoodDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;

public class PublishCommentActivity extends BaseActivity {

    private TextView nameTv;
    private RatingBar ratingBar;
    private EditText commentEt;
    private GoodDto goodDto;
    private ImageView goodIv;
    private TextView ratingBarTv;
    private String orderId;
    /**
     * Star count sent to the server as text. It starts as "5", and any change sets it from the
     * float's string form, so 3.5 stars gives "3.5" and choosing 5 gives "5.0".
     */
    private String starNum;
    private Button submitBtn;

    public PublishCommentActivity() {
        super(R.layout.activity_publish_comment);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        toolbar.setTitle("我要评价");
        // extra_content must hold a GoodDto, because its goods_name, thumbnail and goods_code are
        // read in initView and on submit.
        goodDto = (GoodDto) getIntent().getSerializableExtra("extra_content");
        orderId = getIntent().getStringExtra("extra_id");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        nameTv = (TextView) findViewById(R.id.nameTv);
        ratingBarTv = (TextView) findViewById(R.id.ratingBarTv);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        commentEt = (EditText) findViewById(R.id.commentEt);
        goodIv = (ImageView) findViewById(R.id.goodIv);
        submitBtn = (Button) findViewById(R.id.submitBtn);

        nameTv.setText(goodDto.goods_name);
        ratingBarTv.setText(5 + "分");
        ratingBar.setRating(5);
        starNum = "5";
        JinLeBao.getInstance().displayImage("http://img.shop-cdn.example/" + goodDto.thumbnail, goodIv, R.mipmap.default_list);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                starNum = rating + "";
                ratingBarTv.setText(rating + "分");
            }
        });
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first means whitespace-only text counts as empty, so the Snackbar is
                // shown and no request is sent.
                if (TextUtils.isEmpty(commentEt.getText().toString().trim())) {
                    Snackbar.make(getView(), "评论不能为空", Snackbar.LENGTH_LONG).show();
                    return;
                }

                // Sends the same trimmed text with the user's token, the good's code, the order id
                // from the intent and the current starNum.
                HttpClient.getInstance().addComment(JinLeBao.getInstance().getToken(), goodDto.goods_code,
                        orderId, starNum, commentEt.getText().toString().trim(), PublishCommentActivity.this, true, new HttpClient.ResponseListener() {
                            @Override
                            public void onResponse(Bean response) {
                                // RESULT_OK tells the launching screen that a comment was posted
                                // before this one closes.
                                setResult(RESULT_OK);
                                finish();
                            }

                            @Override
                            public void onErrorResponse(VolleyError response) {
                            }
                        });
            }
        });
    }
}
