/* Part of the local server that stands in for the outside servers (see LocalServer). */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * GET /media/files/NAME: a file of data/media (the podcast audio, .pls and .m3u playlists, album
 * art) with its content type.
 */
class MediaFileHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = MediaSongs.lastSegment(exchange.getRequestURI());
        File file = new File(MediaSongs.DIR, name);
        if (!file.isFile()) {
            LocalServer.send(exchange, 404, "text/plain", "no such file: " + name);
            return;
        }
        String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".pls") ? "audio/x-scpls"
                : name.endsWith(".m3u") ? "audio/x-mpegurl" : name.endsWith(".png") ? "image/png"
                : "application/octet-stream";
        LocalServer.send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }
}
