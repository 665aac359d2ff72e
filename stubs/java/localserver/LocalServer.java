// Stand-in for the servers the code calls (sticker storage, server-driven paywall JSON, token upload,
// attribution, remote config): one small HTTP server on this machine that serves them from files.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welledor.ig.CryptLib;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalServer {
    public static final int PORT = 8642;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT;
    /** The app's own API (string api_url): requests and answers are encrypted by its protocol (CryptLib). */
    public static final String APP_API = "/scribbl/scribblapp_api.php";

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
        int status = found ? 200 : 404;
        if (found && path.equals(APP_API)) { // a request that decrypts gets the file's answer, encrypted
            try {
                CryptLib crypt = new CryptLib();
                crypt.decryptCipherTextWithRandomIV(new String(received.getOrDefault(path, new byte[0])));
                body = crypt.encryptPlainTextWithRandomIV(new String(body)).getBytes();
            } catch (Exception refused) {
                status = 400;
                body = new byte[0];
            }
        }
        String type = URLConnection.guessContentTypeFromName(path); // as a web server names its files' types
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/server"));
        System.out.println("Serving on " + BASE_URL);
    }
}
