/*
 * STAND-IN for the firmware download portal, a server that can't be had here: a small working
 * replacement, an HTTP server on loopback (the JDK's com.sun.net.httpserver) that serves the four
 * calls of PortalAPI from a folder of firmware files and the listing.json in it:
 *
 *   {"productName": "...", "defaultChannelId": 1, "channels": [{"id": 1, "name": "Stable",
 *    "packageId": 3, "mandatory": false, "fwVersion": "1.2.5b0", "appProtocolVersion": 3,
 *    "file": "stable.alx", "code": "only for a hidden channel"}]}
 *
 * GET /api/v1/downloads lists the channels whose appProtocolVersion lies in the asked range: those
 * without a code, and the one whose code the channelToken stands for. Each file is offered with
 * its SHA-256, computed from the file, and a download address on this server. POST
 * /api/v1/downloads/channelToken/ turns a known channel code into its token (400 for any other
 * code). POST /api/v1/devices/status/ keeps the firmware feedback it is sent.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Portal {
    static final String FILES = "/api/v1/downloads/files/";

    /** Folder with listing.json and the firmware files. */
    public final File folder;
    /** While set, every call answers 503, as a portal in maintenance. */
    public volatile boolean maintenance = false;
    /** Method and address of every call, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Bodies of the firmware feedback posts, in order. */
    public final List<String> feedback = Collections.synchronizedList(new ArrayList<>());

    private HttpServer server;

    static class Listing {
        String productName;
        Integer defaultChannelId;
        List<Entry> channels = new ArrayList<>();
    }

    static class Entry {
        int id;
        String name;
        int packageId;
        boolean mandatory;
        String fwVersion;
        int appProtocolVersion;
        String file;
        String code;
    }

    public Portal(File folder) {
        this.folder = folder;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        requests.add(method + " " + exchange.getRequestURI());
        try {
            if (maintenance) {
                send(exchange, 503, "{}");
            } else if (method.equals("GET") && path.equals("/api/v1/downloads")) {
                send(exchange, 200, listing(query(exchange), exchange.getRequestHeaders().getFirst("Host")));
            } else if (method.equals("GET") && path.startsWith(FILES)) {
                File file = new File(folder, new File(path.substring(FILES.length())).getName());
                if (file.isFile()) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "{}");
                }
            } else if (method.equals("POST") && path.equals("/api/v1/downloads/channelToken/")) {
                String code = new JsonParser().parse(body(exchange)).getAsJsonObject().get("channelCode").getAsString();
                for (Entry entry : read().channels) {
                    if (code.equals(entry.code)) {
                        JsonObject answer = new JsonObject();
                        answer.addProperty("channelToken", token(code));
                        send(exchange, 200, answer.toString());
                        return;
                    }
                }
                send(exchange, 400, "{}");
            } else if (method.equals("POST") && path.equals("/api/v1/devices/status/")) {
                String body = body(exchange);
                new JsonParser().parse(body).getAsJsonObject().getAsJsonArray("data").size();
                feedback.add(body);
                send(exchange, 200, "{}");
            } else {
                send(exchange, 404, "{}");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "{}");
        }
    }

    private String listing(Map<String, String> query, String host) throws IOException {
        Listing listing = read();
        int min = Integer.parseInt(query.get("appProtocolVersion[min]"));
        int max = Integer.parseInt(query.get("appProtocolVersion[max]"));
        String token = query.get("channelToken");
        JsonArray channels = new JsonArray();
        for (Entry entry : listing.channels) {
            boolean unlocked = entry.code == null || token(entry.code).equals(token);
            if (!unlocked || entry.appProtocolVersion < min || entry.appProtocolVersion > max) {
                continue;
            }
            JsonObject file = new JsonObject();
            file.addProperty("downloadUrl", "http://" + host + FILES + entry.file);
            file.addProperty("hash", sha256(Files.readAllBytes(new File(folder, entry.file).toPath())));
            JsonArray properties = new JsonArray();
            properties.add(property("fwVersion", entry.fwVersion));
            properties.add(property("appProtocolVersion", String.valueOf(entry.appProtocolVersion)));
            file.add("properties", properties);
            JsonArray files = new JsonArray();
            files.add(file);
            JsonObject pack = new JsonObject();
            pack.addProperty("id", entry.packageId);
            pack.addProperty("mandatory", entry.mandatory);
            pack.add("files", files);
            JsonObject channel = new JsonObject();
            channel.addProperty("id", entry.id);
            channel.addProperty("name", entry.name);
            channel.add("package", pack);
            channels.add(channel);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("productName", listing.productName);
        answer.addProperty("defaultChannelId", listing.defaultChannelId);
        answer.add("channels", channels);
        return answer.toString();
    }

    private Listing read() throws IOException {
        return new Gson().fromJson(new String(Files.readAllBytes(new File(folder, "listing.json").toPath()),
                StandardCharsets.UTF_8), Listing.class);
    }

    private static JsonObject property(String type, String value) {
        JsonObject property = new JsonObject();
        property.addProperty("type", type);
        property.addProperty("value", value);
        return property;
    }

    /** The token a channel code unlocks: the SHA-256 of the code. */
    static String token(String code) {
        return sha256(code.getBytes(StandardCharsets.UTF_8));
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
