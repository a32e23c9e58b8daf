package com.wmxx.reads;

import com.api.bb.BookModelParser;
import com.api.client.APIUtil;
import com.api.content.ParserModel;
import com.apihost.ApiHostServer;
import com.milevia.ui.XApp;
import com.milevia.xw.ui.util.AppSettings;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Starts the stand-ins the app needs for a run, each pointed at this machine by its setting: the Bmob store at
 * {@code data/bmob}, the API host stand-in (stubs/com/apihost) on 127.0.0.1 with its files in {@code data/apihost}
 * (its {@code parsers.json} taken in at once, as the app's parser sync does minutes after start), and, when
 * {@code data/sites} exists, the novel sites' pages from that folder on 127.0.0.1 at the port of
 * {@code launch.sitePort} (default 18080), which the parser rules in the API host's files name.
 */
public final class StandIns {

  private static HttpServer api;
  private static HttpServer sites;

  private StandIns() {}

  public static void start(File data) throws Exception {
    new File(data, "bmob").mkdirs();
    new File(data, "apihost").mkdirs();
    System.setProperty("bmob.data.dir", new File(data, "bmob").getAbsolutePath());
    api = ApiHostServer.start(0, new File(data, "apihost"));
    System.setProperty("api.host", "http://127.0.0.1:" + api.getAddress().getPort());
    if (new File(data, "apihost/parsers.json").isFile()) {
      ParserModel model = new ParserModel();
      for (BookModelParser p : APIUtil.getAllParser()) {
        model.parserMap.put(p.srcType, p);
      }
      XApp.getInstance().setParserModel(model);
      AppSettings.getInstance().saveParserModel(model);
    }
    final File root = new File(data, "sites");
    if (root.isDirectory()) {
      sites = serveFolder(root, Integer.getInteger("launch.sitePort", 18080));
    }
  }

  /** Serves the files of a folder by path, a folder address by its index.html; a missing file answers 404. */
  public static HttpServer serveFolder(final File root, int port) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      File f = new File(root, exchange.getRequestURI().getPath());
      if (f.isDirectory()) f = new File(f, "index.html");
      byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
      exchange.sendResponseHeaders(f.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    return server;
  }

  public static void stop() {
    if (api != null) api.stop(0);
    if (sites != null) sites.stop(0);
    api = sites = null;
  }
}
