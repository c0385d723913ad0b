/*
 * Application subclass that sets up process-wide services at startup and holds app-wide state:
 * screen size, an image loader with a disk and memory cache, the default SharedPreferences, and
 * the sharing and analytics SDKs. onCreate fills the static fields the other methods read, so
 * those methods depend on it having run; getInstance returns the running instance. The logged-in
 * user lives both in a static field and in preferences: setUser writes both, and getCurrentUser
 * prefers the field and otherwise reads preferences. Search history, the first-launch flag, the
 * token, the store and the loading image path are also kept in preferences, while the fence list
 * stays in memory only.
 */
package com.renvomex.jinlebao;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.sharesdk.framework.ShareSDK;

import com.android.volley.cache.DiskLruBasedCache;
import com.android.volley.cache.plus.ImageLoader;
import com.android.volley.cache.plus.SimpleImageLoader;
import com.renvomex.jinlebao.model.dto.FenceDto;
import com.renvomex.jinlebao.model.dto.UserDto;
import com.renvomex.jinlebao.util.DensityUtil;
import com.renvomex.jinlebao.util.HanziToPinyin;
import com.squareup.leakcanary.RefWatcher;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class JinLeBao extends Application {
    public static final String HOST = "http://api2.shop.example/v2/";
    public static final String IMAGE_HOST = "http://img2.shop.example/";
    public static final String API_RES_HOST = "http://api.shop.example:8088/";
    public static final String WEB_HOST = "http://www2.shop.example/";
    public static final String EXTRA_CONTENT = "extra_content";
    public static final String EXTRA_TYPE = "extra_type";
    public static final String EXTRA_ID = "extra_id";
    public static float DISPLAY_DEN;
    /**
     * Screen height and width in pixels, set in onCreate.
     */
    public static int DISPLAY_HEL;
    public static int DISPLAY_WID;
    public static int GOOD_ARRIVE_TIME = 30;
    public static int LOGISTICS_REST_TIME = 20;
    public static int LOGISTICS_START_TIME = 9;
    private static JinLeBao instance;
    private static SimpleImageLoader imageLoader;
    private static SharedPreferences sp;
    private List<FenceDto> fenceDtoList;

    public static boolean isWxPay = false;
    // 微信支付商户号
    public static final String WX_MCH_ID = "YOUR_WX_MCH_ID";
    // 微信支付APPID
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

    /**
     * Order filters; getType returns the lowercase string each constant carries.
     */
    public enum OrderType{
        /**
         * 全部
         */
        All("all"),

        /**
         * 待付款
         */
        Pay("pay"),

        /**
         * 待评价
         */
        Comment("comment"),

        /**
         * 待发货
         */
        Ship("ship"),

        /**
         * 待收货
         */
        Sign("sign");
        private final String type;

        OrderType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    public enum RED_PACKET_TYPE {
        RED_CELL_TYPE,
        CASH_CELL_TYPE,
        HISTORY_RED_CELL_TYPE,
        HISTORY_CASH_CELL_TYPE,
        CHOOSE_CAN_USE_CELL_TYPE,
        CHOOSE_CAN_NOT_USE_CELL_TYPE
    }

    public static String APP_TAG = "JINLEBAO";

    public MainActivity mainActivity;

    public static JinLeBao getInstance() {
        return instance;
    }

    /**
     * Starts as RefWatcher.DISABLED and is not reassigned in this class, so watch always hands
     * objects to that watcher.
     */
    private RefWatcher refWatcher = RefWatcher.DISABLED;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        DISPLAY_HEL = getResources().getDisplayMetrics().heightPixels;
        DISPLAY_WID = getResources().getDisplayMetrics().widthPixels;
        // Half the longer screen side caps the size of loaded images; a 1080 by 1920 screen gives
        // 1920 / 2 = 960.
        int max = (DISPLAY_HEL > DISPLAY_WID ? DISPLAY_HEL : DISPLAY_WID) / 2;

        DiskLruBasedCache.ImageCacheParams cacheParams = new DiskLruBasedCache.ImageCacheParams(instance, "thumbs");
        cacheParams.setMemCacheSizePercent(0.25f);
        imageLoader = new SimpleImageLoader(instance, cacheParams);
        imageLoader.setMaxImageSize(max);
        // The default preferences read and written by every persistence method below.
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        DensityUtil.init(this);

        ShareSDK.initSDK(instance, "YOUR_SHARESDK_APP_KEY");
        // 设置场景模式
        MobclickAgent.setScenarioType(instance, MobclickAgent.EScenarioType.E_UM_NORMAL);
    }

    public ImageLoader.ImageContainer displayImage(String url, ImageView imageView, int resId) {

        // The shared loader's default drawable is set from resId just before each request.
        imageLoader.setDefaultDrawable(resId);
        return imageLoader.get(url, imageView);
    }

    public String getPinYin(String str) {
        // PINYIN tokens add their target text and all other tokens add their source text, and the
        // result is lowercased; a null or empty token list gives an empty string.
        ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(str);
        StringBuilder stringBuilder = new StringBuilder();
        if (tokens != null && tokens.size() > 0) {
            for (HanziToPinyin.Token token : tokens) {
                if (HanziToPinyin.Token.PINYIN == token.type) {
                    stringBuilder.append(token.target);
                } else {
                    stringBuilder.append(token.source);
                }
            }
        }
        return stringBuilder.toString().toLowerCase(Locale.CHINESE);
    }

    public static UserDto userDto;

    /**
     * Caches the user in the static field and mirrors each field into preferences. Null or empty
     * strings are stored as "" so values from an earlier user are overwritten rather than left
     * behind. A null user throws at the first field read.
     */
    public void setUser(UserDto user) {
        userDto = user;
        String token = user.token;
        if(!TextUtils.isEmpty(token)) {
            sp.edit().putString("token", token).apply();
        } else {
            sp.edit().putString("token", "").apply();
        }
        String phone = user.phone;
        if(!TextUtils.isEmpty(phone)) {
            sp.edit().putString("phone", phone).apply();
        } else {
            sp.edit().putString("phone", "").apply();
        }
        String name = user.name;
        if(!TextUtils.isEmpty(name)) {
            sp.edit().putString("name", name).apply();
        } else {
            sp.edit().putString("name", "").apply();
        }
        String birthday = user.birthday;
        if(!TextUtils.isEmpty(birthday)) {
            sp.edit().putString("birthday", birthday).apply();
        } else {
            sp.edit().putString("birthday", "").apply();
        }
        String over = user.over;
        if(!TextUtils.isEmpty(over)) {
            sp.edit().putString("over", over).apply();
        } else {
            sp.edit().putString("over", "").apply();
        }
        Integer gender = user.gender;
        // A null gender is stored as -1; getCurrentUser's default of 2 applies only while the key
        // has never been written.
        if(gender == null) {
            sp.edit().putInt("gender", -1).apply();
        } else {
            sp.edit().putInt("gender", gender).apply();
        }
        String recharge = user.recharge_money;
        if(recharge == null) {
            sp.edit().putString("recharge", "").apply();
        } else {
            sp.edit().putString("recharge", user.recharge_money).apply();
        }
        String cost = user.cost_money;
        if(cost == null) {
            sp.edit().putString("cost", "").apply();
        } else {
            sp.edit().putString("cost", user.cost_money).apply();
        }
        String pay_pwd = user.pay_pwd;
        if(pay_pwd == null) {
            sp.edit().putString("pay_pwd", "").apply();
        } else {
            sp.edit().putString("pay_pwd", user.pay_pwd).apply();
        }

    }

    /**
     * Returns the cached user when set. Otherwise it builds a new UserDto from preferences, using
     * "" for missing strings and 2 for a missing gender. The rebuilt user is not stored in
     * userDto, so each such call builds a new object.
     */
    public UserDto getCurrentUser() {
        UserDto user;
        if (userDto != null) {
            user = userDto;
        } else {
            String token = sp.getString("token", "");
            String name = sp.getString("name", "");
            String phone = sp.getString("phone", "");
            String birthday = sp.getString("birthday", "");
            String over = sp.getString("over", "");
            String recharge = sp.getString("recharge", "");
            String cost = sp.getString("cost", "");
            String pay_pwd = sp.getString("pay_pwd", "");
            int gender = sp.getInt("gender", 2);

            user = new UserDto();
            user.token = token;
            user.name = name;
            user.birthday = birthday;
            user.phone = phone;
            user.cost_money = cost;
            user.recharge_money = recharge;
            user.gender = gender;
            user.over = over;
            user.pay_pwd = pay_pwd;
        }
        return user;
    }

    /**
     * Maps "1" to male and "2" to female; anything else, null included, maps to undisclosed.
     */
    public String getGender(String genderCode) {
        if("1".equals(genderCode)) {
            return "男";
        } else if("2".equals(genderCode)) {
            return "女";
        } else {
            return "保密";
        }
    }

    // 保存搜索历史
    public void saveHistorySearchList(String search) {
        String historyString = sp.getString("history", "");

        // Entries are joined with the literal separator "historySplit!". An empty history splits
        // into one empty string, so the first save stores the search followed by a trailing
        // separator.
        String[] split = historyString.split("historySplit!");

        List<String> stringList = new ArrayList<String>();
        for(int i= 0;i < split.length; i++) {
            stringList.add(split[i]);
        }

        // A list of 11 loses its last entry before the new search is prepended, so the history
        // grows to 11 entries and then stays there. Repeated searches are not removed, so a search
        // made again appears twice.
        if(stringList.size() > 10) {
            stringList.remove(stringList.size() - 1);
        }

        stringList.add(0, search);

        // The separator goes before every item except the first, e.g. ["r", "q"] becomes
        // "rhistorySplit!q".
        String saveString = "";
        for(String item : stringList) {
            if(TextUtils.isEmpty(saveString)) {
                saveString += item;
            } else {
                saveString += "historySplit!" + item;
            }
        }

        sp.edit().putString("history", saveString).apply();
    }

    public void clearSearchList() {
        sp.edit().putString("history", "").apply();
    }

    /**
     * Empty history gives an empty list. split drops trailing empty strings, so the trailing
     * separator from the first save adds no blank entry.
     */
    public List<String> getHistorySearchList() {
        String history = sp.getString("history", "");

        List<String> stringList = new ArrayList<String>();

        if(!TextUtils.isEmpty(history)) {
            String[] split = history.split("historySplit!");
            for (int i = 0; i < split.length; i++) {
                stringList.add(split[i]);
            }
        }
        return stringList;
    }

    public void saveFirstLoad(boolean isFirst) {
        sp.edit().putBoolean("isFirstLoad", isFirst).apply();
    }

    public boolean isFirstLoad() {
        // Reads as true until saveFirstLoad stores a value.
        return sp.getBoolean("isFirstLoad", true);
    }

    /**
     * Writes the same "token" key as setUser but leaves userDto unchanged, so once a user is
     * cached, getCurrentUser keeps returning that user's token.
     */
    public void setToken(String token) {
        sp.edit().putString("token", token).apply();
    }

    public String getToken() {
        return sp.getString("token", "");
    }

    public void setLoadingImgPath(String path) {
        sp.edit().putString("loading_img_path", path).apply();
    }

    public String getLoadingImgPath() {
        return sp.getString("loading_img_path", "");
    }

    /**
     * "store" and "store_address" are separate keys, and each reads as "" until it is set.
     */
    public void setStore(String store) {
        sp.edit().putString("store", store).apply();
    }

    public String getStoreAddress() {
        return sp.getString("store_address", "");
    }

    public void setStoreAddress(String store) {
        sp.edit().putString("store_address", store).apply();
    }

    public String getStore() {
        return sp.getString("store", "");
    }

    public SharedPreferences getPrefManager() {
        return sp;
    }

    public void watch(Object activity) {
        refWatcher.watch(activity);
    }

    /**
     * Held only in memory, so it is null in a new process until setFenceDtoList is called.
     */
    public List<FenceDto> getFenceDtoList() {
        return fenceDtoList;
    }

    public void setFenceDtoList(List<FenceDto> fenceDtoList) {
        this.fenceDtoList = fenceDtoList;
    }
}
