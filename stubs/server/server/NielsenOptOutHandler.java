/* Part of the local server that stands in for the outside servers (see LocalServer). */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * GET /nielsen/optout?appid=ID: the measurement opt-out page. Its two links lead to
 * nielsenappsdk://1 (opt out) and nielsenappsdk://0 (stay in), which the app hands to the SDK.
 */
class NielsenOptOutHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = MediaSongs.query(exchange.getRequestURI());
        String page = "<html><body><h1>Audience measurement</h1>"
                + "<p>App " + query.get("appid") + " takes part in audience measurement.</p>"
                + "<p><a href=\"nielsenappsdk://1\">Opt out</a></p>"
                + "<p><a href=\"nielsenappsdk://0\">Stay in</a></p></body></html>";
        LocalServer.send(exchange, 200, "text/html", page);
    }
}
