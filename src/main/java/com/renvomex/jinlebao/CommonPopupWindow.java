/*
 * Shows a fixed 800 by 200 pixel popup holding one image just below an anchor view. getShowWindow
 * inflates the popup layout, sets the image view to the drawable with the given resource id, wraps
 * the layout in a new PopupWindow kept in a static field, and drops it down from the anchor.
 */
package com.renvomex.jinlebao;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

public class CommonPopupWindow {

    private static PopupWindow mPopupWindow;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void getShowWindow(Context context,View view,int id){
        int popupWidth = 800;
        int popupHeight = 200;
        LayoutInflater inflater = LayoutInflater.from(context);
        // 引入窗口配置文件

        View vPopupWindow = inflater.inflate(R.layout.popup_windoe_layout, null);
        ImageView imageView = vPopupWindow.findViewById(R.id.popup_iv);
        // Context.getDrawable needs API 21, which is why the method is marked for Lollipop.
        imageView.setImageDrawable(context.getDrawable(id));
        // 创建PopupWindow对象
        mPopupWindow = new PopupWindow(vPopupWindow, popupWidth,popupHeight);

        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00ffffff")));
        mPopupWindow.setFocusable(false);
        // With both flags off, the popup takes no focus and a tap outside it does not dismiss it.
        mPopupWindow.setOutsideTouchable(false);
        // 更新popupWindow的状态
        mPopupWindow.update();
        mPopupWindow.setClippingEnabled(true);

        // Positioned below the anchor and shifted 50 pixels to the right.
        mPopupWindow.showAsDropDown(view, 50, 0);
    }
}
