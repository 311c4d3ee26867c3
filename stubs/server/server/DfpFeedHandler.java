/* Part of the local server that stands in for the outside servers (see LocalServer). */
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * GET /media/dfp/TAG: the display ad (adUnit, size, cart) that data/media/dfp.json books for the
 * tag a Triton ad cue carries in custom_scast_1; 404 for an unbooked tag.
 */
class DfpFeedHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject bookings = JsonParser.parseString(new String(Files.readAllBytes(
                new File(MediaSongs.DIR, "dfp.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        String tag = MediaSongs.lastSegment(exchange.getRequestURI());
        if (!bookings.has(tag)) {
            LocalServer.send(exchange, 404, "text/plain", "no ad booked for " + tag);
            return;
        }
        LocalServer.send(exchange, 200, "application/json", bookings.get(tag).toString());
    }
}
