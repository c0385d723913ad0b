/*
 * Lists the friends the user has invited and the rewards earned. One request fetches the records
 * and sums their red_amount values. The screen then shows the total, the invite count and one row
 * per record. When the list is null or empty, the no-data view shows a prompt instead and the
 * summary labels are left as they are. Each summary label is a SpannableString: its middle part is
 * colored and enlarged, and the trailing unit character gets a second color.
 */
package com.renvomex.jinlebao.ui.mine.invite;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.InviteRecordDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.adapter.BaseListAdapter;
import com.renvomex.jinlebao.ui.adapter.ViewHolder;
import com.renvomex.jinlebao.util.CommonUtil;

import java.util.List;

public class InviteRecordActivity extends BaseActivity {

    private TextView numTv, priceTv;
    private ListView recordLv;
    private List<InviteRecordDto> inviteRecordDtoList;
    private BaseListAdapter<InviteRecordDto> adapter;

    public InviteRecordActivity() {
        super(R.layout.activity_invite_record);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        toolbar.setTitle("邀请记录");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

        // Called before the request, whose callback later hides noDataView or calls
        // showNoDataView.
        initNoDataView();

        numTv = (TextView) findViewById(R.id.activity_invite_record_num_tv);
        priceTv = (TextView) findViewById(R.id.activity_invite_record_price_tv);
        recordLv = (ListView) findViewById(R.id.activity_invite_record_lv);

        HttpClient.getInstance().getInviteFriendsRecordRequest(this,true, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(Bean response) {
                inviteRecordDtoList = response.data.res;
                // Starts at 0, so a null list leaves the total at 0. Because the total is a
                // double, the label reads, for example, 15.0 rather than 15.
                double totalAmount = 0;
                if (inviteRecordDtoList != null) {
                    for (InviteRecordDto inviteRecordDto : inviteRecordDtoList ){
                        totalAmount+=inviteRecordDto.red_amount;
                    }
                }
                // A null list and an empty list both go to the else branch.
                if(inviteRecordDtoList!=null && inviteRecordDtoList.size()!=0){
                    noDataView.setVisibility(View.GONE);
                    SpannableString priceString = new SpannableString("获得奖励\n"+totalAmount+"元");
                    // Index 4 is the newline after the four-character label, so these spans cover
                    // the line break and the amount and stop before the final 元. For a total of
                    // 15.0 the string "获得奖励\n15.0元" has length 10: 4 to 9 is colored and enlarged,
                    // and 9 to 10 gets t333333.
                    priceString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tf71212)),4,priceString.length()-1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    priceString.setSpan(new RelativeSizeSpan(1.5f),4,priceString.length()-1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    priceString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.t333333)),priceString.length()-1,priceString.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    priceTv.setText(priceString);
                    // Same layout for the count: 3 records give "成功邀请\n3人", length 7, so 4 to 6 is
                    // colored and enlarged and 人 at 6 to 7 gets the second color.
                    SpannableString numString = new SpannableString("成功邀请\n"+inviteRecordDtoList.size()+"人");
                    numString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tf71212)),4,numString.length()-1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    numString.setSpan(new RelativeSizeSpan(1.5f),4,numString.length()-1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    numString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.t333333)),numString.length()-1,numString.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    numTv.setText(numString);
                    // The adapter is created only here, over the same list received in the
                    // response, and is kept in the adapter field.
                    recordLv.setAdapter(adapter = new BaseListAdapter<InviteRecordDto>(inviteRecordDtoList, InviteRecordActivity.this) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            if (convertView == null) {
                                // A recycled row skips inflation, and a new row is inflated
                                // without a parent view.
                                convertView = getLayoutInflater().inflate(R.layout.activity_invite_record_item, null);
                            }

                            TextView nameTv = ViewHolder.get(convertView, R.id.activity_invite_record_item_name_tv);
                            TextView numTv = ViewHolder.get(convertView, R.id.activity_invite_record_item_num_tv);
                            TextView timeTv = ViewHolder.get(convertView, R.id.activity_invite_record_item_time_tv);

                            InviteRecordDto inviteRecordDto = getItem(position);
                            nameTv.setText(inviteRecordDto.user_name);
                            numTv.setText("获得" + inviteRecordDto.red_amount + "元红包");
                            // create_time is turned into a date-only string by
                            // CommonUtil.getStringTime using the yyyy-MM-dd pattern.
                            timeTv.setText(CommonUtil.getStringTime(inviteRecordDto.create_time,"yyyy-MM-dd"));
                            return convertView;
                        }
                    });
                }else{
                    // Shown for both a null and an empty list, with the empty-invite image and a
                    // prompt to invite friends.
                    showNoDataView("您还未成功邀请任何好友，\n赶快邀请好友得红包买买买吧~",R.mipmap.empty_invite);
                }
            }

            @Override
            public void onErrorResponse(VolleyError response) {

            }
        });
    }

}
