/*
 * Stand-in for the app's own API host (the server com.api.client.APIUtil and ChangeSourceDialog call), which
 * is not available: a small HTTP server (JDK com.sun.net.httpserver) on this machine's loopback, answering
 * from one folder:
 *   parsers.json   GET /getAllParser answers this file as it is: the parser rules, a JSON array
 *                  [{"srcType":4,"baseUrl":"http://...","divkey":"div[id=content]","replaceKey":["..."]}].
 *   sources.json   GET /UrlSource/<name>/<author>/<chapter>/index.html (URL-encoded segments) answers
 *                  {"info":"success","data":[...]} with the "sources" of the entry of that name, author and
 *                  chapter name, each Url that chapter's page at another site:
 *                  [{"name":"...","author":"...","chapter":"...","sources":[{"WebName":"...","Url":"...",
 *                  "RegRule":"//div[@id='c']","Replacement":"...","ReplaceValue":"..."}]}]; data is empty for a
 *                  chapter not listed.
 *   reports.jsonl  POST /reportBookError appends each posted body ({"logs":[...]}) as one line.
 * Run: ApiHostServer [port [folder]] (defaults 8090 and ./apihost), with the app's -Dapi.host=http://localhost:<port>.
 */
package com.apihost;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ApiHostServer {

    /** Starts serving folder on the loopback port (0: any free one; see getAddress().getPort()). */
    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/getAllParser", new Handler() {
            @Override
            void answer(HttpExchange exchange) throws IOException {
                File file = new File(folder, "parsers.json");
                if (!file.exists()) {
                    send(exchange, 404, "not found");
                } else {
                    send(exchange, 200, new String(read(new FileInputStream(file)), StandardCharsets.UTF_8));
                }
            }
        });
        server.createContext("/reportBookError", new Handler() {
            @Override
            void answer(HttpExchange exchange) throws IOException {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    send(exchange, 405, "POST only");
                    return;
                }
                String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8).replace('\n', ' ');
                synchronized (ApiHostServer.class) {
                    folder.mkdirs();
                    try (OutputStream out = new FileOutputStream(new File(folder, "reports.jsonl"), true)) {
                        out.write((body + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                }
                send(exchange, 200, "{\"code\":0}");
            }
        });
        server.createContext("/UrlSource/", new Handler() {
            @Override
            void answer(HttpExchange exchange) throws IOException {
                // /UrlSource/<name>/<author>/<chapter>/index.html
                String[] parts = exchange.getRequestURI().getRawPath().split("/");
                if (parts.length != 6 || !"index.html".equals(parts[5])) {
                    send(exchange, 404, "not found");
                    return;
                }
                String name = URLDecoder.decode(parts[2], "UTF-8");
                String author = URLDecoder.decode(parts[3], "UTF-8");
                String chapter = URLDecoder.decode(parts[4], "UTF-8");
                JsonArray data = new JsonArray();
                File file = new File(folder, "sources.json");
                if (file.exists()) {
                    String json = new String(read(new FileInputStream(file)), StandardCharsets.UTF_8);
                    for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
                        JsonObject book = e.getAsJsonObject();
                        if (name.equals(book.get("name").getAsString()) && author.equals(book.get("author").getAsString())
                                && chapter.equals(book.get("chapter").getAsString())) {
                            data = book.getAsJsonArray("sources");
                            break;
                        }
                    }
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("info", "success");
                answer.add("data", data);
                send(exchange, 200, answer.toString());
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File folder = new File(args.length > 1 ? args[1] : "apihost");
        start(port, folder);
        System.out.println("API host stand-in on http://localhost:" + port + "/ serving " + folder.getAbsolutePath());
    }

    /** Answers 500 with the error's text when answering fails, so a caller never waits for nothing. */
    private abstract static class Handler implements HttpHandler {
        abstract void answer(HttpExchange exchange) throws IOException;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                answer(exchange);
            } catch (Exception e) {
                send(exchange, 500, String.valueOf(e));
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
