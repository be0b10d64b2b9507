// Stand-in for the content server behind the app's URLs: serves a folder by URL path, for any host.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * A static HTTP/1.1 server on 127.0.0.1. Requests sent through it as a proxy carry the absolute
 * URL; only its path is used, so "http://any.host/files/a.json" serves <folder>/files/a.json.
 * Start it with {@link #start()} (or {@link #start(File)}), which also points the JVM's HTTP
 * proxy properties at it, and end it with {@link #stop()}.
 */
public class ContentServer {

    /** The folder served by default, relative to the project directory. */
    public static final File DEFAULT_FOLDER = new File("stubs/content");

    private static HttpServer server;

    public static int start() throws IOException {
        return start(DEFAULT_FOLDER);
    }

    /** Serves the folder on a free port and makes it the JVM's HTTP proxy; returns the port. */
    public static synchronized int start(File folder) throws IOException {
        stop();
        final File root = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
                if (!file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = Files.readAllBytes(file.toPath());
                    boolean head = "HEAD".equals(exchange.getRequestMethod());
                    exchange.sendResponseHeaders(200, head || body.length == 0 ? -1 : body.length);
                    if (!head) {
                        try (OutputStream out = exchange.getResponseBody()) {
                            out.write(body);
                        }
                    }
                }
                exchange.close();
            }
        });
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // Empty (not unset) means no host bypasses the proxy, not even localhost-looking ones.
        System.setProperty("http.nonProxyHosts", "");
        return port;
    }

    /** Stops the server, if running, and clears the proxy properties. */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }
}
