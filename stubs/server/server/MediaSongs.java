/* Part of the local server that stands in for the outside servers (see LocalServer). */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The media endpoints' shared state: the song list of data/media/songs.json and, per station,
 * the song the ICY stream is sending now (the Live365-style feed and the TuneGenie-style lookup
 * answer from it).
 */
final class MediaSongs {
    static final File DIR = new File(LocalServer.DATA, "media");
    static final String FILES_URL = LocalServer.BASE_URL + "media/files/";

    private static final Map<String, Integer> NOW_PLAYING = new ConcurrentHashMap<>();
    private static JsonObject _data;

    private MediaSongs() {
    }

    static synchronized JsonObject data() throws IOException {
        if (_data == null) {
            _data = JsonParser.parseString(new String(Files.readAllBytes(new File(DIR, "songs.json").toPath()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        }
        return _data;
    }

    static JsonArray songs() throws IOException {
        return data().getAsJsonArray("songs");
    }

    static void setNowPlaying(String station, int index) {
        NOW_PLAYING.put(station, index);
    }

    /** The station's current song; the first of the list before its stream has started. */
    static JsonObject nowPlaying(String station) throws IOException {
        Integer index = NOW_PLAYING.get(station);
        return songs().get(index != null ? index : 0).getAsJsonObject();
    }

    /** Absolute link of a song's art, "" when it has none. */
    static String artLink(JsonObject song) {
        String art = song.get("art").getAsString();
        return art.isEmpty() ? "" : FILES_URL + art;
    }

    static String lastSegment(URI uri) {
        String path = uri.getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static Map<String, String> query(URI uri) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }
}
