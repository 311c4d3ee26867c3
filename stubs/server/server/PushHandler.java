/* Part of the local server that stands in for the outside servers (see LocalServer). */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The push API under /push/: POST devices, GET topics?packageName&deviceId, PUT subscriptions,
 * POST events. HTTP Basic credentials must match an entry of data/push/accounts.properties, else
 * 401. An app's topics are data/push/{packageName}.json. Devices, per-device subscriptions and
 * events are kept in memory. Writes answer {"success": ..., "message": ...}.
 */
public class PushHandler implements HttpHandler {
    private static final File DIR = new File(LocalServer.DATA, "push");
    private static final Gson GSON = new Gson();

    /** deviceId to its last registration body. */
    private static final Map<String, JsonObject> DEVICES = new ConcurrentHashMap<>();
    /** deviceId to topicId to subscribed. */
    private static final Map<String, Map<String, Boolean>> SUBSCRIPTIONS = new ConcurrentHashMap<>();
    /** "type messageId deviceId" per reported event, in arrival order. */
    private static final List<String> EVENTS = new ArrayList<>();

    public static JsonObject device(String deviceId) {
        return DEVICES.get(deviceId);
    }

    public static Map<String, Boolean> subscriptions(String deviceId) {
        return SUBSCRIPTIONS.get(deviceId);
    }

    public static List<String> events() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 401, false, "bad credentials");
            return;
        }
        String route = exchange.getRequestMethod() + " "
                + exchange.getRequestURI().getPath().substring("/push/".length());
        switch (route) {
            case "POST devices":
                registerDevice(exchange, read(exchange));
                break;
            case "GET topics":
                getTopics(exchange, query(exchange.getRequestURI().getRawQuery()));
                break;
            case "PUT subscriptions":
                updateSubscriptions(exchange, read(exchange));
                break;
            case "POST events":
                logEvent(exchange, read(exchange));
                break;
            default:
                answer(exchange, 404, false, "no route " + route);
        }
    }

    private void registerDevice(HttpExchange exchange, JsonObject body) throws IOException {
        String deviceId = string(body, "deviceId");
        if (topics(string(body, "packageName")) == null) {
            answer(exchange, 200, false, "unknown app " + string(body, "packageName"));
        } else {
            DEVICES.put(deviceId, body);
            SUBSCRIPTIONS.putIfAbsent(deviceId, new ConcurrentHashMap<>());
            answer(exchange, 200, true, "device " + deviceId + " registered");
        }
    }

    private void getTopics(HttpExchange exchange, Map<String, String> query) throws IOException {
        JsonArray topics = topics(query.get("packageName"));
        if (topics == null) {
            answer(exchange, 404, false, "unknown app " + query.get("packageName"));
            return;
        }
        Map<String, Boolean> subscribed = SUBSCRIPTIONS.get(query.get("deviceId"));
        for (JsonElement element : topics) {
            JsonObject topic = element.getAsJsonObject();
            topic.addProperty("subscribed", subscribed != null
                    && Boolean.TRUE.equals(subscribed.get(string(topic, "topicId"))));
        }
        LocalServer.send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(topics));
    }

    private void updateSubscriptions(HttpExchange exchange, JsonObject body) throws IOException {
        Map<String, Boolean> subscribed = SUBSCRIPTIONS.get(string(body, "deviceId"));
        if (subscribed == null) {
            answer(exchange, 200, false, "unknown device " + string(body, "deviceId"));
            return;
        }
        JsonArray list = body.getAsJsonArray("subscriptions");
        for (JsonElement element : list) {
            JsonObject subscription = element.getAsJsonObject();
            subscribed.put(string(subscription, "topicId"),
                    subscription.get("subscribed").getAsBoolean());
        }
        answer(exchange, 200, true, list.size() + " subscriptions updated");
    }

    private void logEvent(HttpExchange exchange, JsonObject body) throws IOException {
        String deviceId = string(body, "deviceId");
        if (!DEVICES.containsKey(deviceId)) {
            answer(exchange, 200, false, "unknown device " + deviceId);
            return;
        }
        synchronized (EVENTS) {
            EVENTS.add(string(body, "type") + " " + body.get("messageId") + " " + deviceId);
        }
        answer(exchange, 200, true, string(body, "type") + " event logged");
    }

    private static boolean authorized(String header) throws IOException {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String[] pair = new String(Base64.getDecoder().decode(header.substring(6)),
                StandardCharsets.UTF_8).split(":", 2);
        Properties accounts = new Properties();
        try (InputStream in = new FileInputStream(new File(DIR, "accounts.properties"))) {
            accounts.load(in);
        }
        return pair.length == 2 && pair[1].equals(accounts.getProperty(pair[0]));
    }

    /** The app's topic list, read afresh, or null for an unknown app. */
    private static JsonArray topics(String packageName) throws IOException {
        File file = new File(DIR, packageName + ".json");
        if (!file.isFile()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, JsonArray.class);
        }
    }

    private static JsonObject read(HttpExchange exchange) throws IOException {
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, JsonObject.class);
        }
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                result.put(URLDecoder.decode(parts[0], "UTF-8"),
                        parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return result;
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static void answer(HttpExchange exchange, int status, boolean success, String message)
            throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("success", success);
        body.addProperty("message", message);
        LocalServer.send(exchange, status, "application/json; charset=utf-8", GSON.toJson(body));
    }
}
