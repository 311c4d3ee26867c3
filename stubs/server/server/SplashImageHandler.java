/* Part of the local server that stands in for the outside servers (see LocalServer). */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Serves the splash ad images of data/splash/ at /splash/<name>. */
public class SplashImageHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        final String name = exchange.getRequestURI().getPath().substring("/splash/".length());
        final File file = new File(new File(LocalServer.DATA, "splash"), name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
            LocalServer.send(exchange, 404, "text/plain", "not found");
            return;
        }
        LocalServer.send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
    }
}
