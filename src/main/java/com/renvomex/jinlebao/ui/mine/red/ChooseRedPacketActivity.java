/*
 * Shows the red packets handed in by the caller and lets the user pick at most one, then returns
 * that choice as the activity result. getData reads the packet list and a server time string from
 * the intent, and wires the title bar's right text to return the current choice. initView reads
 * that list, so getData must run first; it then either shows the empty placeholder or binds the
 * list. Selection lives in two places that are kept in step: each packet's isSelected flag and the
 * chooseDto field, with the adapter redrawn after every change.
 */
package com.renvomex.jinlebao.ui.mine.red;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.dto.RedPacketDto;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.adapter.BaseListAdapter;
import com.renvomex.jinlebao.util.CommonUtil;

import java.util.List;

/**
 * 选择要使用的红包
 */
public class ChooseRedPacketActivity extends BaseActivity{

    private BaseListAdapter<RedPacketDto> adapter;
    private ListView redLv;
    private List<RedPacketDto> redPacketDtoList;

    private String serverTime;
    /**
     * Null means nothing is chosen; it is set both by row clicks and while rows are bound, and is
     * the only packet sent back.
     */
    private RedPacketDto chooseDto;//当前选择的红包

    public ChooseRedPacketActivity() {
        super(R.layout.activity_choose_red_packet);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        ((TextView)findViewById(R.id.titleTv)).setText("选择红包");
        TextView rightTv = (TextView) findViewById(R.id.rightTv);
        rightTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The result is RESULT_OK even with no choice, in which case the intent carries no
               // "extra_content" and the caller has to treat that as "no red packet".
               Intent intent = new Intent();
                if (chooseDto != null){
                    intent.putExtra("extra_content",chooseDto);
                }
                setResult(RESULT_OK,intent);
                finish();
            }
        });
        // A missing or empty extra leaves the list null or empty, which initView turns into the
        // empty placeholder.
        redPacketDtoList = (List<RedPacketDto>) getIntent().getSerializableExtra("extra_content");
        // Must hold a numeric string, since every row parses it with Double.parseDouble to measure
        // time left until expiry.
        serverTime = getIntent().getStringExtra("extra_id");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        initNoDataView();
        // Rows are only built for a non-empty list; anything else falls through to the
        // placeholder.
        if (redPacketDtoList != null && redPacketDtoList.size() > 0){
            noDataView.setVisibility(View.GONE);
            redLv = (ListView) findViewById(R.id.redLv);
            redLv.setAdapter(adapter = new BaseListAdapter<RedPacketDto>(redPacketDtoList,this) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Recycled rows keep their old state, so every visibility, background and text
                    // below is set on each call, not just for new views.
                    if (convertView == null){
                        convertView = getLayoutInflater().inflate(R.layout.activity_my_red_item,null);
                    }
                    TextView moneyTv = convertView.findViewById(R.id.moneyTv);
                    TextView cashMoneyTv = convertView.findViewById(R.id.cashMoneyTv);
                    TextView nameTv = convertView.findViewById(R.id.nameTv);
                    TextView describeTv = convertView.findViewById(R.id.describeTv);
                    TextView hintTv = convertView.findViewById(R.id.hintTv);
                    ImageView usedIv = convertView.findViewById(R.id.usedIv);
                    ImageView selectIv = convertView.findViewById(R.id.selectIv);
                    ImageButton button = convertView.findViewById(R.id.activateBtn);
                    RelativeLayout leftLy = convertView.findViewById(R.id.leftLy);
                    LinearLayout cashLeftLy = convertView.findViewById(R.id.cashLeftLy);

                    final RedPacketDto redPacketDto = getItem(position);

                    // Time left is the expiry minus the server time in the same units; with
                    // invalid_time "1000000" and serverTime "950000" it is 50000, under the 86400
                    // threshold, so the row warns of expiry within 24 hours.
                    double time = Double.parseDouble(redPacketDto.invalid_time) - Double.parseDouble(serverTime);

                    JinLeBao.RED_PACKET_TYPE type;
                    // A used value of "1" marks a packet as usable here; any other value,
                    // including null, gives the non-usable look and blocks selection.
                    if ("1".equals(redPacketDto.used)){
                        type = JinLeBao.RED_PACKET_TYPE.CHOOSE_CAN_USE_CELL_TYPE;
                    }else{
                        type = JinLeBao.RED_PACKET_TYPE.CHOOSE_CAN_NOT_USE_CELL_TYPE;
                    }

                    switch (type){
                        case CHOOSE_CAN_USE_CELL_TYPE:
                            selectIv.setVisibility(View.VISIBLE);
                            moneyTv.setVisibility(View.VISIBLE);
                            cashLeftLy.setVisibility(View.GONE);
                            leftLy.setBackgroundDrawable(getResources().getDrawable(R.mipmap.hb_quan));
                            usedIv.setVisibility(View.GONE);
                            // The bound is inclusive, and a negative difference (already past
                            // expiry) also gets the 24-hour warning.
                            if (time <= 86400){
                                hintTv.setText("注:该红包将在24小时内过期咯~");
                                hintTv.setTextColor(getResources().getColor(R.color.teb2d5a));
                            }else{
                                hintTv.setText("注:该红包可以使用哦~");
                                hintTv.setTextColor(getResources().getColor(R.color.t999999));
                            }
                            break;
                        case CHOOSE_CAN_NOT_USE_CELL_TYPE:
                            selectIv.setVisibility(View.GONE);
                            moneyTv.setVisibility(View.VISIBLE);
                            cashLeftLy.setVisibility(View.GONE);
                            leftLy.setBackgroundDrawable(getResources().getDrawable(R.mipmap.hb_use));
                            usedIv.setVisibility(View.GONE);
                            hintTv.setText("注:该红包不可以使用哦~");
                            hintTv.setTextColor(getResources().getColor(R.color.t999999));
                            break;
                        default:
                            break;

                    }

                    // The amount is followed by the yuan sign and only that last character is
                    // drawn at half size, so "20" shows as "20￥" with a small ￥.
                    SpannableString msp = new SpannableString(redPacketDto.amount +"￥");
                    msp.setSpan(new RelativeSizeSpan(0.5f), msp.length() - 1, msp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    moneyTv.setText(msp);
                    cashMoneyTv.setText(msp);
                    // Binding a row whose flag is already set makes it the current choice, so a
                    // packet preselected by the caller is returned even if the user never taps it,
                    // provided its row has been drawn.
                    selectIv.setSelected(redPacketDto.isSelected);
                    if (redPacketDto.isSelected){
                        chooseDto = redPacketDto;
                    }

                    //使用状态
                    if ("1".equals(redPacketDto.is_used)){
                        usedIv.setImageDrawable(getResources().getDrawable(R.mipmap.use));
                    }else{
                        usedIv.setImageDrawable(getResources().getDrawable(R.mipmap.overdue));
                    }

                    //红包名称
                    nameTv.setText(redPacketDto.red_name);

                    //描述
                    if (type == JinLeBao.RED_PACKET_TYPE.CASH_CELL_TYPE || type == JinLeBao.RED_PACKET_TYPE.HISTORY_CASH_CELL_TYPE){
                        describeTv.setText("•" + CommonUtil.getStringTime(redPacketDto.create_time,"yyyy.MM.dd") + "-" + CommonUtil.getStringTime(redPacketDto.invalid_time,"yyyy.MM.dd"));
                    }else{
                        // Non-cash packets read "•满{use_limit}减{amount}" on one line and the
                        // creation-to-expiry date range, formatted yyyy.MM.dd, on the next.
                        describeTv.setText("•满" + redPacketDto.use_limit + "减" +redPacketDto.amount + "\n•" + CommonUtil.getStringTime(redPacketDto.create_time,"yyyy.MM.dd") + "-" + CommonUtil.getStringTime(redPacketDto.invalid_time,"yyyy.MM.dd"));
                    }

                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Taps on packets that are not usable do nothing, so they can never
                            // become the choice.
                            if ("1".equals(redPacketDto.used)){
                               // Tapping the chosen packet again clears every flag and the choice,
                               // so selection toggles off.
                               if (redPacketDto.isSelected){
                                   for (RedPacketDto dto:redPacketDtoList){
                                       dto.isSelected = false;
                                   }
                                   chooseDto = null;

                               }else{
                                   // All flags are cleared before the tapped one is set, which
                                   // keeps at most one packet selected across the whole list.
                                   for (RedPacketDto dto:redPacketDtoList){
                                       dto.isSelected = false;
                                   }
                                   redPacketDto.isSelected = true;
                                   chooseDto = redPacketDto;
                               }

                                // Redraws all rows so every select icon reflects the new flags,
                                // including the row that was just cleared.
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                    return convertView;
                }
            });
        }else{
            showNoDataView("还没有红包哦~",R.mipmap.empty_red);
        }
    }
}
