/* Part of the local server that stands in for the outside servers (see LocalServer). */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

/**
 * The Wallaby app-config API: GET /wallaby/{apiVersion}/apps/{appId}/{versionCode}/config, and the
 * app's images (GET /wallaby/{apiVersion}/apps/{appId}/{name}.png, no credentials) such as its logo.
 * The app's key and secret (HTTP Basic) must match its entry in data/appconfig/apps.properties
 * (appId=key:secret); the config is data/appconfig/{appId}/{versionCode}.json. Unknown apps and
 * versions give 404, wrong credentials 401.
 */
class AppConfigHandler implements HttpHandler {
    private static final File DIR = new File(LocalServer.DATA, "appconfig");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        final String[] parts = exchange.getRequestURI().getPath().split("/");
        if (parts.length == 6 && "apps".equals(parts[3]) && parts[5].matches("[a-z_]+\\.png")) {
            final File image = new File(new File(DIR, parts[4].replaceAll("[^A-Za-z0-9._]", "")), parts[5]);
            if (image.isFile()) {
                LocalServer.send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
            } else {
                LocalServer.send(exchange, 404, "text/plain", "no image " + parts[5]);
            }
            return;
        }
        // "", "wallaby", apiVersion, "apps", appId, versionCode, "config"
        if (parts.length != 7 || !"apps".equals(parts[3]) || !"config".equals(parts[6])) {
            LocalServer.send(exchange, 404, "text/plain", "not found");
            return;
        }
        final Properties apps = new Properties();
        try (InputStream in = new FileInputStream(new File(DIR, "apps.properties"))) {
            apps.load(in);
        }
        final String credentials = apps.getProperty(parts[4]);
        if (credentials == null) {
            LocalServer.send(exchange, 404, "text/plain", "unknown app " + parts[4]);
            return;
        }
        final String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            LocalServer.send(exchange, 401, "text/plain", "bad credentials");
            return;
        }
        final File config = new File(new File(DIR, parts[4]), parts[5].replaceAll("[^0-9]", "") + ".json");
        if (!config.isFile()) {
            LocalServer.send(exchange, 404, "text/plain", "no config for version " + parts[5]);
            return;
        }
        LocalServer.send(exchange, 200, "application/json; charset=utf-8", Files.readAllBytes(config.toPath()));
    }
}
