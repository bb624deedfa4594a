/*
 * Stand-in for the app's server (not available here): JDK only, on loopback. /config answers the config of the
 * APK it serves (name and size from the file, the game's package, the download URL once open, else the seconds
 * left); /<apk name> serves the APK, a Range request answered 206 from its offset.
 * Run: java stubs/server/BoxServer.java <apk file> <game package> <seconds until download opens> [port]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public class BoxServer {

    public static HttpServer start(int port, File apk, String packageName, long opensAtMillis) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/config", exchange -> {
            long left = Math.max(0, (opensAtMillis - System.currentTimeMillis() + 999) / 1000);
            String url = left > 0 ? "" : "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + apk.getName();
            byte[] body = ("{\"code\":200,\"msg\":\"ok\",\"result\":{\"packageName\":\"" + packageName
                    + "\",\"fileName\":\"" + apk.getName().replaceFirst("\\.apk$", "") + "\",\"fileSize\":" + apk.length()
                    + ",\"downloadUrl\":\"" + url + "\",\"timeRemaining\":" + left + "}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/" + apk.getName(), exchange -> serveFile(exchange, apk));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void serveFile(HttpExchange exchange, File apk) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        long from = range == null ? 0 : Long.parseLong(range.replaceAll("\\D*(\\d+)-.*", "$1"));
        long length = apk.length();
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, length - from);
        try (InputStream in = new FileInputStream(apk); OutputStream out = exchange.getResponseBody()) {
            in.skip(from);
            in.transferTo(out);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 8765;
        start(port, new File(args[0]), args[1], System.currentTimeMillis() + Long.parseLong(args[2]) * 1000);
        System.out.println("BoxServer on http://127.0.0.1:" + port);
    }
}
