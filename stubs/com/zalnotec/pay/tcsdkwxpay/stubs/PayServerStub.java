/*
 * Stand-in for the pay server behind URLMsg.KLW_URL, which can't be had here: a small HTTP server on
 * a loopback port that takes POST URLMsg.PY_WX with the form field data, reads the order that
 * SignUtils.moveBase64 encoded, checks its sign with the sdk key it was started with, and answers as
 * PYWXBody reads it. useAsProxy() points the app at it: OkHttp honours http.proxyHost/http.proxyPort.
 */
package com.zalnotec.pay.tcsdkwxpay.stubs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalnotec.pay.tcsdkwxpay.URLMsg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class PayServerStub {

    private final HttpServer server;
    private final String key;
    private final String appId;
    private final String partnerId;
    /** The last order that the server read, sign included. */
    public volatile Map<String, String> order;

    public PayServerStub(String key, String appId, String partnerId) throws IOException {
        this.key = key;
        this.appId = appId;
        this.partnerId = partnerId;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(URLMsg.PY_WX, this::handle);
        server.start();
    }

    public void useAsProxy() {
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        try {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String field = form.substring(form.indexOf("data=") + 5).split("&")[0];
            order = readOrder(URLDecoder.decode(URLDecoder.decode(field, "UTF-8"), "UTF-8"));
            if (!sign(order).equals(order.get("sign"))) {
                answer.put("code", 401);
                answer.put("message", "签名错误");
            } else {
                Map<String, Object> data = new TreeMap<>();
                data.put("appId", appId);
                data.put("partnerId", partnerId);
                // This prepayId is made locally and names no order that WeChat Pay knows; a real
                // server gets it from WeChat Pay's unified order call, so the answer works only
                // with WeChatStub.
                data.put("prepayId", "wx" + UUID.randomUUID().toString().replace("-", ""));
                data.put("nonceStr", new BigInteger(128, new SecureRandom()).toString(36));
                data.put("timestamp", System.currentTimeMillis() / 1000);
                data.put("package", "Sign=WXPay");
                // This sign covers camel-case names with the server key, whereas WeChat Pay's
                // app-payment sign covers appid, partnerid, prepayid, package, noncestr and
                // timestamp with the merchant key, so real WeChat would reject it.
                data.put("sign", sign(data));
                answer.put("code", 200);
                answer.put("message", "ok");
                answer.put("data", data);
            }
        } catch (RuntimeException e) {
            answer.put("code", 400);
            answer.put("message", "订单无法读取: " + e);
        }
        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Moves back the 4 characters that moveBase64 put before the last 2, then reads the JSON. */
    private static Map<String, String> readOrder(String moved) {
        int n = moved.length();
        String base64 = moved.substring(0, 2) + moved.substring(n - 6, n - 2) + moved.substring(2, n - 6) + moved.substring(n - 2);
        String json = new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
        return new Gson().fromJson(json, new TypeToken<TreeMap<String, String>>() { }.getType());
    }

    /** Fields sorted by name, empty ones and sign left out, then key=, MD5 in upper case. */
    private String sign(Map<String, ?> fields) {
        StringBuilder sb = new StringBuilder();
        new TreeMap<>(fields).forEach((name, value) -> {
            if (!name.equals("sign") && value != null && !value.toString().isEmpty()) {
                sb.append(name).append('=').append(value).append('&');
            }
        });
        sb.append("key=").append(key);
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, md5));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
