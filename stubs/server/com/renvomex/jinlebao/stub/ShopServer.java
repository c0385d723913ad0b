/*
 * Stub shop server (test code, not part of the app): a small working stand-in for the app's shop
 * server, on the JDK's com.sun.net.httpserver and Gson. It listens on 127.0.0.1 and answers
 * requests in proxy form (absolute URL), so the JVM settings
 *     -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>
 * send every host the app names (api.shop-app.example, www.shop-app.example, the image, page and
 * captcha hosts, restapi.amap.com) here. State lives in memory, loaded at start from seed.json
 * beside this file (read from the classpath, else from stubs/server/... under the working folder).
 *
 * Start: mvn -q test-compile exec:java [-Dexec.args=PORT]   (prints the port and the proxy settings)
 *
 * Test API:
 *     ShopServer s = ShopServer.start(0);   // 0 = a free port
 *     s.port();                             // the port to put in http.proxyPort
 *     s.lastSms("13800138000");             // the last SMS code sent to that phone, or null
 *     s.captchaAnswer(imgToken);            // the answer of the image captcha for that imgToken
 *     s.advance(orderId);                   // the operator request below, without HTTP
 *     s.setRedTime(epochSeconds);           // when the red-packet (shake) activity starts; "" = none
 *     s.setUpdate(22, info, file);          // the newest app version the server offers (seed: "update")
 *     s.seed();                             // a copy of the seed data (exchange codes, recharge cards...)
 *     s.answer("/v2/shop/list", data);      // that path answers this data from now on
 *     s.fail("/v2/store/allstores");        // that path answers status 500, 300 ms late (null = none)
 *     s.stop();
 *
 * Operator request (the app never calls it; the back office is not rebuilt):
 *     POST or GET /operator/advance?order_id=N  (any host)
 * moves a paid order on: paid (status 1) -> shipped (5) -> signed (6), adding a logistics record
 * each time. Unpaid orders are paid from the balance with POST /v2/order/balancepay.
 *
 * Seed (seed.json): stores 1 (Shanghai, fence around 121.4737,31.2304), 2 (Shanghai Zhangjiang,
 * around 121.60,31.20) and 3 (Beijing, around 116.4109,39.9136); goods 4/5/6 are the specs of
 * product 100 (5 has three pictures, the others two), goods 1 is on flash sale (with four comments), 3 brings a gift,
 * 9 is sold out, 10 is only in store 2;
 * exchange codes JLB2026 and CASH888; recharge cards JLB0001/123456, JLB0002/654321, JLB0003/111111;
 * user 13800138000 / a123456, pay password 123456, balance 500.00, default address id 4 in store 1.
 *
 * Replies: JSON {"status":200,"error":"","data":{...}}; a missing or unknown token gives status 400,
 * other refusals status 500 with a short Chinese error. SMS codes (6 random digits) are printed to
 * stdout. GET /v2/assist/imgCaptcha?imgToken=... (any host) draws an addition problem into a PNG.
 * Other image paths answer a plain PNG; /site/articleshow and the goods pages answer HTML.
 */
package com.renvomex.jinlebao.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ShopServer {

    private final HttpServer http;
    private final ExecutorService pool;
    private final Shop shop;
    private final Map<String, JsonObject> answers = new HashMap<>();

    private ShopServer(HttpServer http, ExecutorService pool, Shop shop) {
        this.http = http;
        this.pool = pool;
        this.shop = shop;
    }

    /** Starts a server with fresh state from the seed on 127.0.0.1:port (0 = a free port). */
    public static ShopServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Shop shop = new Shop(loadSeed());
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService pool = Executors.newCachedThreadPool();
        final ShopServer s = new ShopServer(http, pool, shop);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                s.serve(ex);
            }
        });
        http.setExecutor(pool);
        http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public String lastSms(String phone) {
        synchronized (shop) {
            return shop.sms.get(phone);
        }
    }

    public String captchaAnswer(String imgToken) {
        synchronized (shop) {
            return shop.captchaAnswer(imgToken);
        }
    }

    /** The operator step for an order (see the top); returns the new status. */
    public String advance(String orderId) {
        Map<String, String> p = new HashMap<>();
        p.put("order_id", orderId);
        synchronized (shop) {
            return Shop.s(shop.advance(p).getAsJsonObject("order_info"), "status");
        }
    }

    public void setRedTime(String epochSeconds) {
        synchronized (shop) {
            shop.redTime = epochSeconds == null ? "" : epochSeconds;
        }
    }

    /** The newest app version; /v2/assist/update offers it to an older app when info is not empty. */
    public void setUpdate(int code, String info, String file) {
        synchronized (shop) {
            JsonObject up = shop.seed.getAsJsonObject("update");
            up.addProperty("code", code);
            up.addProperty("update_info", info);
            up.addProperty("update_file", file);
        }
    }

    private volatile String failing;

    public void fail(String path) {
        failing = path;
    }

    public JsonObject seed() {
        return shop.seed.deepCopy();
    }

    public void answer(String path, JsonObject data) {
        synchronized (shop) {
            answers.put(path, data);
        }
    }

    public static void main(String[] args) throws IOException {
        ShopServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stub shop server on 127.0.0.1:" + s.port());
        System.out.println("-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.port());
    }

    static JsonObject loadSeed() throws IOException {
        InputStream in = ShopServer.class.getResourceAsStream("seed.json");
        if (in == null) {
            File f = new File("stubs/server/com/renvomex/jinlebao/stub/seed.json");
            if (!f.exists()) throw new IOException("seed.json not found: " + f.getAbsolutePath());
            in = new FileInputStream(f);
        }
        try {
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            in.close();
        }
    }

    // ------------------------------------------------------------------ HTTP

    static Map<String, String> params(String rawQuery, String body) {
        Map<String, String> p = new HashMap<>();
        for (String src : new String[]{rawQuery, body}) {
            if (src == null) continue;
            for (String pair : src.split("&")) {
                if (pair.isEmpty()) continue;
                int i = pair.indexOf('=');
                try {
                    String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
                    p.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                    // a malformed pair is skipped
                }
            }
        }
        return p;
    }

    void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestURI().getHost();
            if (host == null) host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            Map<String, String> p = params(ex.getRequestURI().getRawQuery(), new String(buf.toByteArray(), StandardCharsets.UTF_8));
            if (path == null) path = "/";
            if (path.equals(failing)) {
                try {
                    Thread.sleep(300); // the other answers come first
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                send(ex, 200, "application/json; charset=utf-8", envelope(500, "服务器错误", new JsonObject()));
            } else if (path.equals("/v2/assist/imgCaptcha")) {
                int[] ab;
                synchronized (shop) {
                    ab = shop.captcha(Shop.p(p, "imgToken"));
                }
                send(ex, 200, "image/png", captchaPng(ab[0] + " + " + ab[1] + " = ?"));
            } else if (host.startsWith("restapi.amap.com")) {
                JsonObject r;
                synchronized (shop) {
                    r = shop.placeText(p);
                }
                send(ex, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/site/articleshow") || path.equals("/site/goodsshow")) {
                page(ex, path, p);
            } else if (path.matches("(?i).*\\.(jpg|jpeg|png|gif|webp|bmp)$") || path.startsWith("/upload/")) {
                send(ex, 200, "image/png", placeholderPng());
            } else {
                api(ex, path, p);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", envelope(500, "服务器错误", new JsonObject()));
        } finally {
            ex.close();
        }
    }

    void api(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        JsonObject data;
        int status = 200;
        String error = "";
        synchronized (shop) {
            try {
                data = answers.containsKey(path) ? answers.get(path) : shop.handle(path, p);
            } catch (Shop.Fail f) {
                data = new JsonObject();
                status = f.status;
                error = f.getMessage();
            }
        }
        if (data == null) {
            send(ex, 404, "application/json; charset=utf-8", envelope(404, "接口不存在", new JsonObject()));
        } else {
            send(ex, 200, "application/json; charset=utf-8", envelope(status, error, data));
        }
    }

    void page(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        String title, body;
        synchronized (shop) {
            if (path.equals("/site/articleshow")) {
                JsonObject a = shop.articleById(Shop.p(p, "article_id"));
                title = a == null ? null : Shop.s(a, "title");
                body = a == null ? null : Shop.s(a, "content");
            } else {
                JsonObject g = shop.goods.get(Shop.p(p, "goods_id"));
                title = g == null ? null : Shop.s(g, "goods_name");
                body = g == null ? null : "<p>" + Shop.s(g, "description") + "</p><img src=\"http://img.shop.example/upload/goods/"
                        + Shop.s(g, "goods_id") + "_1.jpg\">";
            }
        }
        if (title == null) {
            send(ex, 404, "text/html; charset=utf-8", "<html><body>页面不存在</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
                + "</h3>" + body + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] envelope(int status, String error, JsonObject data) {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        r.addProperty("error", error);
        r.add("data", data);
        return r.toString().getBytes(StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    // ------------------------------------------------------------------ images

    private static byte[] placeholder;

    static synchronized byte[] placeholderPng() throws IOException {
        if (placeholder == null) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0xEEEEEE));
            g.fillRect(0, 0, 64, 64);
            g.setColor(new Color(0xCCCCCC));
            g.drawRect(8, 8, 47, 47);
            g.dispose();
            placeholder = png(img);
        }
        return placeholder;
    }

    static byte[] captchaPng(String text) throws IOException {
        BufferedImage img = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 40);
        g.setColor(new Color(0x999999));
        for (int i = 0; i < 6; i++) g.drawLine(i * 23, 0, 120 - i * 17, 40);
        g.setColor(new Color(0x333333));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
        g.drawString(text, 8, 28);
        g.dispose();
        return png(img);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
