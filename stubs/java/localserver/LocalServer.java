// Stand-in for the servers the code calls (sticker storage, server-driven paywall JSON, token upload,
// attribution, remote config): one small HTTP server on this machine that serves them from files.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalServer {
    public static final int PORT = 8642;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT;

    private static HttpServer server;
    /** The last body posted to each path. */
    public static final Map<String, byte[]> received = new ConcurrentHashMap<>();

    /** Serves the files under root: GET returns the file at the request's path, POST keeps the body and returns that file too. */
    public static synchronized void start(File root) throws IOException {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException alreadyServing) {
            // Each Robolectric sandbox loads this class anew: another one in this process serves already.
            return;
        }
        server.createContext("/", exchange -> serve(root, exchange));
        server.start();
    }

    private static void serve(File root, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod())) {
            received.put(path, exchange.getRequestBody().readAllBytes());
        }
        File file = new File(root, path);
        boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
        byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        if (path.equals("/ip")) { // the caller's address, as a public IP lookup answers
            found = true;
            body = exchange.getRemoteAddress().getAddress().getHostAddress().getBytes();
        }
        exchange.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/server"));
        System.out.println("Serving on " + BASE_URL);
    }
}
