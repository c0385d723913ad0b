/*
 * Sends the app's HTTP requests through one shared Volley queue and turns each reply into a Bean
 * handed to a ResponseListener. Wrapper methods build a parameter map for one endpoint and call
 * startRequest on the singleton. startRequest can show a shared loading dialog, clears the queue's
 * cache and picks GET or POST; executeRequest then builds a GsonRequest tagged with the calling
 * activity and queues it. When a request completes, its callback clears the current-request field,
 * dismisses the dialog, shows failures in a Snackbar or Toast and routes the result: status 200 to
 * onResponse, any other status to onErrorResponse(null), and transport errors to
 * onErrorResponse(error). The queue is created only by getInstance, so that must run before
 * getRequestQueue.
 */
package com.renvomex.jinlebao.net;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.GsonRequest;
import com.android.volley.toolbox.Volley;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.UserDto;
import com.renvomex.jinlebao.ui.car.ShopCarActivity;
import com.renvomex.jinlebao.ui.classify.ClassifyActivity;
import com.renvomex.jinlebao.ui.home.HomeActivity;
import com.renvomex.jinlebao.ui.mine.MineActivity;
import com.renvomex.jinlebao.ui.view.LoadingDialog;
import com.renvomex.jinlebao.util.CommonUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求类
 */
public class HttpClient {
    /**
     * Shared instance created on the first getInstance call; every wrapper method goes through it
     * rather than through this.
     */
    private static HttpClient httpClient;
    /**
     * Static queue created together with the singleton in getInstance; getRequestQueue throws
     * while it is still null.
     */
    private static RequestQueue requestQueue;// 请求队列
    /**
     * Each executeRequest overwrites this and either callback sets it back to null. With
     * overlapping requests it holds only the most recent one, and whichever request finishes first
     * clears it.
     */
    private Request<?> request;// 当前进行 的请求
    /**
     * One dialog shared by all requests. startRequest reuses it while it is showing. Either
     * callback dismisses it whenever it exists, even for a request that was started with
     * isShowLoading false.
     */
    private LoadingDialog loadingDialog;

    /**
     * The first call builds both the instance and the Volley queue on the JinLeBao instance; later
     * calls return the same object. Because the queue is set only here, getRequestQueue throws
     * IllegalStateException until this has run once.
     */
    public static HttpClient getInstance() {
        if (httpClient == null) {
            httpClient = new HttpClient();
            requestQueue = Volley.newRequestQueue(JinLeBao.getInstance());
        }
        return httpClient;
    }

    /**
     * Replaces the tracked request; the next executeRequest or completion callback overwrites it
     * again.
     */
    public void setRequest(Request<?> request) {
        this.request = request;
    }

    /**
     * 网络请求
     *
     * @param context        上下文对象
     * @param url            访问的Url
     * @param loadingMsg     加载的时候显示的信息
     * @param isShowLoading  是否显示加载框
     * @param isPost         是否为post请求
     * @param params         请求参数
     * @param responseListener 请求的监听
     */
    public void startRequest(Activity context, final String url,
            String loadingMsg, boolean isShowLoading, boolean isPost, final Map<String, String> params,
            final ResponseListener responseListener) {

        // If a dialog is already on screen, it is reused and only retitled, so two overlapping
        // loading requests share one dialog; otherwise a new dialog is bound to the given
        // activity.
        if (isShowLoading) {
            // 没有正在显示的加载框时新建一个
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                loadingDialog = new LoadingDialog(context);
            }
            // TextUtils.isEmpty treats null and "" alike, so both get the default title. Every
            // wrapper in this class passes "", so all of them show the default.
            if (TextUtils.isEmpty(loadingMsg)) {
                loadingDialog.setTitle("加载中");
            } else {
                loadingDialog.setTitle(loadingMsg);
            }
            loadingDialog.show();
        }

        // 清空请求缓存
        getRequestQueue().getCache().clear();

        // The cache was cleared just above, so entries stored by earlier requests are dropped
        // before this one is queued. The flag only selects the Volley method constant; the same
        // params map goes to executeRequest either way.
        if (isPost) {
            executeRequest(context, Request.Method.POST, url, params, responseListener);
        } else {
            executeRequest(context, Request.Method.GET, url, params, responseListener);
        }

    }

    /**
     * 请求数据
     *
     * @param context        上下文
     * @param method         请求方式
     * @param url            请求的Url
     * @param params         请求的参数
     * @param responseListener 请求完成后的回调接口
     */
    public void executeRequest(final Activity context, int method, final String url,
            final Map<String, String> params, final ResponseListener responseListener) {

        // 开始数据请求
        request = new GsonRequest<Bean>(method, url,
                Bean.class, null, params, new Response.Listener<Bean>() {
            // Runs for every reply that Volley delivered as a parsed Bean. The Bean's own status
            // field, not the HTTP exchange, then decides whether the listener sees success or
            // failure.
            @Override
            public void onResponse(Bean response) {
                Log.d(JinLeBao.APP_TAG,url);
                // Null params is allowed here, since several wrappers pass null; in that case no
                // key line is logged.
                if (params!=null){
                    // 只记录参数名，避免密码等写入日志
                    Log.d(JinLeBao.APP_TAG,params.keySet().toString());
                }
                Log.d(JinLeBao.APP_TAG,response.toString());
                // Cleared before the listener runs. A listener that starts a follow-up request
                // sets the field again, and that new value is not wiped afterwards.
                request = null;
                // Dismisses whatever dialog is stored, which may have been shown for another
                // request that is still loading.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // Example: a Bean with status 200 goes straight to onResponse. Status 400 shows
                // getError() in a Snackbar, replaces the user with an empty UserDto and calls
                // onErrorResponse(null). Status 500 does the same without the user reset.
                if (response.getStatus() != 200) {
                    // The Snackbar needs the activity's content view. With a null context or no
                    // such view, the message is skipped, but the listener below is still called.
                    if (context != null
                            && context.findViewById(android.R.id.content) != null) {
                        // For these four activity types, the Snackbar is attached to the content
                        // view of the application's mainActivity instead of the caller's, with
                        // white message text set through CommonUtil. All other activities get a
                        // default Snackbar on their own content view.
                        if (context instanceof HomeActivity
                                || context instanceof ShopCarActivity
                                || context instanceof MineActivity
                                || context instanceof ClassifyActivity) {
                            Snackbar snackbar = Snackbar.make(
                                    JinLeBao.getInstance().mainActivity
                                            .findViewById(android.R.id.content),
                                    response.getError(), Snackbar.LENGTH_LONG);
                            CommonUtil.setSnackbarMessageTextColor(snackbar,
                                    context.getResources().getColor(R.color.white));
                            snackbar.show();
                        } else {
                            Snackbar.make(context.findViewById(android.R.id.content),
                                    response.getError(), Snackbar.LENGTH_LONG).show();
                        }

                    }
                    // Only status 400 swaps the stored user for a freshly built UserDto,
                    // discarding the previous user's data; the server message has already been
                    // shown above.
                    if (response.getStatus() == 400) {
                        JinLeBao.getInstance().setUser(new UserDto());
                    }
                    // A null error tells the listener that the server answered but reported a
                    // failure. The transport path below passes a real VolleyError instead, so
                    // listeners can tell the two apart.
                    responseListener.onErrorResponse(null);
                } else {
                    // Only status 200 reaches here; the Bean is passed through untouched.
                    responseListener.onResponse(response);
                }

            }
        }, new Response.ErrorListener() {
            // Runs when Volley reports a failure such as no connection, a timeout or an error HTTP
            // status; no Bean is available on this path.
            @Override
            public void onErrorResponse(final VolleyError error) {
                // getMessage() can be null, in which case string concatenation just appends "null"
                // to the URL.
                Log.d(JinLeBao.APP_TAG, url+error.getMessage());
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // As on the success path, the field is cleared before the listener runs, so a
                // retry started from the listener keeps its own reference.
                request = null;
                // Unlike the status path, the listener is called before any message is shown, and
                // it receives the actual VolleyError.
                responseListener.onErrorResponse(error);

                // Same guard as the status path: without a context or content view, no Snackbar or
                // Toast is shown, but the listener has already been told.
                if (context != null
                        && context.findViewById(android.R.id.content) != null) {
                    // Tab-type activities get the retry Snackbar on mainActivity's content view
                    // plus a Toast with the URL and error message. Other activities get a Toast
                    // with only the message and the Snackbar on their own view.
                    if (context instanceof HomeActivity
                            || context instanceof ShopCarActivity
                            || context instanceof MineActivity
                            || context instanceof ClassifyActivity) {
                        Snackbar snackbar = Snackbar.make(
                                JinLeBao.getInstance().mainActivity
                                        .findViewById(android.R.id.content),
                                "网络错误,请重试", Snackbar.LENGTH_LONG);
                        CommonUtil.setSnackbarMessageTextColor(snackbar,
                                context.getResources().getColor(R.color.white));
                        snackbar.show();
                        // Built on the application instance rather than the activity, so the Toast
                        // does not depend on the caller still being on screen.
                        Toast.makeText(
                                JinLeBao.getInstance(), "url:" + url + "---error:" + error.getMessage(),
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Toast.makeText(JinLeBao.getInstance(), error.getMessage(), Toast.LENGTH_LONG).show();
                        Snackbar.make(context.findViewById(android.R.id.content),
                                "网络错误,请重试", Snackbar.LENGTH_LONG).show();
                    }

                }
            }
        }) {
            // A null map falls back to the superclass result, which covers the wrappers that pass
            // null. An empty map, as redCheck sends, is returned as is.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params != null ? params : super.getParams();
            }
        };
        // 用上下文对象作为请求的标记
        if (context != null) {
            // Tagging with the activity lets RequestQueue.cancelAll(context) drop that activity's
            // pending requests. A null context leaves the request untagged and out of reach of
            // such a cancel.
            request.setTag(context);
        }
        // Volley delivers both callbacks on the main thread, which the dialog, Snackbar and Toast
        // calls above rely on.
        getRequestQueue().add(request);
    }

    /*
     * 获取请求队列
     */
    public RequestQueue getRequestQueue() {
        // Returns the static queue. Because only getInstance assigns it, an HttpClient built with
        // new before any getInstance call reaches the exception.
        if (requestQueue != null) {
            return requestQueue;
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }

    }

    /**
     * For each completed request, exactly one of these two methods is called, always after the
     * dialog has been dismissed.
     */
    public interface ResponseListener {
        /**
         * Receives only Beans whose status is 200.
         */
        public void onResponse(Bean response);

        /**
         * error is null when the server replied with a non-200 status and non-null for transport
         * failures, so implementations have to handle both.
         */
        public void onErrorResponse(VolleyError error);
    }

    /**
     * 获取验证码
     */
    public void getAuthCodeRequest(String type,String phone,String randomKey,String imgCaptcha,
            Activity context, boolean isShowLoading,
                                   ResponseListener listener) {
        // Sent as GET. randomKey goes out under imgToken, and imgCaptcha under its own name,
        // together with phone and type.
        Map<String, String> param = new HashMap<>();
        param.put("type", type);
        param.put("phone", phone);
        param.put("imgToken", randomKey);
        param.put("imgCaptcha", imgCaptcha);
        // Like every wrapper below, this calls startRequest on the singleton rather than on this,
        // so the object it is called on plays no part.
        HttpClient
                .getInstance()
                .startRequest(context,
                        "http://api.shop-app.example/v2/assist/captchav", "",
                        isShowLoading, false, param, listener);
    }

    /**
     * 注册
     */
    public void registerRequest(String phone, String captcha, String pwd, String ip,
            Activity context, boolean isShowLoading,
                                ResponseListener listener) {
        // Posted with a fixed device value of "1"; ip is passed through exactly as the caller
        // supplies it.
        Map<String, String> param = new HashMap<>();
        param.put("phone", phone);
        param.put("captcha", captcha);
        param.put("pwd", pwd);
        param.put("device", "1");
        param.put("ip", ip);
        HttpClient
                .getInstance()
                .startRequest(context,
                        "http://api.shop-app.example/v2/account/register", "",
                        isShowLoading, true, param, listener);
    }

    /**
     * 登录
     */
    public void loginRequest(String phone, String pwd, Activity context, boolean isShowLoading,
                             ResponseListener listener) {
        // Posts only phone and pwd. Nothing from the reply is stored here; saving the user is left
        // to the listener.
        Map<String, String> param = new HashMap<String, String>();
        param.put("phone", phone);
        param.put("pwd", pwd);
        HttpClient.getInstance()
                .startRequest(context,
                        "http://api.shop-app.example/v2/account/login", "", isShowLoading,
                        true, param, listener);
    }

    /**
     * 忘记密码
     */
    public void forgetPwdRequest(String phone, String captcha, String pwd, Activity context,
            boolean isShowLoading,
                                 ResponseListener listener) {
        // Same three fields as registration, but without device or ip, posted to the password
        // endpoint.
        Map<String, String> param = new HashMap<String, String>();
        param.put("phone", phone);
        param.put("captcha", captcha);
        param.put("pwd", pwd);

        HttpClient.getInstance()
                .startRequest(context,
                        "http://api.shop-app.example/v2/account/password", "",
                        isShowLoading, true, param, listener);
    }
    /**
     * 修改个人信息
     */
    public void repairPerMsgRequest(Map<String, String> param, Activity context,
            boolean isShowLoading,
                                 ResponseListener listener) {

        // The caller's map is posted unchanged; unlike many wrappers, no token or store is added
        // here.
        HttpClient.getInstance()
                .startRequest(context,
                        "http://api.shop-app.example/v2/account/profile", "",
                        isShowLoading, true, param, listener);
    }



    /**
     * 获取地址列表
     */
    public void getAddressList(String token, Activity context, boolean isShowLoading,
                               ResponseListener listener) {
        // Read-only listing, so it is sent as GET with the token as its only parameter.
        Map<String, String> param = new HashMap<String, String>();
        param.put("token", token);
        HttpClient.getInstance()
                .startRequest(context,
                        "http://api.shop-app.example/v2/address/list", "",
                        isShowLoading, false, param, listener);
    }

    /**
     * 添加地址
     */
    public void addAddressRequest(String token, String point, String area, String address,
                                  String detailAddress, String contact, String phone, String isDefault, Activity context,
            boolean isShowLoading, ResponseListener listener) {
        // area is sent as areaid and detailAddress as ainfo. isDefault goes out as whatever string
        // the caller provides.
        Map<String, String> param = new HashMap<String, String>();
        param.put("token", token);
        param.put("point", point);
        param.put("areaid", area);
        param.put("address", address);
        param.put("contact", contact);
        param.put("phone", phone);
        param.put("ainfo", detailAddress);
        param.put("isdefault", isDefault);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/address/add", "",
                        isShowLoading, true, param, listener);
    }

    /**
     * 更新地址
     */
    public void updateAddressRequest(String id, String token, String point, String area,
            String address,
            String detailAddress, String contact, String phone, String isDefault, Activity context,
            boolean isShowLoading, ResponseListener listener) {
        Map<String, String> param = new HashMap<String, String>();
        // Same fields and renames as addAddressRequest, plus addrid naming the address to change.
        param.put("addrid", id);
        param.put("token", token);
        param.put("point", point);
        param.put("areaid", area);
        param.put("address", address);
        param.put("contact", contact);
        param.put("phone", phone);
        param.put("ainfo", detailAddress);
        param.put("isdefault", isDefault);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/address/update", "",
                        isShowLoading, true, param, listener);
    }

    /**
     * 删除地址
     */
    public void deleteAddressRequest(String id, String token, Activity context,
            boolean isShowLoading,
                                     ResponseListener listener) {
        // Posts only addrid and the token; the address fields are not needed to delete.
        Map<String, String> param = new HashMap<String, String>();
        param.put("addrid", id);
        param.put("token", token);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/address/del", "",
                        isShowLoading, true, param, listener);
    }

    /**
     * 获取区域
     */
    public void getAreaRequest(String parent, Activity context, boolean isShowLoading,
                               ResponseListener listener) {
        // The parent value selects which level of areas is returned; it is sent as GET under the
        // parent key.
        Map<String, String> param = new HashMap<String, String>();
        param.put("parent", parent);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/assist/areas", "",
                        isShowLoading, false, param, listener);
    }

    /**
     * 获取文章(公告)列表
     */
    public void getArticleRequest(String type,String limit, String offset, Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // limit and offset go out under their own names. The hot-goods, order and search lists
        // instead send offset under page.
        Map<String, String> param = new HashMap<>();
        param.put("limit", limit);
        param.put("offset", offset);
        param.put("type", type);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/article/hot", "",
                        isShowLoading, false, param, listener);
    }

    /**
     * 获取热销商品列表
     */
    public void getHotGoodsRequest(String store, String limit, String offset, Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // The offset argument is sent under the page key. The token is read from JinLeBao instead
        // of being a parameter, as are the other lookups that use getToken.
        Map<String, String> param = new HashMap<>();
        param.put("limit", limit);
        param.put("page", offset);
        param.put("store", store);
        param.put("token", JinLeBao.getInstance().getToken());
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/goods/hot", "",
                        isShowLoading, false, param, listener);
    }

    /**
     * 获取推荐商品
     */
    public void getPriceGoodsRequest( String cm, String store,Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Token comes from app state; store and cm are sent exactly as given.
        Map<String, String> param = new HashMap<>();
        param.put("token",  JinLeBao.getInstance().getToken());
        param.put("store",  store);
        param.put("cm",  cm);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/goods/commend", "",
                        isShowLoading, false, param, listener);
    }

    /**
     * 首页获取配置的分类
     */
    public void getHomeCategoryRequest(Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Passes a null map, so getParams falls back to the superclass result.
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/assist/categoryCommend", "",
                        isShowLoading, false, null, listener);
    }

    /**
     * 获取文章分类的公告
     */
    public void getArticleClassifyRequest(String parent,Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Same parent key as getAreaRequest, sent to the article-type endpoint.
        Map<String, String> param = new HashMap<>();
        param.put("parent", parent);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/article/type", "",
                        isShowLoading, false, param, listener);
    }

    /**
     * 获取商品下面的相关文档
     */
    public void getGoodsArticleWithGoods(String goods,Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Looks up related articles by a single goods identifier, sent as GET.
        Map<String, String> param = new HashMap<>();
        param.put("goods", goods);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/goods/article", "",
                        isShowLoading, false, param, listener);
    }

    /**
     * 获取商品评论
     */
    public void getGoodsCommentWithGoods(String goods,String limit,String offset,
            Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Pages with limit and offset under their own names, like getArticleRequest.
        Map<String, String> param = new HashMap<>();
        param.put("goods", goods);
        param.put("limit", limit);
        param.put("offset", offset);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/goods/comment", "",
                        isShowLoading, false, param, listener);
    }

    /**
     * 获取指定商品信息
     */
    public void getGoodDetail(String token, String goods,Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Store always comes from app state, not from the caller.
        Map<String, String> param = new HashMap<>();
        param.put("goods", goods);
        param.put("store", JinLeBao.getInstance().getStore());
        // isEmpty covers null and "", so in either case the token key is omitted entirely rather
        // than sent empty.
        if (!TextUtils.isEmpty(token)){
            param.put("token", token);
        }
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/goods/info", "",
                        isShowLoading, false, param, listener);
    }
    /**
     * 添加商品到购物车
     */
    public void addGoods(String token,String goods,String count,Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Posts count as a string, along with the store currently held in app state.
        Map<String, String> param = new HashMap<>();
        param.put("goods", goods);
        param.put("token", token);
        param.put("count", count);
        param.put("store", JinLeBao.getInstance().getStore());
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/shop/add", "",
                        isShowLoading, true, param, listener);
    }
    /**
     * 更新购物车商品数量
     */
    public void updateCarGoods(String token,String goods,Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Unlike addGoods, no count parameter is sent; only goods, token and store go out.
        Map<String, String> param = new HashMap<>();
        param.put("goods", goods);
        param.put("token", token);
        param.put("store", JinLeBao.getInstance().getStore());
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/shop/edit", "",
                        isShowLoading, true, param, listener);
    }

    /**
     * 添加商品到收藏
     */
    public void addGoodInCollect(String token,String goods,Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Posted with the goods identifier and the caller's token; no store is attached.
        Map<String, String> param = new HashMap<>();
        param.put("goods", goods);
        param.put("token", token);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/collect/edit", "",
                        isShowLoading, true, param, listener);
    }
    /**
     * 取消收藏
     */
    public void removeCollect(String token,String ids,Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // The ids argument is sent under the goods key, the same key addGoodInCollect uses.
        Map<String, String> param = new HashMap<>();
        param.put("goods", ids);
        param.put("token", token);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/collect/del", "",
                        isShowLoading, true, param, listener);
    }
    /**
     * 获取收藏列表
     */
    public void getCollectList(String token,String offset,String limit,Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // The parameter order is offset then limit, the reverse of getArticleRequest and
        // getMyComment, although the keys are the same.
        Map<String, String> param = new HashMap<>();
        param.put("limit", limit);
        param.put("offset", offset);
        param.put("token", token);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/collect/list", "",
                        isShowLoading, false, param, listener);
    }
    /**
     * 获取购物车商品
     */
    public void getShoppingCar(String token,Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // The cart is fetched for the current store from app state together with the caller's
        // token.
        Map<String, String> param = new HashMap<>();
        param.put("token", token);
        param.put("store", JinLeBao.getInstance().getStore());
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/shop/list", "",
                        isShowLoading, false, param, listener);
    }
    /**
     * 删除购物车商品
     */
    public void deleteGoodInCar(String token,String goods,Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Posted with the same three keys as updateCarGoods.
        Map<String, String> param = new HashMap<>();
        param.put("token", token);
        param.put("goods", goods);
        param.put("store", JinLeBao.getInstance().getStore());
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/shop/del", "",
                        isShowLoading, true, param, listener);
    }
    /**
     * 计算购物车商品价格
     */
    public void getCarGoodsPrice( Map<String, String> param, Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Posts the caller's map to the www host instead of the api v2 path; nothing is added to
        // the map here.
        HttpClient.getInstance()
                .startRequest(context, "http://www.shop-app.example/app/account", "",
                        isShowLoading, true, param, listener);
    }
    /**
     * 结算确认订单
     */
    public void submitCarGetGoodsListRequest( Map<String, String> param, Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Same shape as getCarGoodsPrice, posting the caller's map to the second account path.
        HttpClient.getInstance()
                .startRequest(context, "http://www.shop-app.example/app/account2", "",
                        isShowLoading, true, param, listener);
    }
    /**
     * 卡充值
     */
    public void rechargeByCard(String token ,String cardNo,String pwd, Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // The www host endpoints use auth_token, card_no and password as keys, while the api v2
        // endpoints use token and pwd.
        Map<String, String> param = new HashMap<>();
        param.put("auth_token",token);
        param.put("card_no",cardNo);
        param.put("password",pwd);
        HttpClient.getInstance()
                .startRequest(context, "http://www.shop-app.example/public/rechargeapi", "",
                        isShowLoading, true, param, listener);

    }
    /**
     * 提交订单
     */
    public void submitOrder( Map<String, String> param, Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Posts the caller's map unchanged, like the two cart-account calls.
        HttpClient.getInstance()
                .startRequest(context, "http://www.shop-app.example/app/orderadd", "",
                        isShowLoading, true, param, listener);

    }

    /**
     * 获取支付宝支付信息
     */
    public void getAliPayMessage( String order_no, Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // The order_no argument is sent as order_id.
        Map<String, String> param = new HashMap<>();
        param.put("order_id",order_no);
        HttpClient.getInstance()
                .startRequest(context, "http://www.shop-app.example/alipay/apay", "",
                        isShowLoading, true, param, listener);

    }

    /**
     * 获取支付宝充值信息
     */
    public void getAliRechargeMessage( String token ,String price,  Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Recharge variant that sends auth_token and price instead of an order.
        Map<String, String> param = new HashMap<>();
        param.put("auth_token",token);
        param.put("price",price);
        HttpClient.getInstance()
                .startRequest(context, "http://www.shop-app.example/alipay/recharge", "",
                        isShowLoading, true, param, listener);

    }
    /**
     * 使用余额支付
     */
    public void overPay( String token ,String order,String payPwd,  Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // This one uses the api v2 path, so the key is plain token, and the payment password goes
        // out as payPwd.
        Map<String, String> param = new HashMap<>();
        param.put("token",token);
        param.put("order",order);
        param.put("payPwd",payPwd);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/order/balancepay", "",
                        isShowLoading, true, param, listener);

    }
    /**
     * 获取银联支付参数
     */
    public void getYlPayParam( String orderId,   Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Sends order_id together with a fixed order_discount of "1".
        Map<String, String> param = new HashMap<>();
        param.put("order_id",orderId);
        param.put("order_discount","1");
        HttpClient.getInstance()
                .startRequest(context, "http://www.shop-app.example/unionpay/apay", "",
                        isShowLoading, true, param, listener);

    }
    /**
     * 获取银联充值参数
     */
    public void getYlRechargeParam( String token ,String price,   Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Same two keys as getAliRechargeMessage, posted to a different recharge path.
        Map<String, String> param = new HashMap<>();
        param.put("price",price);
        param.put("auth_token",token);
        HttpClient.getInstance()
                .startRequest(context, "http://www.shop-app.example/unionpay/recharge", "",
                        isShowLoading, true, param, listener);

    }
    /**
     * 获取微信支付参数
     */
    public void getWxPayParam( String orderId,   Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Same two keys and fixed order_discount value as getYlPayParam, on its own payment path.
        Map<String, String> param = new HashMap<>();
        param.put("order_id",orderId);
        param.put("order_discount","1");
        HttpClient.getInstance()
                .startRequest(context, "http://www.shop-app.example/wxpay/apay", "",
                        isShowLoading, true, param, listener);

    }
    /**
     * 获取微信充值参数
     */
    public void getWxRechargeParam( String token ,String price,   Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Same shape as getYlRechargeParam, on its own recharge path.
        Map<String, String> param = new HashMap<>();
        param.put("price",price);
        param.put("auth_token",token);
        HttpClient.getInstance()
                .startRequest(context, "http://www.shop-app.example/wxpay/recharge", "",
                        isShowLoading, true, param, listener);

    }

    /**
     * 获取服务器时间
     */
    public void getServerTime( Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Takes no parameters, so a null map is passed.
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/assist/time", "",
                        isShowLoading, false, null, listener);

    }
    /**
     * 获取在线支付折扣
     */
    public void getPayDiscount( Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Also parameterless; only the GET to the payment endpoint is made.
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/assist/payment", "",
                        isShowLoading, false, null, listener);

    }

    /**
     * 获取用户余额
     */
    public void getOver(String token, Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // The balance is requested by token alone.
        Map<String, String> param = new HashMap<>();
        param.put("token",token);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/account/over", "",
                        isShowLoading, false, param, listener);
    }
    /**
     * 获取交易记录
     */
    public void getRecord(String token, Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Same token-only GET as getOver, on the record path.
        Map<String, String> param = new HashMap<>();
        param.put("token",token);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/account/record", "",
                        isShowLoading, false, param, listener);
    }
    /**
     * 获取订单列表
     */
    public void getOrderList(String token,String type,String limit,String offset, Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // offset is sent as page, as in getHotGoodsRequest and searchGoodRequest.
        Map<String, String> param = new HashMap<>();
        param.put("token",token);
        param.put("type",type);
        param.put("limit",limit);
        param.put("page",offset);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/order/list", "",
                        isShowLoading, false, param, listener);
    }
    /**
     * 获取订单详情
     */
    public void getOrderDetail( String token,String order, Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Identifies one order by the order key alongside the token.
        Map<String, String> param = new HashMap<>();
        param.put("token",token);
        param.put("order",order);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/order/info", "",
                        isShowLoading, false, param, listener);
    }
    /**
     * 获取物流信息
     */
    public void getLogistics(String token,String order, Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Same token and order keys as getOrderDetail, on the track path.
        Map<String, String> param = new HashMap<>();
        param.put("token",token);
        param.put("order",order);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/order/track", "",
                        isShowLoading, false, param, listener);
    }
    /**
     * 评价商品
     */
    public void addComment( String token ,String goods,String order, String star, String content,Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // star is a string sent as given. Each call posts one goods/order pair with its content.
        Map<String, String> param = new HashMap<>();
        param.put("token",token);
        param.put("goods",goods);
        param.put("order",order);
        param.put("star",star);
        param.put("content",content);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/comment/add", "",
                        isShowLoading, true, param, listener);
    }
    /**
     * 获取我的评论列表
     */
    public void getMyComment( String token ,String limit,String offset,Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Pages the user's comments with limit and offset under their own names.
        Map<String, String> param = new HashMap<>();
        param.put("token",token);
        param.put("limit",limit);
        param.put("offset",offset);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/comment/list", "",
                        isShowLoading, false, param, listener);
    }
    /**
     * 获取订单数量
     */
    public void getOrderNum(String token, Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Token-only GET for the per-state order counts.
        Map<String, String> param = new HashMap<>();
        param.put("token",token);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/order/nums", "",
                        isShowLoading, false, param, listener);
    }
    /**
     * 获取未评论的订单商品
     */
    public void getNoCommentGoods(String token, Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Token-only GET listing goods that have no comment yet.
        Map<String, String> param = new HashMap<>();
        param.put("token",token);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/goods/noComment", "",
                        isShowLoading, false, param, listener);
    }
    /**
     * 获取商品分类
     */
    public void getGoodsClassify( String parentId,Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // The parentId argument is sent under the parent key.
        Map<String, String> param = new HashMap<>();
        param.put("parent",parentId);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/assist/category", "",
                        isShowLoading, false, param, listener);
    }
    /**
     * 获取商品品牌
     */
    public void getGoodsBrand( Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Parameterless GET with a null map.
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/assist/brand", "",
                        isShowLoading, false, null , listener);
    }
    /**
     * 获取商品橱窗
     */
    public void getBanner( Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Every call sends the same fixed versionCode string, "21"; nothing from the caller goes
        // into the map.
        Map<String, String> param = new HashMap<>();
        param.put("versionCode","21");
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/assist/banner", "",
                        isShowLoading, false, param , listener);
    }
    /**
     * 检测更新
     */
    public void checkUpdate( String code,Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // The caller's code is sent with a fixed device value of "2".
        Map<String, String> param = new HashMap<>();
        param.put("code",code);
        param.put("device","2");
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/assist/update", "",
                        isShowLoading, false, param , listener);
    }

    /**
     * 搜索商品
     */
    public void searchGoodRequest( String parent,String type,String brand,String content,String status,
            String limit
            , String offset,Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Builds the search filter: content is sent as na, type as cag, status as ob and offset as
        // page. Store and token come from app state.
        Map<String, String> param = new HashMap<>();
        param.put("brand",brand);
        param.put("store",JinLeBao.getInstance().getStore());
        param.put("parent",parent);
        // isEmpty also covers null, so a null search text or type is sent as "" instead of null.
        // brand, parent, limit, offset and status are put exactly as given, including null.
        if (TextUtils.isEmpty(content)){
            param.put("na","");
        }else{
            param.put("na",content);
        }
        if (TextUtils.isEmpty(type)){
            param.put("cag","");
        }else{
            param.put("cag",type);
        }

        param.put("limit",limit);
        param.put("page",offset);
        param.put("ob",status);
        param.put("token",JinLeBao.getInstance().getToken());
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/goods/search", "",
                        isShowLoading, false, param , listener);
    }

    /**
     * 检测是否有优惠券
     */
    public void redCheck( Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Posts an empty map, not null, so getParams returns that empty map as is; no token is
        // sent from here.
        Map<String, String> param = new HashMap<>();
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/account/redCheck", "",
                        isShowLoading, true, param , listener);
    }

    /**
     * 领取优惠券
     */
    public void findRedPacketWithToken( Activity context,
            boolean isShowLoading,
            ResponseListener listener) {
        // Posts the app-state token as the only field.
        Map<String, String> param = new HashMap<>();
        param.put("token",JinLeBao.getInstance().getToken());
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/account/redGet", "",
                        isShowLoading, true, param , listener);

    }

    /**
     * 获取优惠券列表
     */
    public void getRedPacketList(String type,String status,String limit,
            String offset,Activity context,
            boolean isShowLoading,
            ResponseListener listener){
        // Combines the app-state token with the caller's type, status and paging values, sent as
        // GET.
        Map<String, String> param = new HashMap<>();
        param.put("token",JinLeBao.getInstance().getToken());
        param.put("type",type);
        param.put("status",status);
        param.put("limit",limit);
        param.put("offset",offset);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/account/redList", "",
                        isShowLoading, false,param,listener);
    }

    /**
     * 使优惠券生效
     */
    public void activateCash( String redId,
            Activity context, boolean isShowLoading, ResponseListener listener){
        // The redId argument is sent as user_red_id and posted.
        Map<String, String> param = new HashMap<>();
        param.put("token", JinLeBao.getInstance().getToken());
        param.put("user_red_id",redId);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/account/redRecharge", "",
                        isShowLoading, true,param,listener);
    }

    /**
     * 即将过期的优惠券
     */
    public void getOverdueRed(Activity context, boolean isShowLoading, ResponseListener listener){
        // Token-only GET, reading the token from app state.
        Map<String, String> param = new HashMap<>();
        param.put("token", JinLeBao.getInstance().getToken());
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/account/redOverdue", "",
                        isShowLoading, false,param,listener);
    }

    /**
     * 可以使用的优惠券
     */
    public void getRedUseList( String cartPrice,Activity context, boolean isShowLoading,
            ResponseListener listener){
        // cartPrice is sent as cart_price, so the server can filter by order total.
        Map<String, String> param = new HashMap<>();
        param.put("token", JinLeBao.getInstance().getToken());
        param.put("cart_price",cartPrice);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/account/redUseList", "",
                        isShowLoading, false,param,listener);
    }

    /**
     * 兑换优惠券
     */
    public void exchangeRedPacket( String redCode,Activity context, boolean isShowLoading,
            ResponseListener listener){
        // The code is sent as red_code, and the call uses GET even though it exchanges a coupon.
        Map<String, String> param = new HashMap<>();
        param.put("token", JinLeBao.getInstance().getToken());
        param.put("red_code",redCode);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/account/redOperateget", "",
                        isShowLoading, false,param,listener);
    }
    /**
     * 获取优惠充值列表
     */
    public void getRechargePrime(Activity context, boolean isShowLoading,
            ResponseListener listener){
        // Token-only GET for the recharge offer list.
        Map<String, String> param = new HashMap<>();
        param.put("token", JinLeBao.getInstance().getToken());
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/account/rechargeList", "",
                        isShowLoading, false,param,listener);
    }

    /**
     * 获取店铺围栏
     */
    public void getAddressBar(Activity context, boolean isShowLoading,
            ResponseListener listener){
        // Parameterless GET with a null map.
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/store/fence", "",
                        isShowLoading, false, null, listener);
    }
    /**
     * 获取所有店铺
     */
    public void getAllShop(Activity context, boolean isShowLoading,
            ResponseListener listener){
        // Parameterless GET, like getAddressBar, on the all-stores path.
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/store/allstores", "",
                        isShowLoading, false, null, listener);
    }

    /**
     * 设置新的支付密码
     */
    public void setNewPayPwd(String phone, String captcha, String pwd, Activity context, boolean isShowLoading,
            ResponseListener listener){
        // Posts the app-state token together with phone and captcha.
        Map<String, String> param = new HashMap<>();
        param.put("token",  JinLeBao.getInstance().getToken());
        param.put("phone",phone);
        param.put("captcha",captcha);
        // The new payment password is sent under ppwd, separate from the pwd key used by the
        // login-password endpoints.
        param.put("ppwd",pwd);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/user/paypwd", "",
                        isShowLoading, true, param, listener);
    }
    /**
     * 获取规格
     */
    public void getGoodsNormRequest(String productId,  Activity context, boolean isShowLoading,
            ResponseListener listener){
        // productId is sent as product, with the store from app state.
        Map<String, String> param = new HashMap<>();
        param.put("product",productId);
        param.put("store",JinLeBao.getInstance().getStore());
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/goods/norm", "",
                        isShowLoading, false, param, listener);
    }
    /**
     * 查询商品规格对应的商品
     */
    public void searchGoodsNormRequest(String productId, String len, String vals,  Activity context, boolean isShowLoading,
            ResponseListener listener){
        // len and vals are passed exactly as given, together with the same product and store keys
        // as getGoodsNormRequest.
        Map<String, String> param = new HashMap<>();
        param.put("product",productId);
        param.put("store",JinLeBao.getInstance().getStore());
        param.put("len",len);
        param.put("vals",vals);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/goods/normsearch", "",
                        isShowLoading, false, param, listener);
    }
    /**
     * 获取分享路径
     */
    public void getShareUrlRequest( Activity context, boolean isShowLoading,
            ResponseListener listener){
        // Token-only GET on the invite-info path.
        Map<String, String> param = new HashMap<>();
        param.put("token",JinLeBao.getInstance().getToken());
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/invite/info", "",
                        isShowLoading, false, param, listener);
    }

    /**
     * 分享订单
     */
    public void getOrderShareUrlRequest(String order, Activity context, boolean isShowLoading,
            ResponseListener listener){
        // Sends the order identifier together with the app-state token.
        Map<String, String> param = new HashMap<>();
        param.put("token",JinLeBao.getInstance().getToken());
        param.put("order",order);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/share/order", "",
                        isShowLoading, false, param, listener);
    }
    /**
     * 获取邀请好友记录
     */
    public void getInviteFriendsRecordRequest(Activity context, boolean isShowLoading,
            ResponseListener listener){
        // Token-only GET for the invite log.
        Map<String, String> param = new HashMap<>();
        param.put("token",JinLeBao.getInstance().getToken());
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/invite/logs", "",
                        isShowLoading, false, param, listener);
    }
    /**
     * 检查验证码
     */
    public void checkAuthCodeRequest(String phone,String captcha, Activity context, boolean isShowLoading,
            ResponseListener listener){
        // Posts phone and captcha only, with no token.
        Map<String, String> param = new HashMap<>();
        param.put("phone",phone);
        param.put("captcha",captcha);
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/account/captchaPassword", "",
                        isShowLoading, true, param, listener);
    }
    /**
     * 获取闪屏图片
     */
    public void getLoadingImgRequest(Activity context, boolean isShowLoading,
            ResponseListener listener){

        // Parameterless GET with a null map, on the config-list path.
        HttpClient.getInstance()
                .startRequest(context, "http://api.shop-app.example/v2/cnf/list", "",
                        isShowLoading, false, null, listener);
    }


}
