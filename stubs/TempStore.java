/*
 * Stand-in for the temporary file server, which is another program. It keeps in memory what is
 * POSTed, under a new random id that it answers; a GET of /id answers those bytes, or 404.
 * Start: java stubs/TempStore.java 8099
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempStore {

    public static HttpServer start(int port) throws IOException {
        Map<String, byte[]> files = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            if (exchange.getRequestMethod().equals("POST")) {
                String id = UUID.randomUUID().toString();
                files.put(id, exchange.getRequestBody().readAllBytes());
                body = id.getBytes("UTF-8");
            } else {
                body = files.get(exchange.getRequestURI().getPath().substring(1));
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }
}
