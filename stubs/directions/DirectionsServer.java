// Stand-in for the walking-directions web service, which these machines cannot reach: a small
// HTTP server on the loopback address that works out its answer from the request. The route goes
// along the origin's meridian to the destination's latitude, then along that parallel to the
// destination, one step each; a step of no length is left out. The app reaches it as an HTTP
// proxy (http.proxyHost/http.proxyPort), so its URL stays as written.
package directions;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DirectionsServer implements HttpHandler {
    static final double EARTH_RADIUS_M = 6371000;
    static final double WALK_M_PER_MIN = 5000 / 60.0;

    /** Starts the server on a free loopback port and returns that port. */
    public static int start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new DirectionsServer());
        server.start();
        return server.getAddress().getPort();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = answer(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static String answer(String query) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        double[] from = point(params.get("origin"));
        double[] to = point(params.get("destination"));
        if (from == null || to == null) {
            return "{\"status\": \"INVALID_REQUEST\", \"routes\": []}";
        }
        boolean italian = "it".equals(params.get("language"));
        double[] corner = {to[0], from[1]};
        double north = EARTH_RADIUS_M * Math.toRadians(to[0] - from[0]);
        double east = EARTH_RADIUS_M * Math.cos(Math.toRadians(to[0])) * Math.toRadians(to[1] - from[1]);
        List<String> steps = new ArrayList<String>();
        if (north != 0) {
            steps.add(step(italian ? "Procedi verso <b>" + (north > 0 ? "nord" : "sud") + "</b>"
                    : "Head <b>" + (north > 0 ? "north" : "south") + "</b>", from, corner));
        }
        if (east != 0) {
            String instruction;
            if (north == 0) {
                instruction = italian ? "Procedi verso <b>" + (east > 0 ? "est" : "ovest") + "</b>"
                        : "Head <b>" + (east > 0 ? "east" : "west") + "</b>";
            } else {
                // Heading north, east is on the right; heading south, it is on the left.
                boolean right = (north > 0) == (east > 0);
                instruction = italian ? "Svolta a <b>" + (right ? "destra" : "sinistra") + "</b>"
                        : "Turn <b>" + (right ? "right" : "left") + "</b>";
            }
            steps.add(step(instruction, corner, to));
        }
        double metres = Math.abs(north) + Math.abs(east);
        return "{\"status\": \"OK\", \"routes\": [{\"legs\": [{"
                + "\"distance\": {\"text\": \"" + (metres < 1000 ? Math.round(metres) + " m"
                        : String.format(Locale.ROOT, "%.1f km", metres / 1000)) + "\"}, "
                + "\"duration\": {\"text\": \"" + Math.max(1, Math.round(metres / WALK_M_PER_MIN)) + " min\"}, "
                + "\"steps\": [" + String.join(", ", steps) + "]}]}]}";
    }

    /** "lat,lng" as two numbers, or null when it does not parse. */
    static double[] point(String value) {
        try {
            String[] parts = value.split(",");
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String step(String instruction, double[] start, double[] end) {
        return "{\"html_instructions\": \"" + instruction + "\", "
                + "\"start_location\": {\"lat\": " + start[0] + ", \"lng\": " + start[1] + "}, "
                + "\"end_location\": {\"lat\": " + end[0] + ", \"lng\": " + end[1] + "}}";
    }
}
