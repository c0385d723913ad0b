/*
 * Shows a goods item's promotions in a dialog with three fixed rows, each a type label and a text.
 * The constructor inflates the layout, looks up all nine row views and wires the back image to
 * dismiss, and only then fills rows from the list, since filling needs those views. Each filled
 * row takes its label from the DTO's type, and the type also picks the rule that formats its text.
 */
package com.renvomex.jinlebao.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.dto.ActivityDto;

import java.util.List;

public class ActivityDialog extends Dialog {

    private Activity context;
    private List<ActivityDto> activityDtoList;
    private TextView firstIconTv, secondIconTv, thirdIconTv;
    private TextView firstContentTv, secondContentTv, thirdContentTv;
    private LinearLayout firstLy, secondLy, thirdLy;

    /**
     * activityDtoList must be non-null, as initActivityView reads its size during construction.
     */
    public ActivityDialog(List<ActivityDto> activityDtoList, Activity context, OnCustomListener onCustomListener) {
        super(context, R.style.ActionSheetDialogStyleWhiteBg);
        this.context = context;
        this.activityDtoList = activityDtoList;

        setContentView(R.layout.dialog_good_activity);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        firstIconTv = findViewById(R.id.dialog_good_activity_first_icon_tv);
        secondIconTv = findViewById(R.id.dialog_good_activity_second_icon_tv);
        thirdIconTv = findViewById(R.id.dialog_good_activity_third_icon_tv);
        firstContentTv = findViewById(R.id.dialog_good_activity_first_content_tv);
        secondContentTv = findViewById(R.id.dialog_good_activity_second_content_tv);
        thirdContentTv = findViewById(R.id.dialog_good_activity_third_content_tv);
        firstLy = findViewById(R.id.dialog_good_activity_first_ly);
        secondLy = findViewById(R.id.dialog_good_activity_second_ly);
        thirdLy = findViewById(R.id.dialog_good_activity_third_ly);

        findViewById(R.id.dialog_good_activity_back_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        initActivityView();
    }

    private void initActivityView() {
        // Sizes one to three fill that many rows in order and hide the rest; any other size,
        // including zero or more than three, fills no row and hides none.
        switch (activityDtoList.size()) {
            case 1:
                secondLy.setVisibility(View.GONE);
                thirdLy.setVisibility(View.GONE);
                initActivityTv(firstIconTv, firstContentTv, activityDtoList.get(0));
                break;
            case 2:
                thirdLy.setVisibility(View.GONE);
                initActivityTv(firstIconTv, firstContentTv, activityDtoList.get(0));
                initActivityTv(secondIconTv, secondContentTv, activityDtoList.get(1));
                break;
            case 3:
                initActivityTv(firstIconTv, firstContentTv, activityDtoList.get(0));
                initActivityTv(secondIconTv, secondContentTv, activityDtoList.get(1));
                initActivityTv(thirdIconTv, thirdContentTv, activityDtoList.get(2));
                break;
            default:
                break;
        }
    }

    private void initActivityTv(TextView iconTv, TextView textTv, ActivityDto activityDto) {
        iconTv.setText(activityDto.type);
        textTv.setText(getActivityContentStrAccordingType(activityDto));
    }

    /**
     * Types are compared by equals on the literal, so a null type takes the last branch; the first
     * and last branches read element 0, which throws IndexOutOfBoundsException on an empty content
     * list.
     */
    private String getActivityContentStrAccordingType(ActivityDto activityDto) {
        String contentStr = "";
        if ("限购".equals(activityDto.type)) {
            contentStr = activityDto.content.get(0);
        } else if ("满减".equals(activityDto.type)) {
            // Each entry gets a trailing space, and a line break follows indices 0, 3, 6 and so on
            // unless that entry is last: for five entries a to e this gives "a " then a break, "b
            // c d " then a break, then "e ".
            for (int i = 0; i < activityDto.content.size(); i++) {
                contentStr += activityDto.content.get(i) + " ";
                if (i % 3 == 0) {
                    if (i < activityDto.content.size() - 1) {
                        contentStr += "\n";
                    }
                }
            }
        } else if ("满赠".equals(activityDto.type)) {
            // Every entry ends with a space and, except the last, a line break, so each entry sits
            // on its own line.
            for(int i = 0; i < activityDto.content.size(); i++) {
                contentStr += activityDto.content.get(i) + " ";
                if (i < activityDto.content.size() - 1) {
                    contentStr += "\n";
                }
            }
        } else {
            contentStr = activityDto.content.get(0);
        }
        return contentStr;
    }

    public interface OnCustomListener {
        void onCustomerListener(int type);
    }
}
