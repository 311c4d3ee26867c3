/* Part of the local server that stands in for the outside servers (see LocalServer). */
package server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * GET /media/live365/STATION: the Live365-style now-playing feed of a station's ICY stream
 * (artist, title, album_art, and the refresh interval in seconds from songs.json).
 */
class Live365Handler implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject song = MediaSongs.nowPlaying(MediaSongs.lastSegment(exchange.getRequestURI()));
        JsonObject feed = new JsonObject();
        feed.addProperty("artist", song.get("artist").getAsString());
        feed.addProperty("title", song.get("title").getAsString());
        feed.addProperty("album_art", MediaSongs.artLink(song));
        feed.addProperty("refresh", MediaSongs.data().get("refresh").getAsInt());
        LocalServer.send(exchange, 200, "application/json", feed.toString());
    }
}
