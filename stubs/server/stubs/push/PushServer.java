/*
 * Stand-in for the ad service's push and click server that SmartService and ClickSender talk to
 * (the real one can't be had). Plain com.sun.net.httpserver on 127.0.0.1:
 *   GET  /push?developer_id=..&client_id=..  the next push of notifications.txt for that client (JSON)
 *   POST /clicks  (form: clicks = "client;campaign;timestamp;button#$#..." records), kept in clicks()
 *   GET  /img/*.png, /page/*  the pictures and pages the pushes point at.
 * Run: java -cp target/test-classes stubs.push.PushServer [port] [data file]
 */
package stubs.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class PushServer {

    public static final int DEFAULT_PORT = 8091;
    public static final String DEFAULT_DATA = "stubs/server/stubs/push/notifications.txt";

    private final HttpServer server;
    private final String base;
    private final List<String> notifications;
    private final Map<String, Integer> servedPerClient = new HashMap<>();
    private final List<String> pushRequests = new ArrayList<>();
    private final List<String> clicks = new ArrayList<>();

    public PushServer(int port, Path dataFile) throws IOException {
        notifications = Files.readAllLines(dataFile, StandardCharsets.UTF_8).stream()
                .map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#")).collect(Collectors.toList());
        base = "http://127.0.0.1:" + port + "/";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/push", this::push);
        server.createContext("/clicks", this::clicks);
        server.createContext("/img/", this::image);
        server.createContext("/page/", ex -> reply(ex, 200, "text/html; charset=utf-8",
                ("<html><body><h1>" + ex.getRequestURI().getPath() + "</h1></body></html>").getBytes(StandardCharsets.UTF_8)));
    }

    public PushServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** "developer_id;client_id" of every /push request, in order. */
    public synchronized List<String> pushRequests() {
        return new ArrayList<>(pushRequests);
    }

    /** Every click record received, in order. */
    public synchronized List<String> clicks() {
        return new ArrayList<>(clicks);
    }

    private void push(HttpExchange ex) throws IOException {
        Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
        String clientId = params.get("client_id");
        if (clientId == null || params.get("developer_id") == null || notifications.isEmpty()) {
            reply(ex, 400, "text/plain", "developer_id and client_id needed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String json;
        synchronized (this) {
            pushRequests.add(params.get("developer_id") + ";" + clientId);
            int served = servedPerClient.merge(clientId, 1, Integer::sum) - 1;
            json = notifications.get(served % notifications.size()).replace("{base}", base);
        }
        reply(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private void clicks(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "text/plain", new byte[0]);
            return;
        }
        String records = parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).get("clicks");
        if (records == null) {
            reply(ex, 400, "text/plain", "clicks needed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (this) {
            for (String record : records.split("#\\$#")) {
                if (!record.isEmpty()) {
                    clicks.add(record);
                }
            }
        }
        reply(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange ex) throws IOException {
        boolean icon = ex.getRequestURI().getPath().contains("icon");
        BufferedImage img = new BufferedImage(icon ? 64 : 360, icon ? 64 : 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(icon ? Color.ORANGE : Color.BLUE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        reply(ex, 200, "image/png", png.toByteArray());
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path data = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA);
        new PushServer(port, data).start();
        System.out.println("Push stand-in on http://127.0.0.1:" + port + "/ (push, clicks), data " + data);
    }
}
