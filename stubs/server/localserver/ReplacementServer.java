// Replacement server (stand-in for the app's backend): plain http on localhost:80, in-memory state, one class per API.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReplacementServer {

    /** One backend API: registers its contexts on the server. */
    public interface Api {
        void register(ReplacementServer server);
    }

    /** Every API the server offers; each registers its own contexts. */
    private static final Api[] APIS = { new DataFiles(), new InviteApi(), new VideoAccountApi(), new AudioProvisioningApi(), new NodeApi(), new GraphApi(),
            new AudioCallApi() };

    public static final int PORT = 80;

    private static ReplacementServer running;

    private final HttpServer http;
    private final ExecutorService pool;

    private ReplacementServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        for (Api api : APIS) {
            api.register(this);
        }
    }

    /** Starts the server, or returns the one already running. */
    public static synchronized ReplacementServer start() {
        if (running == null) {
            try {
                running = new ReplacementServer();
            } catch (IOException e) {
                throw new UncheckedIOException("cannot listen on localhost:" + PORT, e);
            }
            running.http.start();
        }
        return running;
    }

    public void stop() {
        synchronized (ReplacementServer.class) {
            http.stop(0);
            pool.shutdownNow();
            if (running == this) {
                running = null;
            }
        }
    }

    public void context(String path, HttpHandler handler) {
        http.createContext(path, handler);
    }

    public static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Replacement server listening on http://localhost:" + PORT);
        Thread.currentThread().join();
    }
}
