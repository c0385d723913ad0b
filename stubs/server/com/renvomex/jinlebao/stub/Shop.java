/*
 * Stub shop server (test code, not part of the app): the shop's state and its JSON API.
 * ShopServer does the HTTP side and calls handle(); every reply is computed here from the state
 * loaded from seed.json and what the requests change. See ShopServer for the test API.
 */
package com.renvomex.jinlebao.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

class Shop {

    /** A refusal: status 400 (token) or another status with a short Chinese error. */
    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    /** A user account and what the user made. */
    static class User {
        int id;
        String phone, pwd, name = "", birthday = "", payPwd = "";
        Integer gender;
        BigDecimal over = BigDecimal.ZERO, recharge = BigDecimal.ZERO, cost = BigDecimal.ZERO;
        boolean red;
        /** The register reply's red-packet amount. */
        String redMoney = "0";
        final List<JsonObject> records = new ArrayList<>();
        final List<JsonObject> addresses = new ArrayList<>();
        final LinkedHashSet<String> collects = new LinkedHashSet<>();
        final Map<String, LinkedHashMap<String, Integer>> carts = new HashMap<>();
        final List<JsonObject> reds = new ArrayList<>();
        final Set<String> usedCodes = new HashSet<>();
        final List<JsonObject> invites = new ArrayList<>();
        String shakeDay = "";
        /** The last order submitted, so that a resent identical request gets the same order. */
        String lastOrderKey = "";
        long lastOrderTime;
        String lastOrderId;
        int shakes;
    }

    final JsonObject seed;
    final long t0 = now();
    final Random random = new SecureRandom();
    final Map<String, JsonObject> stores = new LinkedHashMap<>();
    final Map<String, JsonObject> goods = new LinkedHashMap<>();
    final Map<String, Integer> stock = new HashMap<>();
    final Map<String, Integer> sales = new HashMap<>();
    final List<JsonObject> comments = new ArrayList<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, User> tokens = new HashMap<>();
    final Map<String, JsonObject> orders = new LinkedHashMap<>();
    final Map<String, String> sms = new HashMap<>();
    final Map<String, String> captchas = new HashMap<>();
    final Set<String> usedCards = new HashSet<>();
    String redTime;
    int nextId = 1;

    Shop(JsonObject seed) {
        this.seed = seed;
        for (JsonElement e : seed.getAsJsonArray("stores")) {
            stores.put(s(e.getAsJsonObject(), "store_id"), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("goods")) {
            JsonObject g = e.getAsJsonObject();
            goods.put(s(g, "goods_id"), g);
            stock.put(s(g, "goods_id"), g.get("stock").getAsInt());
            sales.put(s(g, "goods_id"), g.get("sale").getAsInt());
        }
        for (JsonElement e : seed.getAsJsonArray("comments")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("create_time", String.valueOf(t0 + c.get("create_time").getAsLong()));
            comments.add(c);
        }
        redTime = String.valueOf(t0 + seed.getAsJsonObject("red_activity").get("start").getAsLong());
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject su = e.getAsJsonObject();
            User u = newUser(s(su, "phone"), s(su, "pwd"));
            u.name = s(su, "name");
            u.payPwd = s(su, "pay_pwd");
            u.over = m(s(su, "over"));
            for (JsonElement r : su.getAsJsonArray("reds")) {
                JsonObject red = grantRed(u, s(r.getAsJsonObject(), "template"));
                red.addProperty("invalid_time", String.valueOf(t0 + r.getAsJsonObject().get("expires_in").getAsLong()));
            }
            for (JsonElement i : su.getAsJsonArray("invites")) {
                JsonObject inv = i.getAsJsonObject().deepCopy();
                inv.addProperty("create_time", String.valueOf(t0 + inv.get("create_time").getAsLong()));
                u.invites.add(inv);
            }
            for (JsonElement a : su.getAsJsonArray("addresses")) {
                JsonObject sa = a.getAsJsonObject();
                saveAddress(u, null, "[" + sa.get("lng") + "," + sa.get("lat") + "]", s(sa, "area_id"),
                        s(sa, "address"), s(sa, "ainfo"), s(sa, "contact"), s(sa, "telephone"),
                        s(sa, "is_default"));
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static BigDecimal m(String v) {
        try {
            return v == null || v.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static int toInt(String v, int def) {
        try {
            return Integer.parseInt(v.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof List) {
            JsonArray a = new JsonArray();
            for (Object x : (List<?>) v) a.add(json(x));
            return a;
        }
        return new JsonPrimitive(String.valueOf(v));
    }

    /** A JSON object from key, value pairs. */
    static JsonObject o(Object... kv) {
        JsonObject r = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) r.add((String) kv[i], json(kv[i + 1]));
        return r;
    }

    /** A copy without the internal keys (those starting with '_'). */
    static JsonObject pub(JsonObject in) {
        JsonObject r = new JsonObject();
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            if (!e.getKey().startsWith("_")) r.add(e.getKey(), e.getValue().deepCopy());
        }
        return r;
    }

    static <T> List<T> page(List<T> all, Map<String, String> p, String pageKey) {
        int limit = toInt(p.containsKey("limit") ? p.get("limit") : "", 10);
        int page = Math.max(1, toInt(p.containsKey(pageKey) ? p.get(pageKey) : "", 1));
        if (limit <= 0) limit = 10;
        int from = (page - 1) * limit;
        if (from >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + limit)));
    }

    static Fail fail(String msg) {
        return new Fail(500, msg);
    }

    static String p(Map<String, String> p, String k) {
        String v = p.get(k);
        return v == null ? "" : v.trim();
    }

    String newToken() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    User auth(Map<String, String> p, String key) {
        User u = tokens.get(p(p, key));
        if (u == null) throw new Fail(400, "请重新登录");
        return u;
    }

    User optUser(Map<String, String> p) {
        return tokens.get(p(p, "token"));
    }

    User newUser(String phone, String pwd) {
        User u = new User();
        u.id = nextId++;
        u.phone = phone;
        u.pwd = pwd;
        users.put(phone, u);
        return u;
    }

    JsonObject userDto(User u, String token) {
        return o("token", token, "phone", u.phone, "name", u.name, "birthday", u.birthday,
                "gender", u.gender, "over", money(u.over), "recharge_money", money(u.recharge),
                "cost_money", money(u.cost), "pay_pwd", u.payPwd.isEmpty() ? "" : "1", "red", u.red,
                "red_money", u.redMoney);
    }

    String login(User u) {
        String t = newToken();
        tokens.put(t, u);
        return t;
    }

    void record(User u, String opty, String payType, BigDecimal money) {
        u.records.add(0, o("user_id", String.valueOf(u.id), "add_time", String.valueOf(now()), "opty", opty,
                "pay_type", payType, "money", money(money)));
    }

    // ------------------------------------------------------------------ captcha and SMS

    /** The image captcha's problem for a key, made on first use: {a, b}. */
    int[] captcha(String imgToken) {
        String ans = captchas.get(imgToken);
        if (ans == null) {
            int a = 1 + random.nextInt(9), b = 1 + random.nextInt(9);
            ans = a + "+" + b;
            captchas.put(imgToken, ans);
        }
        String[] ab = ans.split("\\+");
        return new int[]{Integer.parseInt(ab[0]), Integer.parseInt(ab[1])};
    }

    String captchaAnswer(String imgToken) {
        int[] ab = captcha(imgToken);
        return String.valueOf(ab[0] + ab[1]);
    }

    void checkSms(String phone, String code) {
        String c = sms.get(phone);
        if (c == null || !c.equals(code)) throw fail("验证码错误");
    }

    JsonObject captchav(Map<String, String> p) {
        String phone = p(p, "phone"), type = p(p, "type"), tok = p(p, "imgToken");
        if (!phone.matches("1\\d{10}")) throw fail("手机号格式不正确");
        if (!tok.isEmpty()) {
            String ans = captchas.get(tok);
            if (ans == null || !captchaAnswer(tok).equals(p(p, "imgCaptcha"))) throw fail("图形验证码错误");
        }
        if ("register".equals(type) && users.containsKey(phone)) throw fail("该手机号已注册");
        if ("pwd".equals(type) && !users.containsKey(phone)) throw fail("该手机号未注册");
        String code = String.format("%06d", random.nextInt(1000000));
        sms.put(phone, code);
        // The code is only written to standard output, where a tester reads it; unlike an SMS
        // service, nothing reaches the phone.
        System.out.println("[ShopServer] SMS to " + phone + " (" + type + "): " + code);
        return o();
    }

    // ------------------------------------------------------------------ account

    JsonObject register(Map<String, String> p) {
        String phone = p(p, "phone"), pwd = p(p, "pwd");
        if (!phone.matches("1\\d{10}")) throw fail("手机号格式不正确");
        if (users.containsKey(phone)) throw fail("该手机号已注册");
        checkSms(phone, p(p, "captcha"));
        if (pwd.length() < 6) throw fail("密码至少6位");
        sms.remove(phone);
        User u = newUser(phone, pwd);
        String tid = s(seed, "register_red");
        if (!tid.isEmpty()) {
            JsonObject red = grantRed(u, tid);
            u.red = true;
            u.redMoney = m(s(red, "amount")).stripTrailingZeros().toPlainString();
        }
        JsonObject dto = userDto(u, login(u));
        u.red = false;
        return o("user", dto);
    }

    JsonObject login(Map<String, String> p) {
        User u = users.get(p(p, "phone"));
        if (u == null || !u.pwd.equals(p(p, "pwd"))) throw fail("手机号或密码错误");
        return o("user", userDto(u, login(u)));
    }

    JsonObject password(Map<String, String> p) {
        User u = users.get(p(p, "phone"));
        if (u == null) throw fail("该手机号未注册");
        checkSms(u.phone, p(p, "captcha"));
        if (p(p, "pwd").length() < 6) throw fail("密码至少6位");
        sms.remove(u.phone);
        u.pwd = p(p, "pwd");
        return o("user", userDto(u, login(u)));
    }

    JsonObject captchaPassword(Map<String, String> p) {
        if (!users.containsKey(p(p, "phone"))) throw fail("该手机号未注册");
        checkSms(p(p, "phone"), p(p, "captcha"));
        return o();
    }

    JsonObject payPwd(Map<String, String> p) {
        User u = auth(p, "token");
        if (!u.phone.equals(p(p, "phone"))) throw fail("手机号与账号不符");
        checkSms(u.phone, p(p, "captcha"));
        if (!p(p, "ppwd").matches("\\d{6}")) throw fail("支付密码须为6位数字");
        sms.remove(u.phone);
        u.payPwd = p(p, "ppwd");
        return o();
    }

    JsonObject profile(Map<String, String> p) {
        User u = auth(p, "token");
        if (p.containsKey("name")) {
            if (p(p, "name").length() > 22) throw fail("昵称过长");
            u.name = p(p, "name");
        }
        if (p.containsKey("gender")) {
            String g = p(p, "gender");
            if (!g.matches("[012]")) throw fail("性别不正确");
            u.gender = Integer.valueOf(g);
        }
        if (p.containsKey("birthday")) {
            if (!p(p, "birthday").matches("\\d*")) throw fail("生日不正确");
            u.birthday = p(p, "birthday");
        }
        return o("user", userDto(u, p(p, "token")));
    }

    JsonObject over(Map<String, String> p) {
        User u = auth(p, "token");
        return o("user", o("over", money(u.over), "recharge_money", money(u.recharge), "cost_money", money(u.cost)));
    }

    JsonObject records(Map<String, String> p) {
        User u = auth(p, "token");
        JsonArray a = new JsonArray();
        for (JsonObject r : u.records) a.add(r.deepCopy());
        return o("cost_record", a);
    }

    JsonObject rechargeCard(Map<String, String> p) {
        User u = auth(p, "auth_token");
        JsonObject card = null;
        for (JsonElement e : seed.getAsJsonArray("recharge_cards")) {
            if (s(e.getAsJsonObject(), "card_no").equals(p(p, "card_no"))) card = e.getAsJsonObject();
        }
        if (card == null || !s(card, "password").equals(p(p, "password"))) throw fail("卡号或密码错误");
        if (usedCards.contains(s(card, "card_no"))) throw fail("该充值卡已被使用");
        usedCards.add(s(card, "card_no"));
        BigDecimal amount = m(s(card, "amount"));
        u.over = u.over.add(amount);
        u.recharge = u.recharge.add(amount);
        record(u, "1", "充值卡", amount);
        return o("recharge_money", money(amount), "user", o("over", money(u.over)));
    }

    /** Third-party recharge: only the unpaid order's parameters; nothing is credited. */
    JsonObject rechargeParams(String path, Map<String, String> p) {
        auth(p, "auth_token");
        BigDecimal price = m(p(p, "price"));
        if (price.signum() <= 0) throw fail("充值金额不正确");
        return payParams(path, "R" + (nextId++), price);
    }

    JsonObject payParams(String path, String tradeNo, BigDecimal price) {
        String nonce = newToken();
        if (path.startsWith("/alipay")) {
            // sign here is the random nonce, not the RSA signature the Alipay SDK checks, so
            // Alipay itself would refuse to pay this order string.
            return o("sign", "out_trade_no=" + tradeNo + "&total_amount=" + money(price) + "&subject=进乐宝&sign=" + nonce);
        }
        if (path.startsWith("/wxpay")) {
            // prepayid is made up from the trade number rather than issued by WeChat Pay, and sign
            // is the uppercased nonce rather than a signature over the fields, so WeChat would
            // reject a request built from these values.
            return o("pay_info", o("prepayid", "wx" + tradeNo, "noncestr", nonce, "timestamp",
                    String.valueOf(now()), "sign", nonce.toUpperCase()));
        }
        // tn is built here from the trade number and the first 8 characters of the nonce; the
        // UnionPay plugin expects a transaction number issued by UnionPay, which this one is not.
        return o("pay_info", o("tn", tradeNo + nonce.substring(0, 8), "mode", "01"));
    }

    JsonObject orderPayParams(String path, Map<String, String> p) {
        JsonObject ord = orders.get(p(p, "order_id"));
        if (ord == null) throw fail("订单不存在");
        if (!"0".equals(s(ord, "status"))) throw fail("订单状态不允许支付");
        return payParams(path, s(ord, "order_no"), m(s(ord, "real_amount")).add(m(s(ord, "postage"))));
    }

    // ------------------------------------------------------------------ addresses and areas

    JsonObject findAddress(User u, String id) {
        for (JsonObject a : u.addresses) if (s(a, "address_id").equals(id)) return a;
        throw fail("地址不存在");
    }

    JsonObject saveAddress(User u, JsonObject a, String point, String area, String address, String ainfo,
            String contact, String phone, String isDefault) {
        if (contact.isEmpty() || phone.isEmpty() || ainfo.isEmpty()) throw fail("请填写完整的收货信息");
        if (a == null) {
            a = o("address_id", String.valueOf(nextId++), "user_id", String.valueOf(u.id),
                    "create_time", String.valueOf(now()), "point", o("lng", 0.0, "lat", 0.0), "is_default", "0");
            u.addresses.add(a);
        }
        String pt = point.replaceAll("[\\[\\]\\s]", "");
        if (!pt.isEmpty()) {
            String[] ll = pt.split(",");
            try {
                a.add("point", o("lng", Double.parseDouble(ll[0]), "lat", Double.parseDouble(ll[1])));
            } catch (RuntimeException e) {
                throw fail("坐标不正确");
            }
        }
        if (!area.isEmpty()) a.addProperty("area_id", area);
        else if (!a.has("area_id")) a.addProperty("area_id", "");
        a.addProperty("address", address);
        a.addProperty("ainfo", ainfo);
        a.addProperty("contact", contact);
        a.addProperty("telephone", phone);
        boolean def = "1".equals(isDefault) || u.addresses.size() == 1;
        if (def) {
            for (JsonObject x : u.addresses) x.addProperty("is_default", "0");
            a.addProperty("is_default", "1");
        } else if ("1".equals(s(a, "is_default"))) {
            a.addProperty("is_default", "0");
            defaultFirst(u);
        }
        return a;
    }

    static void defaultFirst(User u) {
        for (JsonObject x : u.addresses) if ("1".equals(s(x, "is_default"))) return;
        if (!u.addresses.isEmpty()) u.addresses.get(0).addProperty("is_default", "1");
    }

    JsonObject address(String path, Map<String, String> p) {
        User u = auth(p, "token");
        if (path.endsWith("/add") || path.endsWith("/update")) {
            JsonObject a = path.endsWith("/add") ? null : findAddress(u, p(p, "addrid"));
            saveAddress(u, a, p(p, "point"), p(p, "areaid"), p(p, "address"), p(p, "ainfo"), p(p, "contact"),
                    p(p, "phone"), p(p, "isdefault"));
        } else if (path.endsWith("/del")) {
            u.addresses.remove(findAddress(u, p(p, "addrid")));
            defaultFirst(u);
        }
        JsonArray a = new JsonArray();
        for (JsonObject x : u.addresses) a.add(x.deepCopy());
        return o("address_list", a);
    }

    JsonObject area(String id) {
        for (JsonElement e : seed.getAsJsonArray("areas")) {
            if (s(e.getAsJsonObject(), "area_id").equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    JsonObject areas(Map<String, String> p) {
        String parent = p(p, "parent").isEmpty() ? "0" : p(p, "parent");
        JsonArray a = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("areas")) {
            if (s(e.getAsJsonObject(), "parent_id").equals(parent)) a.add(e.deepCopy());
        }
        return o("areas", a);
    }

    /** The area's full name without repeats, e.g. 上海市黄浦区. */
    String areaName(String id) {
        StringBuilder r = new StringBuilder();
        String last = "";
        for (String n : areaPath(id)) {
            if (!n.equals(last)) r.append(n);
            last = n;
        }
        return r.toString();
    }

    /** Area names from the top down to the given area, e.g. [上海市, 上海市, 黄浦区]. */
    List<String> areaPath(String id) {
        List<String> r = new ArrayList<>();
        for (JsonObject a = area(id); a != null; a = area(s(a, "parent_id"))) r.add(0, s(a, "area_name"));
        return r;
    }

    static boolean inPolygon(double lng, double lat, JsonArray poly) {
        boolean in = false;
        for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
            double xi = poly.get(i).getAsJsonArray().get(0).getAsDouble(), yi = poly.get(i).getAsJsonArray().get(1).getAsDouble();
            double xj = poly.get(j).getAsJsonArray().get(0).getAsDouble(), yj = poly.get(j).getAsJsonArray().get(1).getAsDouble();
            if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }

    // ------------------------------------------------------------------ stores, config

    JsonObject fences() {
        JsonArray a = new JsonArray();
        for (JsonObject st : stores.values()) {
            JsonArray pts = new JsonArray();
            for (JsonElement e : st.getAsJsonArray("fence")) {
                pts.add(o("lat", e.getAsJsonArray().get(1), "lng", e.getAsJsonArray().get(0)));
            }
            a.add(o("customId", s(st, "store_id"), "points", pts));
        }
        return o("fence", a);
    }

    JsonObject allStores() {
        JsonArray a = new JsonArray();
        for (JsonObject st : stores.values()) {
            a.add(o("store_id", s(st, "store_id"), "store_name", s(st, "store_name"), "store_no", s(st, "store_no"),
                    "address", s(st, "address"), "center_point", st.get("center_point").deepCopy(),
                    "center_info", s(st, "center_info")));
        }
        return o("store_list", a);
    }

    JsonObject store(String id) {
        JsonObject st = stores.get(id);
        if (st == null) throw fail("请选择门店");
        return st;
    }

    JsonObject cnf() {
        JsonObject c = seed.getAsJsonObject("cnf");
        return o("confinfo", o("loadimg", s(c, "loadimg"),
                "regimg", o("regimg", s(c, "regimg"), "is_active", c.get("reg_active").getAsBoolean())));
    }

    JsonObject update(Map<String, String> p) {
        JsonObject up = seed.getAsJsonObject("update");
        boolean newer = up.get("code").getAsInt() > toInt(p(p, "code"), 0) && !s(up, "update_info").isEmpty();
        return o("update_info", newer ? s(up, "update_info") : "", "update_file", newer ? s(up, "update_file") : "");
    }

    JsonObject list(String key, String seedKey, String parentKey, String parent) {
        JsonArray a = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray(seedKey)) {
            if (parentKey == null || s(e.getAsJsonObject(), parentKey).equals(parent)) a.add(pub(e.getAsJsonObject()));
        }
        return o(key, a);
    }

    // ------------------------------------------------------------------ goods

    JsonObject goods(String id) {
        JsonObject g = goods.get(id);
        if (g == null) throw fail("商品不存在");
        return g;
    }

    static boolean soldIn(JsonObject g, String store) {
        JsonArray st = g.getAsJsonArray("stores");
        if (st.size() == 0) return true;
        for (JsonElement e : st) if (e.getAsString().equals(store)) return true;
        return false;
    }

    boolean flashOn(JsonObject g) {
        JsonObject f = g.getAsJsonObject("flash");
        long n = now();
        return f != null && n >= t0 + f.get("from").getAsLong() && n < t0 + f.get("to").getAsLong();
    }

    BigDecimal price(JsonObject g) {
        return flashOn(g) ? m(s(g.getAsJsonObject("flash"), "price")) : m(s(g, "price"));
    }

    List<JsonObject> promotionsOf(String goodsId) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("promotions")) {
            for (JsonElement id : e.getAsJsonObject().getAsJsonArray("goods")) {
                if (id.getAsString().equals(goodsId)) r.add(e.getAsJsonObject());
            }
        }
        return r;
    }

    String giftText(JsonObject g) {
        JsonObject gift = g.getAsJsonObject("gift");
        if (gift == null) return null;
        return "买" + gift.get("buy").getAsInt() + "件赠" + s(goods(s(gift, "goods_id")), "goods_name")
                + gift.get("give").getAsInt() + "件";
    }

    List<JsonObject> goodsComments(String id) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject c : comments) if (s(c, "goods_id").equals(id)) r.add(c);
        Collections.sort(r, new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(Long.parseLong(s(b, "create_time")), Long.parseLong(s(a, "create_time")));
            }
        });
        return r;
    }

    /** A goods as GoodDto, as seen by a user in a store. */
    JsonObject goodsDto(JsonObject g, User u, String store) {
        String id = s(g, "goods_id");
        JsonObject f = g.getAsJsonObject("flash");
        boolean on = flashOn(g);
        int points = 0;
        List<JsonObject> cs = goodsComments(id);
        for (JsonObject c : cs) points += toInt(s(c, "points"), 0);
        JsonArray pics = new JsonArray();
        for (int i = 1; i <= (g.has("pics") ? g.get("pics").getAsInt() : 2); i++) pics.add("upload/goods/" + id + "_" + i + ".jpg");
        JsonArray attrs = new JsonArray();
        if (g.has("attrs")) {
            for (JsonElement e : g.getAsJsonArray("attrs")) {
                attrs.add(o("attr_id", e.getAsJsonArray().get(0), "val_id", e.getAsJsonArray().get(1)));
            }
        }
        JsonArray acts = new JsonArray();
        if (on) acts.add(o("type", "限购", "content", json(Collections.singletonList("限时抢购￥" + s(f, "price") + "，每人限购" + f.get("num").getAsInt() + "件"))));
        for (JsonObject pr : promotionsOf(id)) {
            acts.add(o("type", "0".equals(s(pr, "type")) ? "满减" : "折扣", "content", json(Collections.singletonList(s(pr, "name")))));
        }
        if (giftText(g) != null) acts.add(o("type", "满赠", "content", json(Collections.singletonList(giftText(g)))));
        JsonObject d = o("goods_id", id, "goods_code", id, "product_id", s(g, "product_id"), "goods_name", s(g, "goods_name"),
                "thumbnail", "upload/goods/" + id + "_s.jpg", "pics", pics, "unit", s(g, "unit"),
                "keywords", s(g, "keywords"), "description", s(g, "description"), "brand_id", s(g, "brand"),
                "type_id", s(g, "category"), "sale_price", s(g, "price"), "goods_price", money(price(g)),
                "city_price", s(g, "city_price"), "cost_price", s(g, "city_price"),
                "promotion_price", f == null ? s(g, "price") : s(f, "price"), "is_sales", on ? "1" : "0",
                "begin_time", f == null ? "0" : String.valueOf(t0 + f.get("from").getAsLong()),
                "end_time", f == null ? "0" : String.valueOf(t0 + f.get("to").getAsLong()),
                "server_time", String.valueOf(now()), "promotion_num", on ? String.valueOf(f.get("num").getAsInt()) : "0",
                "stock", String.valueOf(soldIn(g, store) || store.isEmpty() ? stock.get(id) : 0),
                "sale", String.valueOf(sales.get(id)), "comments", String.valueOf(cs.size()),
                "points", String.valueOf(points), "favorite", u != null && u.collects.contains(id) ? "1" : "0",
                "content", "http://www.shop-app.example/site/goodsshow?goods_id=" + id, "is_cod", "0",
                "attrs", attrs, "activities", acts, "attrstr", "");
        if (giftText(g) != null) d.add("buy_gifts", o("name", "满赠", "id", 0, "content", giftText(g), "type", "满赠"));
        return d;
    }

    JsonArray goodsList(List<JsonObject> gs, User u, String store) {
        JsonArray a = new JsonArray();
        for (JsonObject g : gs) a.add(goodsDto(g, u, store));
        return a;
    }

    List<JsonObject> inStore(String store) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject g : goods.values()) if (soldIn(g, store)) r.add(g);
        return r;
    }

    JsonObject hot(Map<String, String> p) {
        List<JsonObject> gs = inStore(p(p, "store"));
        Collections.sort(gs, new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                return sales.get(s(b, "goods_id")) - sales.get(s(a, "goods_id"));
            }
        });
        return o("hots", goodsList(page(gs, p, "page"), optUser(p), p(p, "store")));
    }

    JsonObject commend(Map<String, String> p) {
        List<JsonObject> gs = new ArrayList<>();
        for (JsonObject g : inStore(p(p, "store"))) {
            for (JsonElement c : g.getAsJsonArray("commend")) if (c.getAsString().equals(p(p, "cm"))) gs.add(g);
        }
        return o("goods_list", goodsList(gs, optUser(p), p(p, "store")));
    }

    String parentCategory(String id) {
        for (JsonElement e : seed.getAsJsonArray("categories")) {
            if (s(e.getAsJsonObject(), "category_id").equals(id)) return s(e.getAsJsonObject(), "parent_id");
        }
        return "";
    }

    JsonObject search(Map<String, String> p) {
        final String cag = p(p, "cag"), brand = p(p, "brand"), na = p(p, "na").toLowerCase();
        List<JsonObject> gs = new ArrayList<>();
        for (JsonObject g : inStore(p(p, "store"))) {
            String c = s(g, "category");
            if (!cag.isEmpty() && !cag.equals(c) && !cag.equals(parentCategory(c))) continue;
            if (!brand.isEmpty() && !brand.equals(s(g, "brand"))) continue;
            if (!na.isEmpty() && !(s(g, "goods_name") + " " + s(g, "keywords")).toLowerCase().contains(na)) continue;
            gs.add(g);
        }
        final String ob = p(p, "ob");
        Collections.sort(gs, new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                if ("2".equals(ob)) return price(b).compareTo(price(a));
                if ("4".equals(ob)) return sales.get(s(b, "goods_id")) - sales.get(s(a, "goods_id"));
                if ("6".equals(ob)) return toInt(s(b, "goods_id"), 0) - toInt(s(a, "goods_id"), 0);
                return price(a).compareTo(price(b));
            }
        });
        return o("goods_list", goodsList(page(gs, p, "page"), optUser(p), p(p, "store")));
    }

    JsonObject info(Map<String, String> p) {
        return o("goods_info", goodsDto(goods(p(p, "goods")), optUser(p), p(p, "store")));
    }

    JsonObject specsOf(String product) {
        for (JsonElement e : seed.getAsJsonArray("specs")) {
            if (s(e.getAsJsonObject(), "product_id").equals(product)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The goods of a product in a store, each as its {attr_id: val_id} map. */
    Map<String, Map<String, String>> combos(String product, String store) {
        Map<String, Map<String, String>> r = new LinkedHashMap<>();
        for (JsonObject g : goods.values()) {
            if (!s(g, "product_id").equals(product) || !g.has("attrs") || !soldIn(g, store)) continue;
            Map<String, String> c = new HashMap<>();
            for (JsonElement e : g.getAsJsonArray("attrs")) c.put(e.getAsJsonArray().get(0).getAsString(), e.getAsJsonArray().get(1).getAsString());
            r.put(s(g, "goods_id"), c);
        }
        return r;
    }

    JsonObject norm(Map<String, String> p) {
        JsonObject sp = specsOf(p(p, "product"));
        JsonArray a = new JsonArray();
        if (sp != null) {
            Map<String, Map<String, String>> cs = combos(p(p, "product"), p(p, "store"));
            for (JsonElement e : sp.getAsJsonArray("attrs")) {
                JsonObject at = e.getAsJsonObject();
                JsonArray vals = new JsonArray();
                for (JsonElement v : at.getAsJsonArray("vals")) {
                    boolean any = false;
                    for (Map<String, String> c : cs.values()) any |= s(v.getAsJsonObject(), "val_id").equals(c.get(s(at, "attr_id")));
                    vals.add(o("attr_id", s(at, "attr_id"), "attr_name", s(at, "attr_name"), "val_id", s(v.getAsJsonObject(), "val_id"),
                            "val_name", s(v.getAsJsonObject(), "val_name"), "disabled", any ? "0" : "1"));
                }
                a.add(o("attr_id", s(at, "attr_id"), "attr_name", s(at, "attr_name"), "vals", vals));
            }
        }
        return o("specs", a);
    }

    static boolean matches(Map<String, String> combo, Map<String, String> sel) {
        for (Map.Entry<String, String> e : sel.entrySet()) if (!e.getValue().equals(combo.get(e.getKey()))) return false;
        return true;
    }

    JsonObject normSearch(Map<String, String> p) {
        JsonObject sp = specsOf(p(p, "product"));
        if (sp == null) throw fail("商品规格不存在");
        Map<String, String> sel = new LinkedHashMap<>();
        try {
            for (JsonElement e : new JsonParser().parse(p(p, "vals")).getAsJsonArray()) {
                sel.put(e.getAsJsonArray().get(0).getAsString(), e.getAsJsonArray().get(1).getAsString());
            }
        } catch (RuntimeException e) {
            throw fail("规格参数不正确");
        }
        Map<String, Map<String, String>> cs = combos(p(p, "product"), p(p, "store"));
        int len = toInt(p(p, "len"), sp.getAsJsonArray("attrs").size());
        if (sel.size() >= len) {
            for (Map.Entry<String, Map<String, String>> c : cs.entrySet()) {
                if (matches(c.getValue(), sel)) return o("goods", c.getKey(), "can_use", new JsonArray());
            }
            return o("goods", "", "can_use", new JsonArray());
        }
        JsonArray can = new JsonArray();
        boolean any = false;
        for (Map<String, String> c : cs.values()) any |= matches(c, sel);
        if (any) {
            for (JsonElement e : sp.getAsJsonArray("attrs")) {
                String aid = s(e.getAsJsonObject(), "attr_id");
                for (JsonElement v : e.getAsJsonObject().getAsJsonArray("vals")) {
                    Map<String, String> t = new HashMap<>(sel);
                    t.put(aid, s(v.getAsJsonObject(), "val_id"));
                    boolean ok = false;
                    for (Map<String, String> c : cs.values()) ok |= matches(c, t);
                    can.add(o("attr_id", aid, "val_id", s(v.getAsJsonObject(), "val_id"), "disabled", ok ? "0" : "1"));
                }
            }
        }
        return o("goods", "", "can_use", can);
    }

    static JsonObject commentDto(JsonObject c) {
        return o("goods_id", s(c, "goods_id"), "user_name", s(c, "user_name"), "content", s(c, "content"),
                "points", s(c, "points"), "create_time", s(c, "create_time"), "reply_content", s(c, "reply_content"));
    }

    JsonObject goodsComment(Map<String, String> p) {
        goods(p(p, "goods"));
        JsonArray a = new JsonArray();
        for (JsonObject c : page(goodsComments(p(p, "goods")), p, "offset")) a.add(commentDto(c));
        return o("comments", a);
    }

    JsonObject article(JsonObject ar) {
        JsonObject r = pub(ar);
        r.remove("goods");
        r.addProperty("create_time", String.valueOf(t0 + ar.get("create_time").getAsLong()));
        r.addProperty("is_display", "1");
        for (JsonElement e : seed.getAsJsonArray("article_types")) {
            if (s(e.getAsJsonObject(), "type_id").equals(s(ar, "type_id"))) r.addProperty("name", s(e.getAsJsonObject(), "name"));
        }
        return r;
    }

    JsonObject articles(Map<String, String> p, String goodsId) {
        List<JsonObject> as = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("articles")) {
            JsonObject ar = e.getAsJsonObject();
            if (goodsId != null) {
                if (ar.getAsJsonArray("goods").contains(new JsonPrimitive(goodsId))) as.add(ar);
            } else if (p(p, "type").isEmpty() || p(p, "type").equals(s(ar, "type_id"))) {
                as.add(ar);
            }
        }
        Collections.reverse(as);
        JsonArray a = new JsonArray();
        for (JsonObject ar : goodsId != null ? as : page(as, p, "offset")) a.add(article(ar));
        return o("articles", a);
    }

    JsonObject articleById(String id) {
        for (JsonElement e : seed.getAsJsonArray("articles")) {
            if (s(e.getAsJsonObject(), "article_id").equals(id)) return article(e.getAsJsonObject());
        }
        return null;
    }

    // ------------------------------------------------------------------ collect

    JsonObject collect(String path, Map<String, String> p) {
        User u = auth(p, "token");
        if (path.endsWith("/edit")) {
            String id = s(goods(p(p, "goods")), "goods_id");
            if (!u.collects.remove(id)) u.collects.add(id);
            return o("favorite", u.collects.contains(id) ? "1" : "0");
        }
        if (path.endsWith("/del")) {
            for (String id : p(p, "goods").split(",")) u.collects.remove(id.trim());
            return o();
        }
        List<JsonObject> gs = new ArrayList<>();
        for (String id : u.collects) gs.add(0, goods.get(id));
        JsonArray a = goodsList(page(gs, p, "offset"), u, "");
        for (JsonElement e : a) e.getAsJsonObject().addProperty("favorites_id", e.getAsJsonObject().get("goods_id").getAsString());
        return o("collects", a);
    }

    // ------------------------------------------------------------------ cart and pricing

    LinkedHashMap<String, Integer> cart(User u, String store) {
        store(store);
        LinkedHashMap<String, Integer> c = u.carts.get(store);
        if (c == null) u.carts.put(store, c = new LinkedHashMap<>());
        return c;
    }

    JsonObject shopEdit(String path, Map<String, String> p) {
        User u = auth(p, "token");
        LinkedHashMap<String, Integer> c = cart(u, p(p, "store"));
        if (path.endsWith("/add")) {
            JsonObject g = goods(p(p, "goods"));
            String id = s(g, "goods_id");
            if (!soldIn(g, p(p, "store"))) throw fail("本店暂无此商品");
            int n = toInt(p(p, "count"), 1);
            if (n < 1) throw fail("数量不正确");
            if (stock.get(id) < 1) throw fail("商品已售罄");
            Integer old = c.get(id);
            c.put(id, Math.min(stock.get(id), (old == null ? 0 : old) + n));
        } else if (path.endsWith("/edit")) {
            JsonArray lines;
            try {
                lines = new JsonParser().parse(p(p, "goods")).getAsJsonArray();
            } catch (RuntimeException e) {
                throw fail("商品参数不正确");
            }
            for (JsonElement e : lines) {
                String id = s(e.getAsJsonObject(), "goods_id");
                int n = toInt(s(e.getAsJsonObject(), "goods_nums"), 0);
                goods(id);
                if (n <= 0) c.remove(id);
                else c.put(id, Math.min(Math.max(1, stock.get(id)), n));
            }
        } else {
            c.remove(p(p, "goods"));
        }
        return o();
    }

    JsonObject shopList(Map<String, String> p) {
        User u = auth(p, "token");
        String store = p(p, "store");
        LinkedHashMap<String, Integer> c = cart(u, store);
        JsonArray groups = new JsonArray();
        Set<String> done = new HashSet<>();
        List<JsonObject> heads = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("promotions")) heads.add(e.getAsJsonObject());
        heads.add(null);
        for (JsonObject pr : heads) {
            JsonArray list = new JsonArray();
            for (Map.Entry<String, Integer> l : c.entrySet()) {
                if (done.contains(l.getKey())) continue;
                if (pr != null && !pr.getAsJsonArray("goods").contains(new JsonPrimitive(l.getKey()))) continue;
                done.add(l.getKey());
                JsonObject d = goodsDto(goods.get(l.getKey()), u, store);
                d.addProperty("goods_nums", String.valueOf(l.getValue()));
                list.add(d);
            }
            if (list.size() == 0) continue;
            JsonObject title = pr == null ? o("type", "", "content", "", "name", "", "id", 0)
                    : o("type", "0".equals(s(pr, "type")) ? "满减" : "折扣", "content", s(pr, "name"), "name", s(pr, "name"),
                    "id", toInt(s(pr, "favourable_id"), 0));
            groups.add(o("title", title, "list", list));
        }
        return o("car_list", groups);
    }

    /** The posted {"goods_id":count} map of selected lines. */
    LinkedHashMap<String, Integer> lines(String json) {
        LinkedHashMap<String, Integer> r = new LinkedHashMap<>();
        if (json.isEmpty()) return r;
        try {
            for (Map.Entry<String, JsonElement> e : new JsonParser().parse(json).getAsJsonObject().entrySet()) {
                goods(e.getKey());
                int n = e.getValue().getAsInt();
                if (n > 0) r.put(e.getKey(), n);
            }
        } catch (Fail f) {
            throw f;
        } catch (RuntimeException e) {
            throw fail("商品参数不正确");
        }
        return r;
    }

    /** PriceDto for the lines in a store: subtotal, promotions, amount and postage. */
    JsonObject counts(JsonObject st, Map<String, Integer> ls) {
        BigDecimal count = BigDecimal.ZERO, fav = BigDecimal.ZERO;
        for (Map.Entry<String, Integer> l : ls.entrySet()) count = count.add(price(goods.get(l.getKey())).multiply(BigDecimal.valueOf(l.getValue())));
        JsonArray favlist = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("promotions")) {
            JsonObject pr = e.getAsJsonObject();
            BigDecimal sub = BigDecimal.ZERO;
            for (Map.Entry<String, Integer> l : ls.entrySet()) {
                if (pr.getAsJsonArray("goods").contains(new JsonPrimitive(l.getKey()))) {
                    sub = sub.add(price(goods.get(l.getKey())).multiply(BigDecimal.valueOf(l.getValue())));
                }
            }
            if (sub.signum() == 0 || sub.compareTo(m(s(pr, "min"))) < 0) continue;
            BigDecimal off = "0".equals(s(pr, "type")) ? m(s(pr, "value"))
                    : sub.subtract(sub.multiply(m(s(pr, "value")))).setScale(2, RoundingMode.HALF_UP);
            fav = fav.add(off);
            favlist.add(o("favourable_id", s(pr, "favourable_id"), "name", s(pr, "name"), "type", s(pr, "type"),
                    "counts", money(off), "min_price", s(pr, "min"), "discount", s(pr, "value")));
        }
        BigDecimal amount = count.subtract(fav).max(BigDecimal.ZERO);
        boolean free = ls.isEmpty() || amount.compareTo(m(s(st, "postage_count"))) >= 0;
        return o("count", money(count), "favprice", money(fav), "favlist", favlist, "amount", money(amount),
                "postage", free ? "0" : s(st, "postage"), "postage_old", s(st, "postage"),
                "postage_count", s(st, "postage_count"));
    }

    JsonArray giftsOf(JsonObject g, int n, boolean take) {
        JsonArray a = new JsonArray();
        JsonObject gift = g.getAsJsonObject("gift");
        if (gift == null) return a;
        String gid = s(gift, "goods_id");
        int k = Math.min(n / gift.get("buy").getAsInt() * gift.get("give").getAsInt(), stock.get(gid));
        if (k <= 0) return a;
        if (take) stock.put(gid, stock.get(gid) - k);
        JsonObject gg = goods.get(gid);
        a.add(o("goods_id", gid, "goods_code", gid, "goods_name", s(gg, "goods_name"), "goods_nums", String.valueOf(k),
                "thumbnail", "upload/goods/" + gid + "_s.jpg", "goods_price", "0.00", "sale_price", "0.00",
                "promotion_num", "0", "is_sales", "0", "is_comment", "1"));
        return a;
    }

    JsonObject account(String path, Map<String, String> p) {
        User u = auth(p, "token");
        JsonObject st = store(p(p, "store"));
        LinkedHashMap<String, Integer> ls = lines(p(p, "goods"));
        if (path.endsWith("/account")) return o("counts", counts(st, ls));
        JsonArray a = new JsonArray();
        for (Map.Entry<String, Integer> l : ls.entrySet()) {
            JsonObject g = goods.get(l.getKey());
            JsonObject d = goodsDto(g, u, p(p, "store"));
            d.addProperty("goods_nums", String.valueOf(l.getValue()));
            d.add("gifts", giftsOf(g, l.getValue(), false));
            a.add(d);
        }
        return o("order_goods", a, "counts", counts(st, ls));
    }

    // ------------------------------------------------------------------ orders

    JsonObject order(User u, String id) {
        JsonObject ord = orders.get(id);
        if (ord == null || (u != null && ord.get("_user").getAsInt() != u.id)) throw fail("订单不存在");
        return ord;
    }

    static void track(JsonObject ord, String text) {
        ord.getAsJsonArray("_track").add(o("record_id", String.valueOf(ord.getAsJsonArray("_track").size() + 1),
                "content", text, "create_time", String.valueOf(now())));
    }

    JsonObject orderAdd(Map<String, String> p) {
        User u = auth(p, "token");
        String key = new java.util.TreeMap<>(p).toString();
        if (key.equals(u.lastOrderKey) && now() - u.lastOrderTime < 5 && orders.containsKey(u.lastOrderId)) {
            return o("order_info", pub(orders.get(u.lastOrderId)));
        }
        String storeId = p(p, "store");
        JsonObject st = store(storeId);
        JsonObject addr = null;
        for (JsonObject a : u.addresses) if (s(a, "address_id").equals(p(p, "addr"))) addr = a;
        if (addr == null) throw fail("请选择收货地址");
        JsonObject pt = addr.getAsJsonObject("point");
        if (!inPolygon(pt.get("lng").getAsDouble(), pt.get("lat").getAsDouble(), st.getAsJsonArray("fence"))) {
            throw fail("收货地址不在配送范围内");
        }
        LinkedHashMap<String, Integer> ls = lines(p(p, "goods"));
        if (ls.isEmpty()) throw fail("请选择商品");
        for (Map.Entry<String, Integer> l : ls.entrySet()) {
            JsonObject g = goods.get(l.getKey());
            if (!soldIn(g, storeId)) throw fail("本店暂无" + s(g, "goods_name"));
            if (stock.get(l.getKey()) < l.getValue()) throw fail(s(g, "goods_name") + "库存不足");
            if (flashOn(g) && l.getValue() > g.getAsJsonObject("flash").get("num").getAsInt()) {
                throw fail(s(g, "goods_name") + "超出限购数量");
            }
        }
        JsonObject c = counts(st, ls);
        BigDecimal amount = m(s(c, "amount")), redAmount = BigDecimal.ZERO;
        JsonObject red = null;
        if (!p(p, "red").isEmpty()) {
            red = findRed(u, p(p, "red"));
            if (!usable(red) || !"1".equals(s(red, "type")) || m(s(red, "use_limit")).compareTo(amount) > 0) {
                throw fail("该红包不可用");
            }
            redAmount = m(s(red, "amount")).min(amount);
        }
        String remark = p(p, "remark");
        if (remark.length() > 24) throw fail("备注过长");
        JsonArray lines = new JsonArray();
        for (Map.Entry<String, Integer> l : ls.entrySet()) {
            JsonObject g = goods.get(l.getKey());
            lines.add(o("goods_id", l.getKey(), "goods_code", l.getKey(), "goods_name", s(g, "goods_name"),
                    "goods_nums", String.valueOf(l.getValue()), "goods_price", money(price(g)),
                    "thumbnail", "upload/goods/" + l.getKey() + "_s.jpg", "is_comment", "0",
                    "gifts", giftsOf(g, l.getValue(), true)));
            stock.put(l.getKey(), stock.get(l.getKey()) - l.getValue());
            sales.put(l.getKey(), sales.get(l.getKey()) + l.getValue());
        }
        if (red != null) {
            red.addProperty("_state", "used");
        }
        int id = nextId++;
        String areaName = areaName(s(addr, "area_id"));
        JsonObject ord = o("order_id", String.valueOf(id),
                "order_no", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + id,
                "status", "0", "sendtype", p(p, "sendtype").isEmpty() ? "1" : p(p, "sendtype"),
                "pay_type", p(p, "paytype").isEmpty() ? "0" : p(p, "paytype"),
                "accept_name", s(addr, "contact"), "mobile", s(addr, "telephone"),
                "address", s(addr, "address") + s(addr, "ainfo"), "area_name", areaName,
                "order_amount", s(c, "count"), "promotions", s(c, "favprice"), "use_red_amount", money(redAmount),
                "pay_discount", "0.00", "postage", s(c, "postage"), "real_amount", money(amount.subtract(redAmount)),
                "remark", remark, "sendtime", p(p, "sendtime"), "create_time", String.valueOf(now()), "pay_time", "",
                "is_comment", "0", "goods", lines, "_user", u.id, "_store", storeId, "_red", p(p, "red"),
                "_track", new JsonArray());
        orders.put(String.valueOf(id), ord);
        u.lastOrderKey = key;
        u.lastOrderTime = now();
        u.lastOrderId = String.valueOf(id);
        track(ord, "订单已提交，等待付款");
        LinkedHashMap<String, Integer> cart = cart(u, storeId);
        for (String gid : ls.keySet()) cart.remove(gid);
        return o("order_info", pub(ord));
    }

    JsonObject balancePay(Map<String, String> p) {
        User u = auth(p, "token");
        JsonObject ord = order(u, p(p, "order"));
        if (!"0".equals(s(ord, "status"))) throw fail("订单状态不允许支付");
        if (u.payPwd.isEmpty()) throw fail("请先设置支付密码");
        if (!u.payPwd.equals(p(p, "payPwd"))) throw fail("支付密码错误");
        BigDecimal total = m(s(ord, "real_amount")).add(m(s(ord, "postage")));
        if (u.over.compareTo(total) < 0) throw fail("余额不足");
        u.over = u.over.subtract(total);
        u.cost = u.cost.add(total);
        record(u, "0", "余额支付", total);
        ord.addProperty("status", "1");
        ord.addProperty("real_amount", money(total));
        ord.addProperty("pay_time", String.valueOf(now()));
        track(ord, "订单已支付，等待发货");
        return o("order_info", pub(ord), "user", o("over", money(u.over)));
    }

    /** The operator's step: a paid order is shipped, a shipped one signed. */
    JsonObject advance(Map<String, String> p) {
        JsonObject ord = order(null, p(p, "order_id"));
        String st = s(ord, "status");
        if ("0".equals(st)) throw fail("订单未支付");
        if (st.matches("[1-4]")) {
            ord.addProperty("status", "5");
            track(ord, "商品已出库，配送员正在配送中");
        } else if ("5".equals(st)) {
            ord.addProperty("status", "6");
            track(ord, "订单已签收，感谢您的购买");
        } else {
            throw fail("订单已完成");
        }
        return o("order_info", pub(ord));
    }

    List<JsonObject> ordersOf(User u, String type) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject ord : orders.values()) {
            if (ord.get("_user").getAsInt() != u.id) continue;
            String st = s(ord, "status");
            boolean in;
            if ("pay".equals(type)) in = "0".equals(st);
            else if ("ship".equals(type)) in = st.matches("[1-4]");
            else if ("sign".equals(type)) in = "5".equals(st);
            else if ("comment".equals(type)) in = "6".equals(st) && uncommented(ord);
            else in = true;
            if (in) r.add(0, ord);
        }
        return r;
    }

    static boolean uncommented(JsonObject ord) {
        for (JsonElement g : ord.getAsJsonArray("goods")) if ("0".equals(s(g.getAsJsonObject(), "is_comment"))) return true;
        return false;
    }

    JsonObject orderList(Map<String, String> p) {
        User u = auth(p, "token");
        JsonArray a = new JsonArray();
        for (JsonObject ord : page(ordersOf(u, p(p, "type")), p, "page")) a.add(pub(ord));
        return o("order_list", a);
    }

    JsonObject orderNums(Map<String, String> p) {
        User u = auth(p, "token");
        return o("order", o("un_pay", ordersOf(u, "pay").size(), "un_ship", ordersOf(u, "ship").size(),
                "un_sign", ordersOf(u, "sign").size(), "un_comment", ordersOf(u, "comment").size()));
    }

    JsonObject orderTrack(Map<String, String> p) {
        JsonArray t = order(auth(p, "token"), p(p, "order")).getAsJsonArray("_track");
        JsonArray a = new JsonArray();
        for (int i = t.size() - 1; i >= 0; i--) a.add(t.get(i).deepCopy());
        return o("order_status", a);
    }

    JsonObject noComment(Map<String, String> p) {
        User u = auth(p, "token");
        JsonArray a = new JsonArray();
        for (JsonObject ord : ordersOf(u, "comment")) {
            for (JsonElement e : ord.getAsJsonArray("goods")) {
                JsonObject g = e.getAsJsonObject();
                if (!"0".equals(s(g, "is_comment"))) continue;
                a.add(o("goods_id", s(g, "goods_id"), "goods_code", s(g, "goods_code"), "goods_name", s(g, "goods_name"),
                        "thumbnail", s(g, "thumbnail"), "goods_price", s(g, "goods_price"), "order_id", s(ord, "order_id")));
            }
        }
        return o("goods_list", a);
    }

    JsonObject commentAdd(Map<String, String> p) {
        User u = auth(p, "token");
        JsonObject ord = order(u, p(p, "order"));
        if (!"6".equals(s(ord, "status")) && !"7".equals(s(ord, "status"))) throw fail("订单尚未完成，不能评价");
        JsonObject line = null;
        for (JsonElement e : ord.getAsJsonArray("goods")) if (s(e.getAsJsonObject(), "goods_code").equals(p(p, "goods"))) line = e.getAsJsonObject();
        if (line == null) throw fail("订单中没有该商品");
        if (!"0".equals(s(line, "is_comment"))) throw fail("该商品已评价");
        int star;
        try {
            star = Math.round(Float.parseFloat(p(p, "star")));
        } catch (RuntimeException e) {
            star = 5;
        }
        star = Math.max(1, Math.min(5, star));
        line.addProperty("is_comment", "1");
        comments.add(o("goods_id", s(line, "goods_id"), "user_name", masked(u), "content", p(p, "content"),
                "points", String.valueOf(star), "create_time", String.valueOf(now()), "reply_content", "",
                "_user", u.id, "_order", s(ord, "order_id")));
        return o();
    }

    JsonObject myComments(Map<String, String> p) {
        User u = auth(p, "token");
        LinkedHashMap<String, JsonObject> groups = new LinkedHashMap<>();
        for (int i = comments.size() - 1; i >= 0; i--) {
            JsonObject c = comments.get(i);
            if (!c.has("_user") || c.get("_user").getAsInt() != u.id) continue;
            String gid = s(c, "goods_id");
            JsonObject grp = groups.get(gid);
            if (grp == null) {
                groups.put(gid, grp = o("goods_id", gid, "goods_name", s(goods.get(gid), "goods_name"),
                        "thumbnail", "upload/goods/" + gid + "_s.jpg", "comments", new JsonArray()));
            }
            JsonObject item = commentDto(c);
            item.addProperty("thumbnail", "upload/goods/" + gid + "_s.jpg");
            grp.getAsJsonArray("comments").add(item);
        }
        JsonArray a = new JsonArray();
        for (JsonObject g : page(new ArrayList<>(groups.values()), p, "offset")) a.add(g);
        return o("comments", a);
    }

    static String masked(User u) {
        return u.name.isEmpty() ? u.phone.substring(0, 3) + "****" + u.phone.substring(7) : u.name.charAt(0) + "**";
    }

    JsonObject shareOrder(Map<String, String> p) {
        JsonObject ord = order(auth(p, "token"), p(p, "order"));
        return o("info", o("url", "http://www.shop-app.example/site/ordershare?order_no=" + s(ord, "order_no"),
                "red_info", o("title", "分享订单，好友领红包", "img", "upload/share/order.png")));
    }

    // ------------------------------------------------------------------ red packets

    JsonObject template(String id) {
        for (JsonElement e : seed.getAsJsonArray("red_templates")) {
            if (s(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        }
        throw fail("红包不存在");
    }

    JsonObject grantRed(User u, String templateId) {
        JsonObject t = template(templateId);
        long n = now();
        JsonObject red = o("record_id", String.valueOf(nextId++), "type", s(t, "type"), "red_name", s(t, "red_name"),
                "amount", s(t, "amount"), "use_limit", s(t, "use_limit"), "create_time", String.valueOf(n),
                "invalid_time", String.valueOf(n + t.get("valid_day").getAsLong() * 86400), "_state", "unused");
        u.reds.add(0, red);
        return red;
    }

    JsonObject findRed(User u, String id) {
        for (JsonObject r : u.reds) if (s(r, "record_id").equals(id)) return r;
        throw fail("红包不存在");
    }

    static boolean usable(JsonObject red) {
        return "unused".equals(s(red, "_state")) && Long.parseLong(s(red, "invalid_time")) > now();
    }

    JsonObject redCheck() {
        return o("has_red", o("red_time", redTime, "server_time", String.valueOf(now())));
    }

    JsonObject redGet(Map<String, String> p) {
        User u = auth(p, "token");
        if (redTime.isEmpty() || Long.parseLong(redTime) > now()) throw fail("活动暂未开始");
        JsonObject act = seed.getAsJsonObject("red_activity");
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        if (!day.equals(u.shakeDay)) {
            u.shakeDay = day;
            u.shakes = 0;
        }
        if (u.shakes >= act.get("daily_shakes").getAsInt()) {
            return o("get_red", o("money", "0", "msg", "今天的机会已用完，明天再来吧"));
        }
        u.shakes++;
        if (u.shakes > 1 && random.nextDouble() >= act.get("win_rate").getAsDouble()) {
            return o("get_red", o("money", "0", "msg", "很遗憾，没有摇中红包"));
        }
        JsonArray ts = act.getAsJsonArray("templates");
        JsonObject red = grantRed(u, ts.get(random.nextInt(ts.size())).getAsString());
        return o("get_red", o("money", m(s(red, "amount")).stripTrailingZeros().toPlainString(),
                "msg", "恭喜您获得" + s(red, "red_name"), "record_id", s(red, "record_id"),
                "red_name", s(red, "red_name"), "type", s(red, "type")));
    }

    static JsonObject redDto(JsonObject red) {
        JsonObject r = pub(red);
        r.addProperty("is_used", "unused".equals(s(red, "_state")) ? "0" : "1");
        return r;
    }

    JsonObject redList(Map<String, String> p) {
        User u = auth(p, "token");
        boolean history = "history".equals(p(p, "status"));
        List<JsonObject> rs = new ArrayList<>();
        for (JsonObject r : u.reds) {
            if (!p(p, "type").isEmpty() && !p(p, "type").equals(s(r, "type"))) continue;
            if (usable(r) != history) rs.add(r);
        }
        JsonArray a = new JsonArray();
        for (JsonObject r : page(rs, p, "offset")) a.add(redDto(r));
        return o("red_list", a, "server_time", String.valueOf(now()));
    }

    JsonObject redUseList(Map<String, String> p) {
        User u = auth(p, "token");
        BigDecimal price = m(p(p, "cart_price"));
        List<JsonObject> ok = new ArrayList<>(), no = new ArrayList<>();
        for (JsonObject r : u.reds) {
            if (!usable(r) || !"1".equals(s(r, "type"))) continue;
            (m(s(r, "use_limit")).compareTo(price) <= 0 ? ok : no).add(r);
        }
        JsonArray a = new JsonArray();
        for (JsonObject r : ok) {
            JsonObject d = redDto(r);
            d.addProperty("used", "1");
            a.add(d);
        }
        for (JsonObject r : no) {
            JsonObject d = redDto(r);
            d.addProperty("used", "0");
            a.add(d);
        }
        return o("use_red", a, "server_time", String.valueOf(now()));
    }

    JsonObject redRecharge(Map<String, String> p) {
        User u = auth(p, "token");
        JsonObject red = findRed(u, p(p, "user_red_id"));
        if (!"3".equals(s(red, "type")) || !usable(red)) throw fail("该红包不可激活");
        red.addProperty("_state", "activated");
        BigDecimal amount = m(s(red, "amount"));
        u.over = u.over.add(amount);
        record(u, "1", "现金红包", amount);
        return o("user", o("over", money(u.over)));
    }

    JsonObject redOverdue(Map<String, String> p) {
        User u = auth(p, "token");
        int n = 0;
        for (JsonObject r : u.reds) if (usable(r) && Long.parseLong(s(r, "invalid_time")) - now() < 86400) n++;
        return o("expire_red", o("count", String.valueOf(n)));
    }

    JsonObject redExchange(Map<String, String> p) {
        User u = auth(p, "token");
        String code = p(p, "red_code");
        for (JsonElement e : seed.getAsJsonArray("exchange_codes")) {
            if (!s(e.getAsJsonObject(), "red_code").equalsIgnoreCase(code) || code.isEmpty()) continue;
            String key = s(e.getAsJsonObject(), "red_code");
            if (u.usedCodes.contains(key)) throw fail("您已兑换过该兑换码");
            u.usedCodes.add(key);
            return o("get_red", redDto(grantRed(u, s(e.getAsJsonObject(), "template"))));
        }
        throw fail("兑换码无效");
    }

    // ------------------------------------------------------------------ invites

    JsonObject inviteInfo(Map<String, String> p) {
        User u = auth(p, "token");
        JsonObject t = template(s(seed, "invite_red"));
        return o("info", o("user_id", String.valueOf(u.id), "url", "http://www.shop-app.example/site/invite?uid=" + u.id,
                "red_info", o("id", s(t, "id"), "title", "邀请好友注册，即得" + s(t, "red_name"), "img", "upload/share/invite.png",
                        "ihimg", "upload/share/invite_head.png", "red_amount", s(t, "amount"), "use_limit", s(t, "use_limit"),
                        "valid_day", String.valueOf(t.get("valid_day").getAsInt()), "invite_times", String.valueOf(u.invites.size()))));
    }

    JsonObject inviteLogs(Map<String, String> p) {
        User u = auth(p, "token");
        JsonArray a = new JsonArray();
        for (JsonObject i : u.invites) a.add(i.deepCopy());
        return o("res", a);
    }

    // ------------------------------------------------------------------ AMap place search

    JsonObject placeText(Map<String, String> p) {
        String[] kws = p(p, "keywords").split("[\\s|]+");
        List<JsonObject> pois = new ArrayList<>();
        for (JsonObject st : stores.values()) {
            List<String> path = areaPath(s(st, "area_id"));
            JsonObject c = st.getAsJsonObject("center_point");
            pois.add(poi("S" + s(st, "store_id"), s(st, "store_name"), s(st, "address"),
                    c.get("lng").getAsDouble(), c.get("lat").getAsDouble(), s(st, "area_id"), path));
        }
        for (JsonElement e : seed.getAsJsonArray("areas")) {
            String id = s(e.getAsJsonObject(), "area_id");
            double lng = 0, lat = 0;
            int n = 0;
            for (JsonObject st : stores.values()) {
                for (JsonObject a = area(s(st, "area_id")); a != null; a = area(s(a, "parent_id"))) {
                    if (s(a, "area_id").equals(id)) {
                        lng += st.getAsJsonObject("center_point").get("lng").getAsDouble();
                        lat += st.getAsJsonObject("center_point").get("lat").getAsDouble();
                        n++;
                    }
                }
            }
            if (n == 0) continue;
            List<String> path = areaPath(id);
            pois.add(poi("A" + id, s(e.getAsJsonObject(), "area_name"), areaName(id), lng / n, lat / n, id, path));
        }
        List<JsonObject> hit = new ArrayList<>();
        for (JsonObject poi : pois) {
            String text = s(poi, "name") + " " + s(poi, "address");
            for (String k : kws) {
                if (!k.isEmpty() && text.contains(k)) {
                    hit.add(poi);
                    break;
                }
            }
        }
        Map<String, String> pg = new HashMap<>();
        pg.put("limit", p(p, "offset").isEmpty() ? "20" : p(p, "offset"));
        pg.put("page", p(p, "page"));
        JsonArray a = new JsonArray();
        for (JsonObject poi : page(hit, pg, "page")) a.add(poi);
        return o("status", "1", "info", "OK", "infocode", "10000", "count", String.valueOf(hit.size()),
                "suggestion", o("keywords", new JsonArray(), "cities", new JsonArray()), "pois", a);
    }

    static JsonObject poi(String id, String name, String address, double lng, double lat, String adcode, List<String> path) {
        return o("id", id, "name", name, "type", "", "typecode", "", "address", address,
                "location", String.format("%.6f,%.6f", lng, lat), "tel", "",
                "pname", path.isEmpty() ? "" : path.get(0), "cityname", path.size() < 2 ? "" : path.get(1),
                "adname", path.size() < 3 ? "" : path.get(2), "adcode", adcode, "citycode", "");
    }

    // ------------------------------------------------------------------ dispatch

    /** The JSON data of an API path, or null when the path is unknown. Throws Fail for a refusal. */
    JsonObject handle(String path, Map<String, String> p) {
        switch (path) {
            case "/v2/assist/captchav": return captchav(p);
            case "/v2/account/register": return register(p);
            case "/v2/account/login": return login(p);
            case "/v2/account/password": return password(p);
            case "/v2/account/captchaPassword": return captchaPassword(p);
            case "/v2/user/paypwd": return payPwd(p);
            case "/v2/account/profile": return profile(p);
            case "/v2/address/list":
            case "/v2/address/add":
            case "/v2/address/update":
            case "/v2/address/del": return address(path, p);
            case "/v2/assist/areas": return areas(p);
            case "/v2/assist/banner": return list("banner", "banners", null, null);
            case "/v2/assist/categoryCommend": return list("category_commend", "category_commend", null, null);
            case "/v2/assist/category": return list("category", "categories", "parent_id", p(p, "parent").isEmpty() ? "0" : p(p, "parent"));
            case "/v2/assist/brand": return list("brands", "brands", null, null);
            case "/v2/article/type": return list("article_sorts", "article_types", "parent_id", p(p, "parent").isEmpty() ? "0" : p(p, "parent"));
            case "/v2/article/hot": return articles(p, null);
            case "/v2/goods/article": return articles(p, s(goods(p(p, "goods")), "goods_id"));
            case "/v2/goods/hot": return hot(p);
            case "/v2/goods/commend": return commend(p);
            case "/v2/goods/search": return search(p);
            case "/v2/goods/info": return info(p);
            case "/v2/goods/norm": return norm(p);
            case "/v2/goods/normsearch": return normSearch(p);
            case "/v2/goods/comment": return goodsComment(p);
            case "/v2/shop/add":
            case "/v2/shop/edit":
            case "/v2/shop/del": return shopEdit(path, p);
            case "/v2/shop/list": return shopList(p);
            case "/app/account":
            case "/app/account2": return account(path, p);
            case "/v2/collect/edit":
            case "/v2/collect/del":
            case "/v2/collect/list": return collect(path, p);
            case "/app/orderadd": return orderAdd(p);
            case "/v2/order/balancepay": return balancePay(p);
            case "/v2/order/list": return orderList(p);
            case "/v2/order/info": return o("order_info", pub(order(auth(p, "token"), p(p, "order"))));
            case "/v2/order/track": return orderTrack(p);
            case "/v2/order/nums": return orderNums(p);
            case "/v2/share/order": return shareOrder(p);
            case "/v2/goods/noComment": return noComment(p);
            case "/v2/comment/add": return commentAdd(p);
            case "/v2/comment/list": return myComments(p);
            case "/alipay/apay":
            case "/wxpay/apay":
            case "/unionpay/apay": return orderPayParams(path, p);
            case "/v2/assist/payment": return list("payment", "payment", null, null);
            case "/v2/assist/time": return o("time", String.valueOf(now()), "server_time", String.valueOf(now()));
            case "/v2/account/redCheck": return redCheck();
            case "/v2/account/redGet": return redGet(p);
            case "/v2/account/redList": return redList(p);
            case "/v2/account/redRecharge": return redRecharge(p);
            case "/v2/account/redOverdue": return redOverdue(p);
            case "/v2/account/redUseList": return redUseList(p);
            case "/v2/account/redOperateget": return redExchange(p);
            case "/v2/account/over": return over(p);
            case "/v2/account/record": return records(p);
            case "/v2/account/rechargeList": auth(p, "token"); return list("recharge", "recharge", null, null);
            case "/public/rechargeapi": return rechargeCard(p);
            case "/alipay/recharge":
            case "/wxpay/recharge":
            case "/unionpay/recharge": return rechargeParams(path, p);
            case "/v2/invite/info": return inviteInfo(p);
            case "/v2/invite/logs": return inviteLogs(p);
            case "/v2/cnf/list": return cnf();
            case "/v2/assist/update": return update(p);
            case "/v2/store/fence": return fences();
            case "/v2/store/allstores": return allStores();
            case "/operator/advance": return advance(p);
            default: return null;
        }
    }
}
