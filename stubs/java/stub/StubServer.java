/*
 * Runs a local HTTP server and an HTTPS server that answer location (/local), reverse-geocoding,
 * geocoding and permission requests from a data file of places, access points, cells and POIs, and
 * records every request in received. A socket on the tunnel port answers CONNECT with 200, then
 * pipes bytes both ways to the HTTPS server. That server's key is loaded from a PKCS12 file, which
 * keytool makes when it is missing. start builds and starts both servers and the tunnel thread,
 * and stop closes all three.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the maker's web services, which can't be had here: the hotspot location service
 * (/local), reverse geocoding (/rgeo, ?sid=7001), geocoding (/geo, ?sid=7000) and the permission
 * check (/permission, which always refuses). Answers are computed from each request and the places,
 * access points and cells of a data file (stubs/places.txt). The code's fixed hosts reach it through
 * the JVM's http.proxyHost=127.0.0.1 and http.proxyPort=&lt;port&gt;, and its https ones (geocoding)
 * through https.proxyHost=127.0.0.1 and https.proxyPort=&lt;port + 1&gt;: that port answers CONNECT
 * and carries the bytes to an HTTPS server with a self-signed certificate for api.maps.example,
 * which keytool makes in target/stub-tls.p12 when it is missing. A client must trust that
 * certificate (javax.net.ssl.trustStore=target/stub-tls.p12, password "stand-in").
 *
 * <pre>java stubs/java/stub/StubServer.java [port [data file]]</pre>
 */
public final class StubServer {
    /** A request as it arrived. */
    public static final class Received {
        public final String method;
        public final String uri;
        public final Map<String, List<String>> headers;
        public final String body;
        /** Whether it came over TLS. */
        public final boolean secure;

        Received(String method, String uri, Map<String, List<String>> headers, String body, boolean secure) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
            this.secure = secure;
        }
    }

    static final class Point {
        final String[] fields;
        final double lat;
        final double lng;

        Point(String[] fields, int latIndex) {
            this.fields = fields;
            this.lat = Double.parseDouble(fields[latIndex]);
            this.lng = Double.parseDouble(fields[latIndex + 1]);
        }
    }

    /** Places farther than this from a point give no address. */
    private static final double PLACE_RANGE_M = 20000;
    private static final double POI_RANGE_M = 3000;
    private static final Path KEYSTORE = Paths.get("target/stub-tls.p12");
    private static final String PASSWORD = "stand-in";

    private final List<Point> places = new ArrayList<>();
    private final Map<String, Point> wifi = new HashMap<>();
    private final Map<String, Point> cells = new HashMap<>();
    private final List<Point> pois = new ArrayList<>();
    private final HttpServer server;
    private final KeyStore keys;
    private final HttpsServer https;
    private final ServerSocket tunnel;
    public final List<Received> received = new CopyOnWriteArrayList<>();

    private StubServer(int port, Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|");
            switch (f[0]) {
                case "place": places.add(new Point(f, 2)); break;
                case "wifi": wifi.put(f[1], new Point(f, 2)); break;
                case "cell": cells.put(f[1], new Point(f, 2)); break;
                case "poi": pois.add(new Point(f, 5)); break;
                default: throw new IOException("unknown data line: " + line);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        keys = keyStore();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls(keys)));
        https.setExecutor(server.getExecutor());
        https.createContext("/", this::handle);
        tunnel = new ServerSocket(port == 0 ? 0 : port + 1, 50, InetAddress.getLoopbackAddress());
    }

    public static StubServer start(int port, Path data) throws IOException {
        StubServer stub = new StubServer(port, data);
        stub.server.start();
        stub.https.start();
        daemon(stub::tunnel);
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The port that answers CONNECT, for https.proxyPort. */
    public int tunnelPort() {
        return tunnel.getLocalPort();
    }

    /** The self-signed certificate the HTTPS server shows. */
    public Certificate certificate() throws IOException {
        try {
            return keys.getCertificate("stand-in");
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        https.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
            // closed anyway
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/places.txt");
        StubServer stub = start(port, data);
        System.out.println("stand-in server on 127.0.0.1:" + stub.port()
                + " (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + stub.port() + ")");
        System.out.println("its https through 127.0.0.1:" + stub.tunnelPort()
                + " (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + stub.tunnelPort()
                + " -Djavax.net.ssl.trustStore=" + KEYSTORE
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD + ")");
    }

    // ------------------------------------------------------------------ https

    /** The key and certificate, which the JDK's keytool makes when the file is missing. */
    private static KeyStore keyStore() throws IOException {
        try {
            if (!Files.exists(KEYSTORE)) {
                Files.createDirectories(KEYSTORE.toAbsolutePath().getParent());
                String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
                Process made = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                        "-storetype", "PKCS12", "-validity", "3650", "-alias", "stand-in",
                        "-dname", "CN=api.maps.example", "-ext", "SAN=dns:api.maps.example",
                        "-keystore", KEYSTORE.toString(), "-storepass", PASSWORD)
                        .inheritIO().start();
                if (made.waitFor() != 0) {
                    throw new IOException("keytool could not make " + KEYSTORE);
                }
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(KEYSTORE)) {
                store.load(in, PASSWORD.toCharArray());
            }
            return store;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static SSLContext tls(KeyStore store) throws IOException {
        try {
            KeyManagerFactory keyManagers =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(store, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Answers each CONNECT with 200, then carries its bytes to and from the HTTPS server. */
    private void tunnel() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                daemon(() -> connect(client));
            } catch (IOException e) {
                // stopped
            }
        }
    }

    private void connect(Socket client) {
        try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) {
                head.append((char) c);
            }
            if (!head.toString().startsWith("CONNECT ")) {
                return;
            }
            client.getOutputStream()
                    .write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> pipe(in, target));
            pipe(target.getInputStream(), client);
        } catch (IOException e) {
            // the client or the server went away
        }
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the sockets were closed
        }
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work, "stand-in tunnel");
        thread.setDaemon(true);
        thread.start();
    }

    // ------------------------------------------------------------------ requests

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            InputStream in = new java.io.ByteArrayInputStream(raw);
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String uri = exchange.getRequestURI().toString();
            received.add(new Received(exchange.getRequestMethod(), uri,
                    new HashMap<>(exchange.getRequestHeaders()), body, exchange instanceof HttpsExchange));

            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery(), true);
            String sid = query.getOrDefault("sid", "");
            String answer;
            if (path.endsWith("/local")) {
                Map<String, String> fields = parse(exchange.getRequestURI().getRawQuery(), false);
                fields.putAll(parse(body, false));
                answer = locate(fields);
            } else if (path.endsWith("/rgeo") || sid.equals("7001")) {
                answer = reverseGeocode(query);
            } else if (path.endsWith("/geo") || sid.equals("7000")) {
                answer = geocode(query.getOrDefault("address", ""));
            } else if (path.endsWith("/permission")) {
                answer = "{\"code\":10003,\"msg\":\"the stand-in refuses every key\"}";
            } else {
                send(exchange, 404, "{\"code\":404,\"msg\":\"no such service\"}");
                return;
            }
            send(exchange, 200, answer);
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"code\":400,\"msg\":" + quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Form fields. The location client joins entries with a raw "+", so its fields are not
     * URL-decoded.
     */
    private static Map<String, String> parse(String text, boolean decode) {
        Map<String, String> fields = new HashMap<>();
        if (text == null) {
            return fields;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                fields.put(pair.substring(0, eq),
                        decode ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
            }
        }
        return fields;
    }

    // ------------------------------------------------------------------ /local

    /**
     * The signal-weighted centre of the known hotspots: wf and wm entries are a BSSID key and a
     * two-digit signal, bt entries a cell key, its signal and maybe a position, joined by "+".
     */
    private String locate(Map<String, String> fields) {
        List<Point> hits = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        boolean wifiHit = false;
        boolean cellHit = false;
        for (String entry : entries(fields.get("wf"), fields.get("wm"))) {
            Point ap = entry.length() == 14 ? wifi.get(entry.substring(0, 12)) : null;
            if (ap != null) {
                hits.add(ap);
                weights.add(weight(entry.substring(12)));
                wifiHit = true;
            }
        }
        for (String entry : entries(fields.get("bt"), null)) {
            for (Map.Entry<String, Point> cell : cells.entrySet()) {
                if (entry.startsWith(cell.getKey() + ",")) {
                    String[] rest = entry.substring(cell.getKey().length() + 1).split(",");
                    hits.add(cell.getValue());
                    weights.add(weight(rest[0]));
                    cellHit = true;
                }
            }
        }
        if (hits.isEmpty()) {
            return "{\"code\":10000,\"status\":\"0\",\"msg\":\"no known hotspot\"}";
        }
        double lat = 0, lng = 0, total = 0;
        for (int i = 0; i < hits.size(); i++) {
            lat += hits.get(i).lat * weights.get(i);
            lng += hits.get(i).lng * weights.get(i);
            total += weights.get(i);
        }
        lat /= total;
        lng /= total;
        double radius = wifiHit ? 20 : 300;
        for (Point p : hits) {
            radius = Math.max(radius, distance(lat, lng, p.lat, p.lng));
        }
        int type = wifiHit && cellHit ? 0 : cellHit ? 1 : 2;
        StringBuilder json = new StringBuilder("{\"code\":10000,\"status\":\"1\",\"result\":{");
        json.append("\"type\":").append(type);
        json.append(",\"location\":[").append(round(lat)).append(',').append(round(lng)).append(']');
        json.append(",\"radius\":").append(Math.round(radius));
        Point place = nearestPlace(lat, lng);
        if ("1".equals(fields.get("ad")) && place != null) {
            String[] f = place.fields;
            json.append(",\"addr\":").append(quote(String.join(",", f[4], f[5], f[6], f[7], f[8], f[9])));
        }
        return json.append("}}").toString();
    }

    private static List<String> entries(String list, String single) {
        List<String> out = new ArrayList<>();
        if (list != null && !list.isEmpty()) {
            Collections.addAll(out, list.split("\\+"));
        }
        if (single != null && !single.isEmpty()) {
            out.add(single);
        }
        return out;
    }

    /** Stronger signals (smaller absolute dBm) weigh more. */
    private static double weight(String signal) {
        try {
            return Math.max(1, 100 - Math.abs(Integer.parseInt(signal)));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    // ------------------------------------------------------------------ geocoding

    private String reverseGeocode(Map<String, String> query) {
        double lng = Double.parseDouble(query.get("x"));
        double lat = Double.parseDouble(query.get("y"));
        String count = query.containsKey("poi_num") ? query.get("poi_num") : query.getOrDefault("number", "0");
        int poiCount = Integer.parseInt(count);
        Point place = nearestPlace(lat, lng);
        if (place == null) {
            return "{\"regeocode\":{\"formatted_address\":\"\",\"addressComponent\":{}}}";
        }
        List<Point> near = new ArrayList<>();
        for (Point poi : pois) {
            if (distance(lat, lng, poi.lat, poi.lng) <= POI_RANGE_M) {
                near.add(poi);
            }
        }
        near.sort((a, b) -> Double.compare(distance(lat, lng, a.lat, a.lng), distance(lat, lng, b.lat, b.lng)));
        StringBuilder json = new StringBuilder("{\"regeocode\":{");
        json.append("\"formatted_address\":").append(quote(formatted(place)));
        json.append(",\"addressComponent\":").append(component(place));
        json.append(",\"pois\":[");
        for (int i = 0; i < Math.min(poiCount, near.size()); i++) {
            String[] f = near.get(i).fields;
            json.append(i > 0 ? "," : "").append("{\"id\":").append(quote(f[1]));
            json.append(",\"name\":").append(quote(f[2])).append(",\"address\":").append(quote(f[3]));
            json.append(",\"adcode\":").append(f[4]).append(",\"x\":").append(f[6]).append(",\"y\":").append(f[5]);
            json.append(",\"distance\":").append(Math.round(distance(lat, lng, near.get(i).lat, near.get(i).lng)));
            json.append('}');
        }
        return json.append("]}}").toString();
    }

    private String geocode(String address) {
        StringBuilder json = new StringBuilder("{\"geocodes\":[");
        String wanted = address.trim().toLowerCase(Locale.ROOT);
        int n = 0;
        for (Point place : places) {
            if (!wanted.isEmpty() && formatted(place).toLowerCase(Locale.ROOT).contains(wanted)) {
                json.append(n++ > 0 ? "," : "").append("{\"formatted_address\":").append(quote(formatted(place)));
                json.append(",\"location\":\"").append(place.lng).append(',').append(place.lat).append('"');
                json.append(",\"addressComponent\":").append(component(place)).append('}');
            }
        }
        return json.append("]}").toString();
    }

    private static String formatted(Point place) {
        String[] f = place.fields;
        return f[4].equals(f[5]) ? String.join(" ", f[5], f[6], f[7], f[8])
                : String.join(" ", f[4], f[5], f[6], f[7], f[8]);
    }

    private static String component(Point place) {
        String[] f = place.fields;
        StringBuilder json = new StringBuilder("{");
        json.append("\"province\":").append(quote(f[4])).append(",\"city\":").append(quote(f[5]));
        json.append(",\"district\":").append(quote(f[6])).append(",\"adcode\":").append(quote(f[9]));
        json.append(",\"city_name\":").append(quote(f[10])).append(",\"township\":").append(quote(f[11]));
        json.append(",\"village\":").append(quote(f[12]));
        json.append(",\"streetNumber\":{\"street\":").append(quote(f[7])).append(",\"number\":").append(quote(f[8]));
        json.append("},\"businessAreas\":[");
        String[] areas = f[13].split(";");
        for (int i = 0; i < areas.length; i++) {
            json.append(i > 0 ? "," : "").append("{\"name\":").append(quote(areas[i])).append('}');
        }
        return json.append("]}").toString();
    }

    private Point nearestPlace(double lat, double lng) {
        Point best = null;
        double bestDistance = PLACE_RANGE_M;
        for (Point place : places) {
            double d = distance(lat, lng, place.lat, place.lng);
            if (d <= bestDistance) {
                best = place;
                bestDistance = d;
            }
        }
        return best;
    }

    // ------------------------------------------------------------------ helpers

    /** Haversine metres on a sphere of the earth's mean radius. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371008.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String round(double degrees) {
        return String.format(Locale.ROOT, "%.6f", degrees);
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\');
            }
            out.append(c);
        }
        return out.append('"').toString();
    }
}
