package catalogue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

/**
 * Stand-in for the page catalogue server the app downloads its pages from. A small HTTP file
 * server on loopback that serves its data folder (stubs/server/data): categories.json,
 * pages/TAG.json (daily is one tag), thumbs/*.png and zips/*.zip. In the page lists, thumb and zip
 * paths are served as URLs of this server, and onshelfTime (a day offset there: 0 today, -1
 * yesterday) as the epoch milliseconds of noon of that day.
 */
public class CatalogueServer {
    private final File dataDir;
    private final HttpServer server;

    /**
     * Listens on 127.0.0.1 at the port (0 picks a free one) until stop.
     */
    public CatalogueServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Serves stubs/server/data of the working directory (the project root under Maven).
     */
    public CatalogueServer(int port) throws IOException {
        this(new File("stubs/server/data"), port);
    }

    /**
     * http://127.0.0.1:PORT/
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(dataDir, path);
        byte[] body;
        if (path.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        if (path.startsWith("/pages/")) {
            body = pageList(file).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else {
            body = Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String pageList(File file) throws IOException {
        JsonArray items = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            item.addProperty("thumb", getBaseUrl() + item.get("thumb").getAsString());
            item.addProperty("zip", getBaseUrl() + item.get("zip").getAsString());
            Calendar day = Calendar.getInstance();
            day.set(Calendar.HOUR_OF_DAY, 12);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.add(Calendar.DAY_OF_MONTH, item.get("onshelfTime").getAsInt());
            item.addProperty("onshelfTime", day.getTimeInMillis());
        }
        return items.toString();
    }

    /**
     * Runs the server on the port given (default 8765) until the process ends.
     */
    public static void main(String[] args) throws IOException {
        CatalogueServer server = new CatalogueServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Catalogue stand-in at " + server.getBaseUrl());
    }
}
