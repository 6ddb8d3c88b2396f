/*
 * Runs a one-route HTTP server on a free loopback port for the document tests. It answers every
 * path with the status, optional Content-Disposition and body it was built with, and sends headers
 * only for HEAD. The static await method lets a test wait for effects of the app's background
 * work. It does this by polling a condition and running main-looper tasks between tries.
 */
package ch.ergon.easyapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Serves one document on 127.0.0.1, as the web application's server does, and records the
 * method and Cookie header of each request it gets.
 */
class DocumentServer implements AutoCloseable {

    /**
     * Synchronized because the server's handler thread adds entries while the test thread reads
     * them; an entry reads "GET null" when no cookie was sent.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    DocumentServer(final int status, final String contentDisposition, final byte[] document)
            throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The context "/" matches every path, including the /documents/42 path that url() returns.
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            requests.add(method + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            if (contentDisposition != null) {
                exchange.getResponseHeaders().add("Content-Disposition", contentDisposition);
            }
            boolean head = "HEAD".equals(method);
            // A length of -1 sends no body, as HEAD requires; otherwise the whole document is
            // announced and written.
            exchange.sendResponseHeaders(status, head ? -1 : document.length);
            if (!head) {
                exchange.getResponseBody().write(document);
            }
            // Closing the exchange ends the response so the client sees a complete reply.
            exchange.close();
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/documents/42";
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Runs the main looper until the app's background tasks have brought about the condition.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 seconds, failing the test with "timed out", instead of hanging.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            // Idling the main looper runs callbacks the background work has posted, which is often
            // what makes the condition true.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
