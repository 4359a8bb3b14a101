// Stand-in for the walking-directions web service, which these machines cannot reach: a small
// HTTPS server on the loopback address that works out its answer from the request. The route goes
// along the origin's meridian to the destination's latitude, then along that parallel to the
// destination, one step each; a step of no length is left out. The app reaches it as an HTTPS
// proxy (https.proxyHost/https.proxyPort): the server takes the CONNECT itself and answers over
// TLS with its own certificate for the service's host, made by keytool, so the app's URL stays as
// written and only a client that trusts clientSockets() gets through.
package directions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class DirectionsServer {
    static final double EARTH_RADIUS_M = 6371000;
    static final double WALK_M_PER_MIN = 5000 / 60.0;
    static final String HOST = "maps.googleapis.com";
    static final char[] PASSWORD = "directions".toCharArray();
    static KeyStore keys;

    /** Starts the server on a free loopback port and returns that port. */
    public static synchronized int start() throws IOException, GeneralSecurityException, InterruptedException {
        File file = File.createTempFile("directions", ".p12");
        file.delete();
        file.deleteOnExit();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "directions", "-dname", "CN=" + HOST,
                "-ext", "SAN=dns:" + HOST, "-validity", "30", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", new String(PASSWORD))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(client, tls.getSocketFactory())).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    /** Sockets for a client that trusts the server's certificate. */
    public static synchronized SSLSocketFactory clientSockets() throws GeneralSecurityException {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        return tls.getSocketFactory();
    }

    /** Takes the proxy's CONNECT, then answers one GET over TLS. */
    static void serve(Socket client, SSLSocketFactory sockets) {
        try (Socket plain = client) {
            BufferedReader connect = new BufferedReader(new InputStreamReader(plain.getInputStream(), StandardCharsets.ISO_8859_1));
            if (!connect.readLine().startsWith("CONNECT " + HOST + ":443 ")) {
                return;
            }
            while (!connect.readLine().isEmpty()) {
            }
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            SSLSocket secure = (SSLSocket) sockets.createSocket(plain, HOST, 443, false);
            secure.setUseClientMode(false);
            BufferedReader in = new BufferedReader(new InputStreamReader(secure.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = in.readLine().split(" ");
            while (!in.readLine().isEmpty()) {
            }
            int question = request[1].indexOf('?');
            byte[] body = answer(question < 0 ? null : request[1].substring(question + 1)).getBytes(StandardCharsets.UTF_8);
            OutputStream out = secure.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=UTF-8\r\nContent-Length: "
                    + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
            secure.close();
        } catch (IOException | RuntimeException e) {
            // The client went away; the next request gets its own connection.
        }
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
