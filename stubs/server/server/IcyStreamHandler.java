/* Part of the local server that stands in for the outside servers (see LocalServer). */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * GET /media/icy/.../STATION: an endless ICY (Shoutcast-style) stream looping data/media/audio.mp3.
 * A client sending "Icy-MetaData: 1" gets icy-metaint and, after every METAINT audio bytes, a
 * metadata block: StreamTitle of the next song of songs.json every TITLE_BLOCKS blocks, an empty
 * block in between. The first BURST_BLOCKS blocks go out at once, the rest at the audio's byte rate.
 */
class IcyStreamHandler implements HttpHandler {
    static final int METAINT = 8000;
    static final int TITLE_BLOCKS = 2;
    private static final int BURST_BLOCKS = 1;
    private static final int BYTES_PER_SECOND = 4000; // 32 kbit/s

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String station = MediaSongs.lastSegment(exchange.getRequestURI());
        byte[] audio = Files.readAllBytes(new File(MediaSongs.DIR, "audio.mp3").toPath());
        JsonArray songs = MediaSongs.songs();
        boolean metadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));

        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", station);
        exchange.getResponseHeaders().set("icy-br", "32");
        if (metadata) {
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        }
        exchange.sendResponseHeaders(200, 0);
        long start = System.currentTimeMillis();
        int audioPos = 0;
        try (OutputStream out = exchange.getResponseBody()) {
            for (int block = 0; ; block++) {
                for (int left = METAINT; left > 0; ) {
                    int n = Math.min(left, audio.length - audioPos);
                    out.write(audio, audioPos, n);
                    left -= n;
                    audioPos = (audioPos + n) % audio.length;
                }
                if (metadata) {
                    int index = (block / TITLE_BLOCKS) % songs.size();
                    if (block % TITLE_BLOCKS == 0) {
                        MediaSongs.setNowPlaying(station, index);
                        out.write(metadataBlock(songs.get(index).getAsJsonObject()));
                    } else {
                        out.write(0);
                    }
                }
                out.flush();
                if (block >= BURST_BLOCKS) {
                    long due = start + (long)(block + 1 - BURST_BLOCKS) * METAINT * 1000 / BYTES_PER_SECOND;
                    long wait = due - System.currentTimeMillis();
                    if (wait > 0) {
                        Thread.sleep(wait);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        }
    }

    /** Length byte (in 16-byte units) and the NUL-padded "StreamTitle='Artist - Title';" text. */
    static byte[] metadataBlock(JsonObject song) {
        String text = "StreamTitle='" + song.get("artist").getAsString() + " - "
                + song.get("title").getAsString() + "';StreamUrl='';";
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int blocks = (bytes.length + 15) / 16;
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte)blocks;
        System.arraycopy(bytes, 0, block, 1, bytes.length);
        return block;
    }
}
