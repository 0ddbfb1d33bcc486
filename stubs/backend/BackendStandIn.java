/*
 * Stand-in for the app's backend (the sync and tracker hosts named in the app's code), which can't
 * be reached from here. It is not the real backend: it answers any host, so the app reaches it by
 * pointing the JVM's http.proxyHost/http.proxyPort at it. It serves sitelist.php and userlist.php
 * from a data file, and stores the rows of the four uploads by their id, in memory.
 *
 * Run alone: java stubs/backend/BackendStandIn.java PORT stubs/backend-data.properties
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class BackendStandIn {
    private static final Map<String, String> UPLOADS = Map.of(
            "trip_insupd.php", "p_trips", "locations_insupd.php", "p_locations",
            "hippohist_insupd.php", "p_hist", "userhist_insupd.php", "p_hist");

    private final Properties lists = new Properties();
    /** Stored rows by upload page, then by row id. */
    private final Map<String, Map<String, Map<String, String>>> stored = new LinkedHashMap<>();
    private final HttpServer server;

    public BackendStandIn(int port, String dataFile) throws IOException {
        try (Reader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            lists.load(reader);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BackendStandIn standIn = new BackendStandIn(Integer.parseInt(args[0]), args[1]);
        System.out.println("Backend stand-in listening on 127.0.0.1:" + standIn.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The rows that an upload page holds, by id. */
    public synchronized Map<String, Map<String, String>> rows(String page) {
        return stored.getOrDefault(page, Map.of());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String page = path.substring(path.lastIndexOf('/') + 1);
        String json = UPLOADS.containsKey(page) ? parameter(exchange.getRequestURI().getRawQuery(), UPLOADS.get(page)) : null;
        String answer = lists.getProperty(page);
        if (answer == null && json != null) {
            answer = upload(page, json);
        }
        byte[] body = (answer == null ? "{}" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A query parameter's value as a web server reads it: the query split at '&', then decoded. */
    private static String parameter(String rawQuery, String name) {
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private String upload(String page, String json) {
        List<Map<String, String>> rows;
        try {
            rows = new Parser(json).array();
        } catch (IllegalArgumentException e) {
            System.out.println(page + ": refused " + json + " (" + e.getMessage() + ")");
            return reply(1, e.getMessage(), "nothing stored");
        }
        Map<String, Map<String, String>> table = stored.computeIfAbsent(page, k -> new LinkedHashMap<>());
        for (Map<String, String> row : rows) {
            table.put(row.get("id"), row);
            System.out.println(page + ": stored " + row);
        }
        return reply(0, "", rows.size() + " rows stored");
    }

    private static String reply(int errorCode, String errorMsg, String message) {
        return "{\"data\":[{\"ErrorCode\":" + errorCode + ",\"ErrorMsg\":\"" + errorMsg.replace("\"", "'")
                + "\",\"Message\":\"" + message + "\"}]}";
    }

    /** Reads a JSON array of flat objects whose values are strings, as the app uploads them. */
    private static class Parser {
        private final String text;
        private int at;

        Parser(String text) {
            this.text = text;
        }

        List<Map<String, String>> array() {
            List<Map<String, String>> rows = new ArrayList<>();
            expect('[');
            while (peek() != ']') {
                if (!rows.isEmpty()) {
                    expect(',');
                }
                rows.add(object());
            }
            expect(']');
            if (at != text.length()) {
                throw new IllegalArgumentException("text after the array at " + at);
            }
            return rows;
        }

        private Map<String, String> object() {
            Map<String, String> row = new LinkedHashMap<>();
            expect('{');
            while (peek() != '}') {
                if (!row.isEmpty()) {
                    expect(',');
                }
                String key = string();
                expect(':');
                row.put(key, string());
            }
            expect('}');
            if (!row.containsKey("id")) {
                throw new IllegalArgumentException("a row without id");
            }
            return row;
        }

        private String string() {
            expect('"');
            StringBuilder value = new StringBuilder();
            while (peek() != '"') {
                char c = text.charAt(at++);
                value.append(c == '\\' ? text.charAt(at++) : c);
            }
            at++;
            return value.toString();
        }

        private char peek() {
            if (at >= text.length()) {
                throw new IllegalArgumentException("unexpected end");
            }
            return text.charAt(at);
        }

        private void expect(char c) {
            if (peek() != c) {
                throw new IllegalArgumentException("expected " + c + " at " + at);
            }
            at++;
        }
    }
}
