/*
 * Stand-in for the washcar app's server, which cannot be had. It runs in-process (tests and the
 * start launch it) and listens on 127.0.0.1. The app speaks HTTPS, reaching it through the JVM proxy
 * setting (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=N): a small proxy ends each tunnel's TLS
 * with the build's key for service.example and hands the request on to the server here, which
 * answers only requests for that host, routed by path. Every API answer is the envelope {"code":..,"content":".."}
 * with content as the text each caller parses. State (accounts, codes, cars, places, orders,
 * payments, comments, complaints, uploaded files) lives in memory; seed data covers only the
 * shop's side. What the shop does to an order is a call on this object.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class WashcarBackend {

    private static final String HOST = "service.example";
    private static final String SHOP_NAME = "社区洗车服务站";
    private static final String SHOP_PHONE = "02885550123";
    private static final int CAPACITY = 2;              // places per community and hour
    private static final int OPEN = 8, CLOSE = 20;      // service hours, 8:00 to 20:00
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    private static final String MOBILE = "^1[3|4|5|8]{1}[0-9]{9}$";

    private static class User {
        int id;
        String mobile, token, gender = "", lastName = "";
        long expireIn;
        Integer amount;                                 // balance in fen, null while it has none
        List<JSONObject> cars = new ArrayList<JSONObject>();
        List<JSONObject> places = new ArrayList<JSONObject>();
    }

    private static class Upload {
        String name;
        String fileName;
        byte[] data;
    }

    private static class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer server;
    private final Random random = new Random();
    private final String privateKey, publicKey;
    private int ids = 100;

    private final Map<String, String> codes = new HashMap<String, String>();      // valid codes
    private final Map<String, String> lastCodes = new ConcurrentHashMap<String, String>();
    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final Map<Integer, JSONObject> orders = new LinkedHashMap<Integer, JSONObject>();
    private final Map<Integer, JSONObject> pays = new HashMap<Integer, JSONObject>();       // by order id
    private final Map<Integer, JSONObject> evaluations = new HashMap<Integer, JSONObject>();
    private final Map<Integer, JSONObject> complaints = new HashMap<Integer, JSONObject>();
    private final Map<Integer, JSONObject> handles = new HashMap<Integer, JSONObject>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();   // by path

    // the shop's side
    private final JSONArray cities = new JSONArray();
    private final Map<Integer, JSONArray> districts = new HashMap<Integer, JSONArray>();
    private final Map<Integer, JSONArray> communities = new HashMap<Integer, JSONArray>();
    private final JSONArray items = new JSONArray();
    private final JSONArray promotions = new JSONArray();
    private final String posters;

    private WashcarBackend(int port) throws IOException {
        city(1, "成都", new Object[][] {{11, "武侯区", "桐梓林小区", "玉林小区"}, {12, "高新区", "天府软件园", "锦城花园"}});
        city(2, "重庆", new Object[][] {{21, "渝中区", "解放碑小区", "大坪花园"}});
        item(1, "普通洗车", 2500, 1);
        item(2, "普通洗车", 3000, 2);
        item(3, "精致洗车", 4000, 1);
        item(4, "精致洗车", 5000, 2);
        JSONObject promotion = new JSONObject();
        promotion.put("id", 1);
        promotion.put("serviceItemId", 1);
        promotion.put("desc", "开业特惠普通洗车");
        promotion.put("price", 1500);
        promotion.put("startDate", System.currentTimeMillis() - DAY);
        promotion.put("endDate", System.currentTimeMillis() + 30 * DAY);
        promotions.add(promotion);

        files.put("washcar/poster/ad1.png", png(320, 160, 0x1E88E5));
        files.put("washcar/poster/ad2.png", png(320, 160, 0x43A047));
        files.put("washcar/poster/ad3.png", png(320, 160, 0xFB8C00));
        posters = "poster/ad1.png,poster/ad2.png,poster/ad3.png";
        files.put("android/washcar_owner.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>\n"
                + "    <version>2</version>\n"
                + "    <download>https://service.example/android/washcar_owner.apk</download>\n"
                + "    <description>修复已知问题，优化预约流程。</description>\n</update>\n")
                .getBytes(StandardCharsets.UTF_8));
        byte[] apk = new byte[22];                      // an empty zip archive
        apk[0] = 'P';
        apk[1] = 'K';
        apk[2] = 5;
        apk[3] = 6;
        files.put("android/washcar_owner.apk", apk);
        files.put("washcar/page/html/serviceDesc.html", ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<title>服务说明</title></head><body>\n<h3>上门洗车服务说明</h3>\n"
                + "<p>预约后，洗车员在您选定的时段到停车位置为爱车清洗，无需车主到场。</p>\n"
                + "<p>服务时间每天 8:00-20:00，可预约今天起三天内的时段。</p>\n"
                + "<p>支付方式：账户余额、支付宝或现金。服务完成后24小时内可对服务发起投诉。</p>\n"
                + "<p>客服电话：4001234567</p>\n</body></html>\n").getBytes(StandardCharsets.UTF_8));

        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            KeyPair pair = generator.generateKeyPair();
            privateKey = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
            publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on the port and, once for the JVM, the HTTPS proxy in front of it. */
    public static WashcarBackend start(int port) {
        try {
            tunnel(Integer.getInteger("https.proxyPort"), port);
            return new WashcarBackend(port);
        } catch (IOException e) {
            throw new IllegalStateException("backend cannot listen on " + port, e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The proxy for the app's HTTPS: each CONNECT tunnel's TLS ends here with the key in
     * -Djavax.net.ssl.keyStore, and the plain request goes on to the port. It outlives each server,
     * as the network does; a later sandbox finds the port taken by it and leaves it so.
     */
    private static void tunnel(int tlsPort, int port) throws IOException {
        ServerSocket front;
        SSLContext context;
        try {
            char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            front = new ServerSocket(tlsPort, 50, InetAddress.getLoopbackAddress());
        } catch (BindException e) {
            return;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        daemon(() -> {
            while (true) {
                try {
                    Socket client = front.accept();
                    daemon(() -> relay(client, context, port));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void relay(Socket client, SSLContext context, int port) {
        try (client) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();   // the CONNECT request, up to its blank line
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0)
                    return;
                head.append((char) b);
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(client, null, client.getPort(), true);
            tls.setUseClientMode(false);
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(), port)) {
                daemon(() -> {
                    try {
                        tls.getInputStream().transferTo(server.getOutputStream());
                        server.shutdownOutput();
                    } catch (IOException e) {
                        // the tunnel is closed
                    }
                });
                server.getInputStream().transferTo(tls.getOutputStream());
            } finally {
                tls.close();
            }
        } catch (IOException e) {
            // the client or the server went away: the tunnel is closed
        }
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work, "backend-tls");
        thread.setDaemon(true);
        thread.start();
    }

    /** The last SMS code sent to a number, or null. */
    public String lastCode(String mobile) {
        return lastCodes.get(mobile);
    }

    // ---- the shop's side ----

    public synchronized void arrange(String orderId) {
        JSONObject order = shopOrder(orderId, "wait_arrange");
        order.put("status", "already_arrange");
        order.put("gmtModify", System.currentTimeMillis());
    }

    /** Finishes the wash; each picture is served under the image host with its thumbnail (at most three). */
    public synchronized void finish(String orderId, String... washPictureNames) {
        if (washPictureNames.length > 3)
            throw new IllegalArgumentException("at most 3 wash pictures");
        JSONObject order = shopOrder(orderId, "already_arrange");
        List<String> paths = new ArrayList<String>();
        for (String name : washPictureNames) {
            String picture = "group1/wash/" + order.getInteger("id") + "/" + name;
            String thumbnail = "group1/wash/" + order.getInteger("id") + "/thumb_" + name;
            int colour = 0x3949AB ^ (name.hashCode() & 0x3F3F3F);
            files.put(picture, png(240, 180, colour));
            files.put(thumbnail, png(80, 60, colour));
            paths.add(thumbnail);                       // (thumbnail, picture): ServiceStatusActivity shows the second
            paths.add(picture);
        }
        order.put("imgPath", String.join(",", paths));
        order.put("status", "wash_finish");
        order.put("gmtModify", System.currentTimeMillis());
    }

    /** Handles the order's complaint: a refund (balance payment back to the balance, else cash) or a settlement. */
    public synchronized void handleComplaint(String orderId, boolean refund) {
        JSONObject order = shopOrder(orderId, "complaint");
        int id = order.getInteger("id");
        JSONObject pay = pays.get(id);
        JSONObject handle = new JSONObject();
        handle.put("id", ++ids);
        handle.put("complaintId", complaints.get(id).getInteger("id"));
        handle.put("orderId", id);
        handle.put("repayMode", refund ? 1 : 2);
        handle.put("repayAmount", 0);
        handle.put("offlineRepay", 0);
        if (refund) {
            if (pay != null && "balance".equals(pay.getString("payMode"))) {
                User user = users.get(order.getInteger("userId"));
                user.amount = user.amount + pay.getInteger("payAmount");
                handle.put("repayAmount", pay.getInteger("payAmount"));
            } else {
                handle.put("offlineRepay", order.getInteger("orderAmount"));
            }
        }
        handle.put("gmtCreate", System.currentTimeMillis());
        handles.put(id, handle);
        order.put("status", "wait_settle_accounts");
        order.put("gmtModify", System.currentTimeMillis());
    }

    /** Credits the balance of the account with this mobile number. */
    public synchronized void topUp(String mobile, int fen) {
        User user = byMobile(mobile);
        if (user == null)
            throw new IllegalArgumentException("no account for " + mobile);
        user.amount = (user.amount == null ? 0 : user.amount) + fen;
    }

    private JSONObject shopOrder(String orderId, String status) {
        JSONObject order = orders.get(Integer.valueOf(orderId));
        if (order == null)
            throw new IllegalArgumentException("no order " + orderId);
        if (!status.equals(order.getString("status")))
            throw new IllegalStateException("order " + orderId + " is " + order.getString("status"));
        return order;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            if (host != null && host.indexOf(':') >= 0)
                host = host.substring(0, host.indexOf(':'));
            String path = uri.getPath();
            byte[] file;
            if (!HOST.equalsIgnoreCase(host)) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/washcar/mobile/") || path.startsWith("/washcar/system/")) {
                Map<String, String> params = new HashMap<String, String>();
                List<Upload> uploads = new ArrayList<Upload>();
                readParams(exchange, params, uploads);
                int code = 200;
                String content;
                synchronized (this) {
                    try {
                        content = api(path.substring("/washcar/".length()), params, uploads);
                    } catch (Refusal r) {
                        code = r.code;
                        content = r.getMessage();
                    } catch (RuntimeException e) {
                        code = 500;
                        content = "服务器错误: " + e;
                    }
                }
                if (content == null) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                JSONObject envelope = new JSONObject(true);
                envelope.put("code", code);
                envelope.put("content", content);
                send(exchange, 200, "application/json;charset=UTF-8", envelope.toJSONString().getBytes(StandardCharsets.UTF_8));
            } else if ((file = files.get(path.substring(1))) != null) {
                send(exchange, 200, type(path), file);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String type(String path) {
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
        if (path.endsWith(".html")) return "text/html;charset=UTF-8";
        if (path.endsWith(".xml")) return "text/xml;charset=UTF-8";
        if (path.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    /** Query-string parameters, a url-encoded body, or a multipart/form-data body with files. */
    private static void readParams(HttpExchange exchange, Map<String, String> params, List<Upload> uploads) throws IOException {
        parseQuery(exchange.getRequestURI().getRawQuery(), params);
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; )
            buffer.write(chunk, 0, n);
        byte[] body = buffer.toByteArray();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0)
            return;
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(new String(body, StandardCharsets.UTF_8), params);
        } else if (type.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (m.find())
                parseMultipart(body, m.group(1), params, uploads);
        }
    }

    private static void parseQuery(String raw, Map<String, String> params) {
        if (raw == null || raw.isEmpty())
            return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, List<Upload> uploads) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
        Pattern fileName = Pattern.compile("filename=\"([^\"]*)\"");
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break;
            int next = indexOf(body, delimiter, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next)
                break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + blank.length, Math.max(headEnd + blank.length, next - 2));
            Matcher n = name.matcher(head);
            Matcher f = fileName.matcher(head);
            if (f.find()) {
                Upload upload = new Upload();
                upload.name = n.find() ? n.group(1) : "";
                upload.fileName = f.group(1);
                upload.data = data;
                uploads.add(upload);
            } else if (n.find()) {
                params.put(n.group(1), new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    // ---- the API ----

    /** Answers the content for a path under /washcar/, or null for an unknown path. */
    private String api(String path, Map<String, String> p, List<Upload> uploads) throws Refusal {
        switch (path) {
            case "system/citys":
                return cities.toJSONString();
            case "system/districts":
                return list(districts, p.get("cityId"));
            case "system/communitys":
                return list(communities, p.get("districtId"));
            case "system/systemTime":
                return String.valueOf(System.currentTimeMillis());
            case "system/getServiceContent":
                return posters;
            case "mobile/user/sendValidCode":
                return sendValidCode(p);
            case "mobile/user/userLogin":
                return login(p, false);
            case "mobile/user/userQuickLogin":
                return login(p, true);
            case "mobile/user/userAccountInfo":
                return accountJson(user(p)).toJSONString();
            case "mobile/user/setting":
                return setting(p);
            case "mobile/user/rebindUserInfo":
                return rebind(p);
            case "mobile/user/updateCarProperty":
                return save(user(p).cars, p.get("carProperty"), true);
            case "mobile/user/updateCarStopPosition":
                return save(user(p).places, p.get("carStopPosition"), false);
            case "mobile/userOrder/serviceItems":
                return serviceItems(p);
            case "mobile/userOrder/scheduledTime":
                return scheduledTime(p);
            case "mobile/userOrder/reserve":
                return reserve(p);
            case "mobile/userOrder/history":
                return history(p);
            case "mobile/userOrder/orderDetail":
                return orderDetail(p);
            case "mobile/userOrder/cancelOrder":
                return cancelOrder(p);
            case "mobile/userOrder/requestParams":
                return requestParams(p);
            case "mobile/userOrder/pay":
                return pay(p);
            case "mobile/userOrder/evaluation":
                return evaluation(p);
            case "mobile/userOrder/complaint":
                return complaint(p, uploads);
            default:
                return null;
        }
    }

    private String list(Map<Integer, JSONArray> map, String id) throws Refusal {
        JSONArray list = map.get(number(id, "编号"));
        return (list == null ? new JSONArray() : list).toJSONString();
    }

    private String sendValidCode(Map<String, String> p) throws Refusal {
        String mobile = p.get("mobile");
        if (mobile == null || !mobile.matches(MOBILE))
            throw new Refusal(400, "手机号格式错误");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        lastCodes.put(mobile, code);
        // The code only goes to standard output and into lastCodes, where lastCode lets a test
        // read it. No text message leaves the process, unlike the app's server, which sends the
        // code to the phone.
        System.out.println("[SMS to " + mobile + "] 您的验证码是 " + code);
        User user = byMobile(mobile);
        return String.valueOf(user == null ? 0 : user.cars.size());
    }

    private String login(Map<String, String> p, boolean quick) throws Refusal {
        String mobile = p.get("mobile");
        String code = p.get("validCode");
        String plate = p.get("carNumber") == null ? "" : p.get("carNumber").trim().toUpperCase();
        if (mobile == null || code == null || !code.equals(codes.get(mobile)))
            throw new Refusal(400, "验证码错误");
        User user = byMobile(mobile);
        if (!quick && (user == null || (!user.cars.isEmpty() && car(user, plate) == null)))
            throw new Refusal(50161, "用户未注册或车牌不符");
        if (user == null) {
            user = new User();
            user.id = ++ids;
            user.mobile = mobile;
            users.put(user.id, user);
            if (!plate.isEmpty()) {
                JSONObject car = new JSONObject();
                car.put("id", ++ids);
                car.put("carNumber", plate);
                car.put("carType", "1");
                car.put("carMode", "");
                car.put("color", "");
                user.cars.add(car);
            }
        }
        codes.remove(mobile);
        user.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        user.expireIn = System.currentTimeMillis() + 30 * DAY;
        return accountJson(user).toJSONString();
    }

    private String setting(Map<String, String> p) throws Refusal {
        User user = user(p);
        if (p.get("gender") != null)
            user.gender = p.get("gender");
        if (p.get("lastName") != null)
            user.lastName = p.get("lastName");
        return "";
    }

    private String rebind(Map<String, String> p) throws Refusal {
        User user = user(p);
        String mobile = p.get("mobile");
        if (mobile == null || !mobile.matches(MOBILE))
            throw new Refusal(400, "手机号格式错误");
        String plate = p.get("carNumber") == null ? "" : p.get("carNumber").trim().toUpperCase();
        if (car(user, plate) == null)
            throw new Refusal(400, "车牌不是该账户的车辆");
        User other = byMobile(mobile);
        if (other != null && other != user)
            throw new Refusal(400, "该手机号已被其他账户绑定");
        user.mobile = mobile;
        return accountJson(user).toJSONString();
    }

    /** Adds the car or place, or updates the owned one with its id; answers it, as sent, with its id. */
    private String save(List<JSONObject> list, String json, boolean car) throws Refusal {
        JSONObject sent = json == null ? null : JSON.parseObject(json);
        if (sent == null)
            throw new Refusal(400, "数据格式错误");
        JSONObject stored = sent.clone();
        if (car) {
            if (sent.getString("carNumber") == null || sent.getString("carNumber").isEmpty())
                throw new Refusal(400, "缺少车牌号");
            Integer type = carType(sent.getString("carType"));
            if (type != null)
                stored.put("carType", type.toString());
        } else if (sent.getInteger("communityId") == null || community(sent.getInteger("communityId")) == null) {
            throw new Refusal(400, "小区不存在");
        }
        Integer id = sent.getInteger("id");
        int index = -1;
        for (int i = 0; id != null && i < list.size(); i++)
            if (id.equals(list.get(i).getInteger("id")))
                index = i;
        if (index < 0) {
            id = ++ids;
            stored.put("id", id);
            list.add(stored);
        } else {
            list.set(index, stored);
        }
        sent.put("id", id);
        return sent.toJSONString();
    }

    private String serviceItems(Map<String, String> p) throws Refusal {
        user(p);
        if (community(number(p.get("communityId"), "小区")) == null)
            throw new Refusal(400, "小区不存在");
        JSONObject content = new JSONObject(true);
        content.put("itemData", items);
        content.put("promotionData", promotions);
        return content.toJSONString();
    }

    private String scheduledTime(Map<String, String> p) throws Refusal {
        user(p);
        int date = number(p.get("date"), "日期");
        int community = number(p.get("communityId"), "小区");
        if (date < 0 || date > 2 || community(community) == null)
            throw new Refusal(400, "参数错误");
        long now = System.currentTimeMillis();
        JSONObject slots = new JSONObject(true);
        for (int hour = OPEN; hour < CLOSE; hour++) {
            long start = hourStart(date, hour);
            if (start + HOUR > now)
                slots.put(String.valueOf(hour), placesLeft(community, start));
        }
        JSONObject content = new JSONObject(true);
        content.put("scheduledTime", slots);
        content.put("now", now);
        return content.toJSONString();
    }

    private String reserve(Map<String, String> p) throws Refusal {
        User user = user(p);
        int community = number(p.get("communityId"), "小区");
        long start = number(p.get("reserveStart"));
        long end = number(p.get("reserveEnd"));
        JSONObject car = JSON.parseObject(p.get("carProperty"));
        JSONObject place = JSON.parseObject(p.get("carStopPosition"));
        if (community(community) == null || car == null || place == null)
            throw new Refusal(400, "订单信息不完整");
        if (start >= end || end <= System.currentTimeMillis() || start < hourStart(0, 0) || end > hourStart(3, 0))
            throw new Refusal(400, "预约时间无效");
        boolean free = false;
        Calendar hour = Calendar.getInstance();
        hour.setTimeInMillis(start - start % 60000);
        hour.set(Calendar.MINUTE, 0);
        for (; hour.getTimeInMillis() < end - end % 60000; hour.add(Calendar.HOUR_OF_DAY, 1)) {
            if (hour.get(Calendar.HOUR_OF_DAY) < OPEN || hour.get(Calendar.HOUR_OF_DAY) >= CLOSE)
                throw new Refusal(400, "预约时间不在服务时段内");
            free |= placesLeft(community, hour.getTimeInMillis()) > 0;
        }
        if (!free)
            throw new Refusal(400, "所选时段已排满");
        int serviceItemId = number(p.get("serviceItemId"), "服务项目");
        JSONObject item;
        int amount;
        if ("true".equals(p.get("isPromotion"))) {
            JSONObject promotion = byId(promotions, serviceItemId);
            if (promotion == null || end < promotion.getLongValue("startDate") || end > promotion.getLongValue("endDate"))
                throw new Refusal(400, "优惠活动无效");
            item = byId(items, promotion.getIntValue("serviceItemId"));
            amount = promotion.getIntValue("price");
        } else {
            item = byId(items, serviceItemId);
            if (item == null)
                throw new Refusal(400, "服务项目不存在");
            amount = item.getIntValue("price");
        }
        long now = System.currentTimeMillis();
        JSONObject order = new JSONObject(true);
        order.put("id", ++ids);
        order.put("userId", user.id);
        order.put("communityId", community);
        order.put("serviceItemId", item.getInteger("id"));
        order.put("serviceItem", item.getString("name"));
        order.put("orderAmount", amount);
        order.put("carNumber", car.getString("carNumber"));
        order.put("carType", carType(car.getString("carType")));
        order.put("carMode", car.getString("carMode") == null ? "" : car.getString("carMode"));
        order.put("carColor", car.getString("color") == null ? "" : car.getString("color"));
        order.put("stopPosition", place.getString("cityName") + " " + place.getString("districtName") + " "
                + place.getString("communityName") + " " + place.getString("parkName") + " " + place.getString("position"));
        order.put("reserveStart", start);
        order.put("reserveEnd", end);
        order.put("remark", p.get("remark") == null ? "" : p.get("remark"));
        order.put("status", "wait_pay");
        order.put("imgPath", "");
        order.put("gmtCreate", now);
        order.put("gmtModify", now);
        orders.put(order.getInteger("id"), order);
        JSONObject content = new JSONObject(true);
        content.put("orderId", order.getInteger("id"));
        content.put("account", user.amount == null ? "" : userAccount(user));
        content.put("mangerPhone", SHOP_PHONE);
        return content.toJSONString();
    }

    private String history(Map<String, String> p) throws Refusal {
        User user = user(p);
        int page = Math.max(1, number(p.get("cPage"), "页码"));
        int size = Math.max(1, number(p.get("pageSize"), "页大小"));
        List<JSONObject> mine = new ArrayList<JSONObject>();
        for (JSONObject order : orders.values())
            if (order.getIntValue("userId") == user.id)
                mine.add(order);
        Collections.reverse(mine);                      // newest first
        JSONObject content = new JSONObject(true);
        content.put("datas", mine.subList(Math.min(mine.size(), (page - 1) * size), Math.min(mine.size(), page * size)));
        content.put("totalPage", (mine.size() + size - 1) / size);
        return content.toJSONString();
    }

    private String orderDetail(Map<String, String> p) throws Refusal {
        JSONObject order = order(p);
        int id = order.getInteger("id");
        JSONObject content = new JSONObject(true);
        content.put("order", order);
        content.put("shopName", SHOP_NAME);
        content.put("mangerPhone", SHOP_PHONE);
        content.put("payData", or(pays.get(id)));
        content.put("complaint", or(complaints.get(id)));
        content.put("complaintHandle", handles.containsKey(id) ? new JSONArray(Collections.<Object>singletonList(handles.get(id))) : "");
        content.put("evaData", or(evaluations.get(id)));
        return content.toJSONString();
    }

    private String cancelOrder(Map<String, String> p) throws Refusal {
        JSONObject order = order(p);
        String status = order.getString("status");
        if (!"wait_pay".equals(status) && !"wait_arrange".equals(status))
            throw new Refusal(400, "订单状态为" + status + "，不能取消");
        JSONObject pay = pays.get(order.getInteger("id"));
        if (pay != null && "balance".equals(pay.getString("payMode"))) {
            User user = users.get(order.getInteger("userId"));
            user.amount = user.amount + pay.getIntValue("payAmount");
        }
        order.put("status", "cancel_order");
        order.put("gmtModify", System.currentTimeMillis());
        return "";
    }

    private String requestParams(Map<String, String> p) throws Refusal {
        user(p);
        JSONObject content = new JSONObject(true);
        content.put("DEFAULT_PARTNER", "2088000000000000");
        content.put("DEFAULT_SELLER", "pay@service.example");
        content.put("PRIVATE", privateKey);
        content.put("PUBLIC", publicKey);
        return content.toJSONString();
    }

    private String pay(Map<String, String> p) throws Refusal {
        User user = user(p);
        JSONObject order = order(p);
        String type = p.get("type");
        if (!"wait_pay".equals(order.getString("status")))
            throw new Refusal(400, "订单状态为" + order.getString("status") + "，不能支付");
        if (order.getLongValue("reserveEnd") < System.currentTimeMillis())
            throw new Refusal(400, "支付失败，订单已过期!");
        int amount = order.getIntValue("orderAmount");
        JSONObject content = new JSONObject(true);
        if ("balance".equals(type)) {
            if (user.amount == null || user.amount < amount)
                throw new Refusal(400, "当前余额不足，请先充值或使用其他支付方式!");
            user.amount -= amount;
            content.put("userAccount", userAccount(user));
        } else if ("offline".equals(type)) {
            amount = 0;                                 // the cash is handed over at the wash
        } else if (!"alipay".equals(type)) {
            throw new Refusal(400, "不支持的支付方式");
        }
        if (!"alipay".equals(type)) {                   // an Alipay payment is confirmed by Alipay, never here
            JSONObject pay = new JSONObject(true);
            pay.put("id", ++ids);
            pay.put("orderId", order.getInteger("id"));
            pay.put("payMode", type);
            pay.put("payAmount", amount);
            pay.put("gmtCreate", System.currentTimeMillis());
            pays.put(order.getInteger("id"), pay);
            order.put("status", "wait_arrange");
            order.put("gmtModify", System.currentTimeMillis());
        }
        content.put("mangerPhone", SHOP_PHONE);
        return content.toJSONString();
    }

    private String evaluation(Map<String, String> p) throws Refusal {
        JSONObject order = order(p);
        int id = order.getInteger("id");
        String status = order.getString("status");
        if (!Arrays.asList("wash_finish", "complaint", "wait_settle_accounts", "already_settle_accounts").contains(status))
            throw new Refusal(400, "订单状态为" + status + "，不能评价");
        if (evaluations.containsKey(id))
            throw new Refusal(400, "该订单已评价");
        int level = number(p.get("level"), "评价等级");
        if (level < 0 || level > 3)
            throw new Refusal(400, "评价等级错误");
        JSONObject evaluation = new JSONObject(true);
        evaluation.put("id", ++ids);
        evaluation.put("orderId", id);
        evaluation.put("level", level);
        evaluation.put("remark", p.get("remark") == null ? "" : p.get("remark"));
        evaluation.put("gmtCreate", System.currentTimeMillis());
        evaluations.put(id, evaluation);
        return evaluation.toJSONString();
    }

    /**
     * Files come as (compressed, thumbnail) pairs, named by descending numbers; stored as
     * (thumbnail, photo) pairs in the photos' order, as wash pictures are.
     */
    private String complaint(Map<String, String> p, List<Upload> uploads) throws Refusal {
        JSONObject order = order(p);
        int id = order.getInteger("id");
        if (!"wash_finish".equals(order.getString("status"))
                || System.currentTimeMillis() - order.getLongValue("gmtModify") > DAY)
            throw new Refusal(400, order.getString("status"));
        String text = p.get("complaintContent");
        List<Upload> sorted = new ArrayList<Upload>(uploads);
        sorted.sort((a, b) -> Long.compare(numeric(b.name), numeric(a.name)));
        List<String> paths = new ArrayList<String>();
        for (int i = 0; i < sorted.size(); i++) {
            Upload upload = sorted.get(i ^ 1);          // the pair's other file: its thumbnail first
            String name = upload.fileName;
            String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : ".jpg";
            String path = "group1/complaint/" + id + "/" + (i / 2) + (i % 2 == 0 ? "_thumb" : "") + ext;
            files.put(path, upload.data);
            paths.add(path);
        }
        JSONObject complaint = new JSONObject(true);
        complaint.put("id", ++ids);
        complaint.put("orderId", id);
        complaint.put("content", text == null ? "" : text);
        complaint.put("imgPath", String.join(",", paths));
        complaint.put("gmtCreate", System.currentTimeMillis());
        complaints.put(id, complaint);
        order.put("status", "complaint");
        order.put("gmtModify", System.currentTimeMillis());
        return complaint.toJSONString();
    }

    // ---- helpers ----

    /** The account the userId and token name; a wrong or expired token is refused. */
    private User user(Map<String, String> p) throws Refusal {
        User user = users.get(number(p.get("userId"), "用户"));
        if (user == null || user.token == null || !user.token.equals(p.get("token"))
                || user.expireIn < System.currentTimeMillis())
            throw new Refusal(401, "认证失败，请重新登录");
        return user;
    }

    private JSONObject order(Map<String, String> p) throws Refusal {
        User user = user(p);
        JSONObject order = orders.get(number(p.get("orderId"), "订单"));
        if (order == null || order.getIntValue("userId") != user.id)
            throw new Refusal(404, "订单不存在");
        return order;
    }

    private User byMobile(String mobile) {
        for (User user : users.values())
            if (user.mobile.equals(mobile))
                return user;
        return null;
    }

    private static JSONObject car(User user, String plate) {
        for (JSONObject car : user.cars)
            if (plate.equalsIgnoreCase(car.getString("carNumber")))
                return car;
        return null;
    }

    private JSONObject accountJson(User user) {
        JSONObject account = new JSONObject(true);
        account.put("token", user.token);
        account.put("userId", user.id);
        account.put("gender", user.gender);
        account.put("lastName", user.lastName);
        account.put("expireIn", user.expireIn);
        account.put("propertiesData", user.cars);
        account.put("positionsData", user.places);
        account.put("accountData", user.amount == null ? "" : userAccount(user));
        return account;
    }

    private static JSONObject userAccount(User user) {
        JSONObject account = new JSONObject(true);
        account.put("amount", user.amount);
        return account;
    }

    /** 1 for a sedan, 2 for an SUV, as a code or as the picker's label. */
    private static Integer carType(String type) {
        if ("1".equals(type) || "轿车".equals(type)) return 1;
        if ("2".equals(type) || "越野车".equals(type)) return 2;
        return null;
    }

    private JSONObject community(int id) {
        for (JSONArray list : communities.values()) {
            JSONObject community = byId(list, id);
            if (community != null)
                return community;
        }
        return null;
    }

    /** Capacity less the orders not cancelled that cover the hour (times taken to the minute). */
    private int placesLeft(int community, long hourStart) {
        int left = CAPACITY;
        for (JSONObject order : orders.values()) {
            long start = order.getLongValue("reserveStart"), end = order.getLongValue("reserveEnd");
            if (order.getIntValue("communityId") == community && !"cancel_order".equals(order.getString("status"))
                    && start - start % 60000 < hourStart + HOUR && end - end % 60000 > hourStart)
                left--;
        }
        return Math.max(0, left);
    }

    private static long hourStart(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, days);
        return c.getTimeInMillis();
    }

    private static JSONObject byId(JSONArray list, int id) {
        for (int i = 0; i < list.size(); i++)
            if (list.getJSONObject(i).getIntValue("id") == id)
                return list.getJSONObject(i);
        return null;
    }

    private static Object or(JSONObject value) {
        return value == null ? "" : value;
    }

    private static int number(String value, String what) throws Refusal {
        long n = number(value);
        if (n != (int) n)
            throw new Refusal(400, what + "参数错误");
        return (int) n;
    }

    private static long number(String value) throws Refusal {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            throw new Refusal(400, "参数错误: " + value);
        }
    }

    private static long numeric(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return Long.MIN_VALUE;
        }
    }

    private void city(int id, String name, Object[][] districtRows) {
        cities.add(entry(id, name));
        JSONArray districtList = new JSONArray();
        for (Object[] row : districtRows) {
            int districtId = (Integer) row[0];
            districtList.add(entry(districtId, (String) row[1]));
            JSONArray communityList = new JSONArray();
            for (int i = 2; i < row.length; i++)
                communityList.add(entry(districtId * 10 + i - 1, (String) row[i]));
            communities.put(districtId, communityList);
        }
        districts.put(id, districtList);
    }

    private static JSONObject entry(int id, String name) {
        JSONObject entry = new JSONObject(true);
        entry.put("id", id);
        entry.put("name", name);
        return entry;
    }

    private void item(int id, String name, int price, int carType) {
        JSONObject item = entry(id, name);
        item.put("price", price);
        item.put("carType", carType);
        items.add(item);
    }

    /** A solid-colour RGB PNG, made by hand: signature, IHDR, one zlib IDAT, IEND. */
    private static byte[] png(int width, int height, int rgb) {
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0, i = 0; y < height; y++) {
            raw[i++] = 0;                               // no filter
            for (int x = 0; x < width; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (!deflater.finished())
            idat.write(chunk, 0, deflater.deflate(chunk));
        deflater.end();
        ByteBuffer header = ByteBuffer.allocate(13).putInt(width).putInt(height);
        header.put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        pngChunk(out, "IHDR", header.array());
        pngChunk(out, "IDAT", idat.toByteArray());
        pngChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(name);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
