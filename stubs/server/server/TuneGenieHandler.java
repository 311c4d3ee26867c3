/* Part of the local server that stands in for the outside servers (see LocalServer). */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * GET /media/tunegenie?station=S: the TuneGenie-style on-air lookup. Answers
 * {"meta": {"base_url"}, "response": [{artist, song, songlink, sslg, aslg}]} with the song the
 * station's ICY stream is sending now.
 */
class TuneGenieHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = MediaSongs.query(exchange.getRequestURI());
        String station = query.get("station");
        if (station == null) {
            LocalServer.send(exchange, 400, "text/plain", "station required");
            return;
        }
        JsonObject song = MediaSongs.nowPlaying(station);
        JsonObject item = new JsonObject();
        item.addProperty("artist", song.get("artist").getAsString());
        item.addProperty("song", song.get("title").getAsString());
        item.addProperty("songlink", "/" + song.get("sslg").getAsString() + "/" + song.get("aslg").getAsString());
        item.addProperty("sslg", song.get("sslg").getAsString());
        item.addProperty("aslg", song.get("aslg").getAsString());
        JsonArray response = new JsonArray();
        response.add(item);
        JsonObject meta = new JsonObject();
        meta.addProperty("base_url", LocalServer.BASE_URL + "media/tunegenie/" + station);
        JsonObject answer = new JsonObject();
        answer.add("meta", meta);
        answer.add("response", response);
        LocalServer.send(exchange, 200, "application/json", answer.toString());
    }
}
