/*
 * Lets the user choose between default delivery and a chosen one-hour slot, and returns the choice
 * to the calling screen through setResult. getData reads the incoming mode, the previously chosen
 * slot text and a server timestamp. initView uses them to mark the active option and, through
 * initTimeDialogData, to build timeList. onClick switches options, opens a DialogPlus picker over
 * timeList rendered by TimeAdapter, and on save packs the result. Whether assignDetailLy is
 * visible decides which mode is saved, and isChooseAssignTime decides whether an assigned save is
 * allowed.
 */
package com.renvomex.jinlebao.ui.car;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.util.CommonUtil;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Description : 配送方式界面
 */
public class SendTypeActivity extends BaseActivity implements View.OnClickListener {

    private Button saveBtn;
    private ImageView defaultSendIv;
    private ImageView assignSendIv;
    private TextView defaultSendTimeTv;
    private TextView assignSendTimeTv;
    private TextView chooseTimeTv;
    private LinearLayout defaultSendLy;
    private LinearLayout assignSendLy;
    private LinearLayout assignDetailLy;
    private EditText remarkEt;

    private List<String> timeList = new ArrayList<>();
    /**
     * Slot text from the caller, shown in both text views only when the screen opens in assigned
     * mode.
     */
    private String sendTime;
    /**
     * Server time as a string of epoch seconds; initTimeDialogData parses it with Long.parseLong,
     * so a missing or non-numeric extra throws NumberFormatException there.
     */
    private String serverTime;
    private int type;            // 1：默认方式 2：指定时间

    /**
     * Becomes true when the screen opens in assigned mode or the user picks a slot, and is never
     * reset, so switching to default and back keeps the earlier slot valid for saving.
     */
    private boolean isChooseAssignTime;

    public SendTypeActivity() {
        super(R.layout.activity_send_type);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        toolbar.setTitle("配送方式");
        // Falls back to default delivery when the caller sends no mode.
        type = getIntent().getIntExtra("extra_type", WriteOrderActivity.DEFAULT_SEND_TYPE);
        sendTime = getIntent().getStringExtra("sendTime");
        serverTime = getIntent().getStringExtra("extra_content");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        saveBtn = (Button) findViewById(R.id.saveBtn);
        defaultSendIv = (ImageView) findViewById(R.id.defaultSendIv);
        assignSendIv = (ImageView) findViewById(R.id.assignSendIv);
        defaultSendTimeTv = (TextView) findViewById(R.id.defaultSendTimeTv);
        assignSendTimeTv = (TextView) findViewById(R.id.assignSendTimeTv);
        chooseTimeTv = (TextView) findViewById(R.id.chooseTimeTv);
        defaultSendLy = (LinearLayout) findViewById(R.id.defaultSendLy);
        assignSendLy = (LinearLayout) findViewById(R.id.assignSendLy);
        assignDetailLy = (LinearLayout) findViewById(R.id.assignDetailLy);
        saveBtn.setOnClickListener(this);
        defaultSendLy.setOnClickListener(this);
        assignSendLy.setOnClickListener(this);
        chooseTimeTv.setOnClickListener(this);
        remarkEt = (EditText) findViewById(R.id.remarkEt);
        // The default option's label combines the arrival time formatted by CommonUtil from
        // serverTime with the fixed GOOD_ARRIVE_TIME minutes.
        defaultSendTimeTv.setText("预计" + CommonUtil.getGoodArriveTime(serverTime) + "送达（下单支付后，" + JinLeBao.GOOD_ARRIVE_TIME + "分钟送达）");
        switch (type) {
            case WriteOrderActivity.DEFAULT_SEND_TYPE:
                assignSendTimeTv.setText("");
                defaultSendIv.setVisibility(View.VISIBLE);
                assignSendIv.setVisibility(View.GONE);
                assignDetailLy.setVisibility(View.GONE);
                break;
            case WriteOrderActivity.ASSIGN_SEND_TYPE:
                isChooseAssignTime = true;
                assignSendTimeTv.setText(sendTime);
                defaultSendIv.setVisibility(View.GONE);
                assignSendIv.setVisibility(View.VISIBLE);
                assignDetailLy.setVisibility(View.VISIBLE);
                chooseTimeTv.setText(sendTime);
                break;
            // Any other mode leaves the indicator and detail views as the layout defines them, and
            // leaves isChooseAssignTime false.
            default:
                break;
        }
        // Runs after the fields set in getData are in place, because it parses serverTime.
        initTimeDialogData();
    }

    /**
     * Builds one label per hour slot, from the first usable hour up to LOGISTICS_REST_TIME, based
     * on the hour of the earliest arrival. For example, if the start hour were 9 and the rest hour
     * 21, an arrival at 14:30 gives 14:00-15:00 through 20:00-21:00. An arrival at 7:10 gives
     * 9:00-10:00 onward, and an arrival at 22:05 gives the same 9-to-21 range prefixed with 明天.
     */
    private void initTimeDialogData() {
        // Server seconds plus GOOD_ARRIVE_TIME minutes times 60, then times 1000 as a long so the
        // millisecond value cannot overflow int.
        long time = (Long.parseLong(serverTime) + JinLeBao.GOOD_ARRIVE_TIME * 60) * 1000L;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        int start;
        boolean isToday = true;
        if (calendar.get(Calendar.HOUR_OF_DAY) < JinLeBao.LOGISTICS_START_TIME) {
            start = JinLeBao.LOGISTICS_START_TIME;
        } else if (calendar.get(Calendar.HOUR_OF_DAY) < JinLeBao.LOGISTICS_REST_TIME) {
            // The slot containing the arrival hour is listed first.
            start = calendar.get(Calendar.HOUR_OF_DAY);
        } else {
            start = JinLeBao.LOGISTICS_START_TIME;
            isToday = false;
        }

        for (int i = start; i < JinLeBao.LOGISTICS_REST_TIME; i++) {
            String data;
            if (isToday) {
                data = i + ":00-" + (i + 1) + ":00";
            } else {
                data = "明天" + i + ":00-" + (i + 1) + ":00";
            }
            // Appends without clearing timeList; initView is its only caller here.
            timeList.add(data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.saveBtn:
                Intent intent = new Intent();
                // The visible detail panel is what marks assigned mode at save time; the two
                // option rows only toggle visibility, so the last row tapped decides.
                if (assignDetailLy.getVisibility() == View.VISIBLE) {
                    // 指定其中一个时间
                    if (isChooseAssignTime) {
                        // Returns the picker label, which is still the incoming sendTime if no new
                        // slot was picked.
                        intent.putExtra("extra_content", chooseTimeTv.getText());
                        intent.putExtra("extra_type", WriteOrderActivity.ASSIGN_SEND_TYPE);
                    } else {
                        // The break leaves the switch before setResult and finish, so the screen
                        // stays open until a slot is picked.
                        Snackbar.make(getView(), "请选择1个指定的时间", Snackbar.LENGTH_LONG).show();
                        break;
                    }
                } else {
                    // Default mode returns only the type, with no time text.
                    intent.putExtra("extra_type", WriteOrderActivity.DEFAULT_SEND_TYPE);
                }

                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.defaultSendLy:
                // Hiding the panel keeps the chosen text in chooseTimeTv and assignSendTimeTv, so
                // tapping the assigned row again restores it.
                assignDetailLy.setVisibility(View.GONE);
                defaultSendIv.setVisibility(View.VISIBLE);
                assignSendIv.setVisibility(View.GONE);
                break;
            case R.id.assignSendLy:
                assignDetailLy.setVisibility(View.VISIBLE);
                defaultSendIv.setVisibility(View.GONE);
                assignSendIv.setVisibility(View.VISIBLE);
                break;
            case R.id.chooseTimeTv:
                // A new dialog and adapter are built on every tap, both reading the same timeList.
                DialogPlus dialog = DialogPlus
                        .newDialog(this)
                        .setAdapter(new TimeAdapter(SendTypeActivity.this, R.layout.activity_send_type_item, timeList))
                        .setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                                // The picked label is copied to both the panel text and the option
                                // summary.
                                chooseTimeTv.setText(timeList.get(position));
                                assignSendTimeTv.setText(timeList.get(position));
                                isChooseAssignTime = true;
                                dialog.dismiss();
                            }
                        })
                        .setGravity(Gravity.CENTER)
                        .create();
                dialog.show();
                break;
        }
    }

    /**
     * Renders each slot label into contentTv of the given row layout.
     */
    class TimeAdapter extends ArrayAdapter<String> {
        private int mResourceId;

        public TimeAdapter(Context context, int textViewResourceId, List<String> times) {
            super(context, textViewResourceId, times);
            mResourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 获取当前项的值
            String time = getItem(position);
            // Uses the activity's inflater and inflates a new row on every call instead of reusing
            // convertView.
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(mResourceId, null);
            TextView text = view.findViewById(R.id.contentTv);
            text.setText(time);
            return view;
        }
    }

}
