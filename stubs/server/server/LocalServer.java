/*
 * Stand-in for the outside servers the app talks to (app config, push API, media sources, weather,
 * ad feeds, the Nielsen opt-out page): one small HTTP server on 127.0.0.1 built on the JDK's
 * com.sun.net.httpserver. The app's server addresses are string resources that point here.
 * Each endpoint works on the data files in stubs/server/data or on in-memory state.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public class LocalServer {
    public static final int PORT = 8480;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/";
    public static final File DATA = new File("stubs/server/data");

    private static LocalServer _instance;

    private final HttpServer _server;

    private LocalServer() throws IOException {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        _server.setExecutor(Executors.newCachedThreadPool());
        // endpoints: one line per handler
        _server.createContext("/wallaby/", new AppConfigHandler());
        _server.createContext("/weather", new WeatherHandler());
        _server.createContext("/splash/", new SplashImageHandler());
        _server.createContext("/push/", new PushHandler());
        _server.createContext("/media/files/", new MediaFileHandler());
        _server.createContext("/media/icy/", new IcyStreamHandler());
        _server.createContext("/media/live365/", new Live365Handler());
        _server.createContext("/media/albumart", new AlbumArtHandler());
        _server.createContext("/media/tunegenie", new TuneGenieHandler());
        _server.createContext("/media/dfp/", new DfpFeedHandler());
        _server.createContext("/nielsen/optout", new NielsenOptOutHandler());
        _server.start();
    }

    /** Starts the server once per process and returns it. */
    public static synchronized LocalServer ensureStarted() {
        if (_instance == null) {
            try {
                _instance = new LocalServer();
            } catch (IOException e) {
                throw new IllegalStateException("local server could not start on port " + PORT, e);
            }
        }
        return _instance;
    }

    /** Takes the server down, as if the outside servers could not be reached. */
    public static synchronized void stop() {
        if (_instance != null) {
            _instance._server.stop(0);
            _instance = null;
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("local server on " + BASE_URL);
        Thread.currentThread().join();
    }
}
