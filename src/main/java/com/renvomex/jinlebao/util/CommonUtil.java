package com.renvomex.jinlebao.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.model.dto.ConsigneeAddressDto;
import com.renvomex.jinlebao.model.dto.FenceDto;
import com.renvomex.jinlebao.model.dto.GoodDto;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the screens: prices and flash sales of goods, times (the server sends epoch
 * seconds), the fence of the current store, list heights, Snackbar colour, WeChat and GPS checks.
 */
public class CommonUtil {

    public static final String DEFAULT_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A random string of letters and digits, used as the image captcha token.
     */
    public static String generateString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * True while the goods' flash sale is on: is_sales is "1", a promotion price is set and the
     * server time (or, without one, the device time) lies between begin_time and end_time. A
     * missing begin or end time leaves that side open.
     */
    public static boolean judgeGoodIsSale(GoodDto goodDto) {
        if (goodDto == null || !"1".equals(goodDto.is_sales) || TextUtils.isEmpty(goodDto.promotion_price)) {
            return false;
        }
        long now = parseSeconds(goodDto.server_time, System.currentTimeMillis() / 1000);
        long begin = parseSeconds(goodDto.begin_time, Long.MIN_VALUE);
        long end = parseSeconds(goodDto.end_time, Long.MAX_VALUE);
        return now >= begin && now <= end;
    }

    /**
     * The price to show and charge: the promotion price during a flash sale, otherwise the sale
     * price, or goods_price when no sale price is sent.
     */
    public static String getSalePrice(GoodDto goodDto) {
        if (judgeGoodIsSale(goodDto)) {
            return goodDto.promotion_price;
        }
        if (!TextUtils.isEmpty(goodDto.sale_price)) {
            return goodDto.sale_price;
        }
        return goodDto.goods_price;
    }

    /**
     * "1" in favorite means the user has collected the goods.
     */
    public static boolean goodIsCollect(GoodDto goodDto) {
        return goodDto != null && "1".equals(goodDto.favorite);
    }

    /**
     * "1" in is_default marks the default address.
     */
    public static boolean judgeAddressIsDefault(ConsigneeAddressDto addressDto) {
        return addressDto != null && "1".equals(addressDto.is_default);
    }

    /**
     * Formats epoch seconds with the pattern; an empty pattern means DEFAULT_TIME_PATTERN. A value
     * that is not a number gives "".
     */
    public static String getStringTime(String seconds, String pattern) {
        if (TextUtils.isEmpty(seconds)) {
            return "";
        }
        long time;
        try {
            time = Long.parseLong(seconds.trim());
        } catch (NumberFormatException e) {
            return "";
        }
        return new SimpleDateFormat(TextUtils.isEmpty(pattern) ? DEFAULT_TIME_PATTERN : pattern,
                Locale.CHINA).format(new Date(time * 1000));
    }

    /**
     * Parses the text with the pattern (empty means DEFAULT_TIME_PATTERN) and gives epoch seconds,
     * or null when the text does not match.
     */
    public static Long getStampTime(String time, String pattern) {
        try {
            Date date = new SimpleDateFormat(TextUtils.isEmpty(pattern) ? DEFAULT_TIME_PATTERN : pattern,
                    Locale.CHINA).parse(time);
            return date.getTime() / 1000;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The arrival time of an order placed at the server time: GOOD_ARRIVE_TIME minutes later, as
     * "HH:mm".
     */
    public static String getGoodArriveTime(String serverTime) {
        long seconds = parseSeconds(serverTime, System.currentTimeMillis() / 1000);
        long arrive = (seconds + JinLeBao.GOOD_ARRIVE_TIME * 60) * 1000;
        return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(arrive));
    }

    /**
     * The fence of the current store (JinLeBao's store id equals the fence's customId) among the
     * fences that HomeActivity keeps in JinLeBao, or null if there is none.
     */
    public static FenceDto getFenceAccordingStore() {
        String store = JinLeBao.getInstance().getStore();
        List<FenceDto> fenceDtoList = JinLeBao.getInstance().getFenceDtoList();
        if (TextUtils.isEmpty(store) || fenceDtoList == null) {
            return null;
        }
        for (FenceDto fenceDto : fenceDtoList) {
            if (store.equals(fenceDto.customId)) {
                return fenceDto;
            }
        }
        return null;
    }

    /**
     * Sets the list's height to the sum of its rows and dividers, so it shows every row inside
     * another scrolling view.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    public static void setSnackbarMessageTextColor(Snackbar snackbar, int color) {
        View view = snackbar.getView();
        TextView textView = view.findViewById(android.support.design.R.id.snackbar_text);
        if (textView != null) {
            textView.setTextColor(color);
        }
    }

    /**
     * True when WeChat (package com.tencent.mm) is installed.
     */
    public static boolean isWeixinAvilible(Context context) {
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
        if (packageInfos != null) {
            for (PackageInfo info : packageInfos) {
                if ("com.tencent.mm".equals(info.packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isGpsOPen(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Asks the user to turn on location; OK opens the system location settings. A tab screen's
     * dialog is shown through its parent (MainActivity), whose window can hold it.
     */
    public static void showOpenGpsDialog(final Activity activity) {
        new AlertDialog.Builder(activity.getParent() != null ? activity.getParent() : activity)
                .setTitle("提示")
                .setMessage("定位服务未开启，请在设置中打开定位服务")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private static long parseSeconds(String value, long defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
