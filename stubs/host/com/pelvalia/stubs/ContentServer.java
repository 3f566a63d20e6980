/*
 * Stand-in for the layers' content server, which the project does not hold: a small HTTP server
 * on this machine that serves layer documents GET /layers/NAME -> NAME.json of a folder, as stored
 * ({"layer": {...}, "hotspots": [...], "referenceImages": [...]}; an unknown layer gives 404), and
 * any other file of the folder by its path (GET, or POST for async actions). It records each
 * request (method, path, query, body) so tests can read what the library sent.
 * PlayerConfig's server setting (system property pelvalia.server) points the library at getUrl().
 */
package com.pelvalia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ContentServer {

    /** One request as the server received it. */
    public static class Request {
        public final String method;
        public final String path;
        /** The raw query string, or null. */
        public final String query;
        public final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    private final File folder;

    private final HttpServer server;

    private final List<Request> requests = new ArrayList<Request>();

    /**
     * Serves the folder on 127.0.0.1 at the given port (0: any free port); started at once.
     */
    public ContentServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to give PlayerConfig, e.g. http://127.0.0.1:43210. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized List<Request> getRequests() {
        return new ArrayList<Request>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        synchronized (this) {
            requests.add(new Request(exchange.getRequestMethod(), path,
                    exchange.getRequestURI().getRawQuery(), body));
        }
        File file = path.startsWith("/layers/")
                ? new File(folder, path.substring("/layers/".length()) + ".json")
                : new File(folder, path);
        boolean inFolder = file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
        if (!inFolder || !file.isFile()) {
            byte[] notFound = ("No such file: " + path).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, notFound.length);
            exchange.getResponseBody().write(notFound);
            exchange.close();
            return;
        }
        String type = file.getName().endsWith(".json") ? "application/json"
                : URLConnection.guessContentTypeFromName(file.getName());
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        byte[] content = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, content.length);
        OutputStream out = exchange.getResponseBody();
        out.write(content);
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
