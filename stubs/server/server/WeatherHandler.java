/* Part of the local server that stands in for the outside servers (see LocalServer). */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the weather API: GET /weather?lat=..&lon=..&units=metric|imperial answers the
 * current conditions of the station in data/weather.txt nearest to the given point, with the
 * temperature in the asked unit.
 */
public class WeatherHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        final Map<String, String> query = new HashMap<>();
        final String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                final int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        final double lat;
        final double lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            LocalServer.send(exchange, 400, "application/json", "{\"error\":\"lat and lon required\"}");
            return;
        }
        final String units = "imperial".equals(query.get("units")) ? "imperial" : "metric";

        String[] nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (String line : Files.readAllLines(new File(LocalServer.DATA, "weather.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            final String[] station = line.split("\\|");
            // Equirectangular distance is enough to pick the nearest station.
            final double dLat = Double.parseDouble(station[1]) - lat;
            final double dLon = (Double.parseDouble(station[2]) - lon) * Math.cos(Math.toRadians(lat));
            final double distance = dLat * dLat + dLon * dLon;
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = station;
            }
        }
        if (nearest == null) {
            LocalServer.send(exchange, 404, "application/json", "{\"error\":\"no stations\"}");
            return;
        }
        final int celsius = Integer.parseInt(nearest[3]);
        final long temperature = "metric".equals(units) ? celsius : Math.round(celsius * 9 / 5.0 + 32);
        LocalServer.send(exchange, 200, "application/json", String.format(Locale.US,
                "{\"location\":\"%s\",\"conditions\":\"%s\",\"temperature\":%d,\"units\":\"%s\"}",
                nearest[0], nearest[4], temperature, units));
    }
}
