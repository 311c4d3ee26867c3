/* Part of the local server that stands in for the outside servers (see LocalServer). */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * GET /media/albumart?artist=A&title=T: {"image": link} for the song of songs.json with that
 * artist and title (case ignored); the link is "" for an unknown song or one without art.
 */
class AlbumArtHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = MediaSongs.query(exchange.getRequestURI());
        String artist = query.get("artist");
        String title = query.get("title");
        if (artist == null || title == null) {
            LocalServer.send(exchange, 400, "text/plain", "artist and title required");
            return;
        }
        String link = "";
        for (JsonElement element : MediaSongs.songs()) {
            JsonObject song = element.getAsJsonObject();
            if (song.get("artist").getAsString().equalsIgnoreCase(artist)
                    && song.get("title").getAsString().equalsIgnoreCase(title)) {
                link = MediaSongs.artLink(song);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("image", link);
        LocalServer.send(exchange, 200, "application/json", answer.toString());
    }
}
