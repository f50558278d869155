/*
 * Stand-in for the vendor's update and notification server (vendor.example, notify.vendor.example),
 * which can't be had here. The app reaches it through the JVM's proxy settings
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT): it gets the absolute URL and routes on its path.
 *   GET /Versions/App                  the latest version given at the start
 *   GET /Notifications/Get_Noti/<uid>  the next notification queued for that user, once:
 *                                      mnc|<id>|<title>|<message>|<when it was queued>; empty when none is left
 * Run: java stubs/VendorServer.java PORT VERSION [uid|title|message ...]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class VendorServer {
    private final HttpServer server;
    private final Map<String, Queue<String>> inbox = new HashMap<>();

    /** Each note is "uid|title|message"; ids count up from 1 in the order given. */
    public VendorServer(int port, String version, String... notes) throws IOException {
        int id = 0;
        for (String note : notes) {
            String[] f = note.split("\\|", 3);
            inbox.computeIfAbsent(f[0], k -> new ArrayDeque<>())
                    .add("mnc|" + ++id + "|" + f[1] + "|" + f[2] + "|" + System.currentTimeMillis());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/Versions/App", ex -> reply(ex, version));
        server.createContext("/Notifications/Get_Noti/", ex -> {
            String path = ex.getRequestURI().getPath();
            String uid = path.substring(path.lastIndexOf('/') + 1);
            String next;
            synchronized (inbox) {
                Queue<String> queue = inbox.get(uid);
                next = queue == null || queue.isEmpty() ? "" : queue.remove();
            }
            reply(ex, next);
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void reply(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        VendorServer server = new VendorServer(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
        System.out.println("vendor server stand-in on 127.0.0.1:" + server.port());
    }
}
