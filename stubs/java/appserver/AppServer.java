/*
 * Stand-in for the app's HTTP server behind com.ralvero.Constants (the real server can't be had):
 * a JDK HttpServer on the address in Constants, answering as LivePlayerActivity, GiftComponent and
 * ShareComponent parse it. Follow status and follows, the gift list (from stubs/appserver/gifts.json)
 * with the user's balance, sending a gift (charges the balance), share statistics, and the PNG
 * images in stubs/appserver/img under /img/. Tests set up and read its state through the static
 * methods below.
 */
package appserver;

import com.ralvero.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public final class AppServer {

    private static final File DIR = new File(System.getProperty("basedir", System.getProperty("user.dir")), "stubs/appserver");

    private static HttpServer server;
    private static String base;
    private static final Map<String, JSONObject> gifts = new LinkedHashMap<>();
    private static final Map<String, Long> balances = new HashMap<>();
    private static final Map<String, String> hosts = new HashMap<>();
    private static final Set<String> follows = new HashSet<>();
    private static final Map<String, Integer> shares = new HashMap<>();

    private AppServer() {
    }

    /** Starts the server once per JVM on the host and port of Constants' URLs; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            JSONArray list = new JSONArray(new String(Files.readAllBytes(new File(DIR, "gifts.json").toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                gifts.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
            }
            URI uri = URI.create(Constants.getGiftUrl);
            HttpServer s = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "AppServer");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", AppServer::handle);
            s.start();
            base = "http://" + uri.getHost() + ":" + uri.getPort();
            server = s;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("app server stand-in failed to start", e);
        }
    }

    /** URL of a served image in stubs/appserver/img, e.g. imageUrl("avatar.png"). */
    public static String imageUrl(String name) {
        return base + "/img/" + name;
    }

    /** Forgets balances, follows, room hosts and share counts (the gift list stays). */
    public static synchronized void reset() {
        balances.clear();
        hosts.clear();
        follows.clear();
        shares.clear();
    }

    public static synchronized void setBalance(String uid, long money) {
        balances.put(uid, money);
    }

    public static synchronized long getBalance(String uid) {
        return balances.getOrDefault(uid, 0L);
    }

    /** Names the host of live room lid, whose followers get follow status "1" there. */
    public static synchronized void setHost(String lid, String hostId) {
        hosts.put(lid, hostId);
    }

    /** What the follow request does: uid follows fuid, who becomes lid's host if it has none. */
    public static synchronized void follow(String lid, String uid, String fuid) {
        hosts.putIfAbsent(lid, fuid);
        follows.add(uid + "\n" + fuid);
    }

    public static synchronized boolean isFollowing(String uid, String fuid) {
        return follows.contains(uid + "\n" + fuid);
    }

    /** How many share statistics requests came for (lid, uid). */
    public static synchronized int shareCount(String lid, String uid) {
        return shares.getOrDefault(lid + "\n" + uid, 0);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/img/")) {
                File f = new File(DIR, "img/" + new File(path.substring(5)).getName());
                if (f.isFile()) {
                    send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
                } else {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            JSONObject answer;
            synchronized (AppServer.class) {
                answer = answer(path, q);
            }
            if (answer == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject answer(String path, Map<String, String> q) throws JSONException {
        String[] names;
        switch (path) {
            case "/follow/status": names = new String[]{"lid", "uid"}; break;
            case "/follow/add": names = new String[]{"lid", "uid", "fuid"}; break;
            case "/gift/list": names = new String[]{"uid"}; break;
            case "/gift/send": names = new String[]{"uid", "touid", "chatroom_id", "lid", "gid"}; break;
            case "/share/statistics": names = new String[]{"lid", "uid"}; break;
            default: return null;
        }
        for (String name : names) {
            String v = q.get(name);
            if (v == null || v.isEmpty()) return fail("missing parameter: " + name);
        }
        JSONObject ok = new JSONObject().put("status", "ok");
        switch (path) {
            case "/follow/status": {
                String host = hosts.get(q.get("lid"));
                boolean on = host != null && isFollowing(q.get("uid"), host);
                return ok.put("data", new JSONObject().put("status", on ? "1" : "0"));
            }
            case "/follow/add":
                follow(q.get("lid"), q.get("uid"), q.get("fuid"));
                return ok;
            case "/gift/list": {
                JSONArray data = new JSONArray();
                for (JSONObject g : gifts.values()) {
                    data.put(new JSONObject().put("id", g.getString("id")).put("title", g.getString("title"))
                            .put("count", g.getLong("count")).put("picture", imageUrl(g.getString("picture"))));
                }
                return ok.put("money", getBalance(q.get("uid"))).put("data", data);
            }
            case "/gift/send": {
                JSONObject gift = gifts.get(q.get("gid"));
                if (gift == null) return fail("unknown gift: " + q.get("gid"));
                long left = getBalance(q.get("uid")) - gift.getLong("count");
                if (left < 0) return fail("balance too low");
                balances.put(q.get("uid"), left);
                return ok.put("data", new JSONObject().put("money", left));
            }
            default:
                shares.merge(q.get("lid") + "\n" + q.get("uid"), 1, Integer::sum);
                return ok;
        }
    }

    private static JSONObject fail(String errmsg) throws JSONException {
        return new JSONObject().put("status", "fail").put("errmsg", errmsg);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        ex.close();
    }
}
