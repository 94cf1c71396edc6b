package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the plugins' update source: a small HTTP server on this machine that answers
 * /versions.json with the file updates.json from the host's folder (a JSON object of plugin name
 * to latest version), or with an empty object when there is none.
 */
final class UpdateServer {
    private final HttpServer server;

    UpdateServer(Path versionsFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/versions.json", exchange -> {
            byte[] body = Files.exists(versionsFile) ? Files.readAllBytes(versionsFile) : "{}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/versions.json";
    }

    void stop() {
        server.stop(0);
    }
}
