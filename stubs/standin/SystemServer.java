/*
 * Stand-in for the system server the app posts to at its system URL (res/values/strings.xml
 * system_url). A small working replacement: HTTP on 127.0.0.1, POST cmd=Identifer answers a new
 * terminal identifier for each request, cmd=manager answers the manager list ("id,name" lines)
 * kept in stubs/standin/managers.txt.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public class SystemServer {

    public static final String MANAGER_FILE = "stubs/standin/managers.txt";

    private final HttpServer server;
    private final AtomicInteger issued = new AtomicInteger();

    public SystemServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String form;
            try (InputStream in = exchange.getRequestBody()) {
                form = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String cmd = "";
            for (String pair : form.split("&")) {
                if (pair.startsWith("cmd=")) {
                    cmd = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
                }
            }
            String reply;
            int status = 200;
            if ("Identifer".equals(cmd)) {
                reply = String.format("T%07d\n", issued.incrementAndGet());
            } else if ("manager".equals(cmd)) {
                reply = new String(Files.readAllBytes(Paths.get(MANAGER_FILE)), StandardCharsets.UTF_8);
            } else {
                reply = "unknown cmd\n";
                status = 400;
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** Port of a system URL such as http://127.0.0.1:18080/. */
    public static int portOf(String url) {
        return java.net.URI.create(url).getPort();
    }

    public SystemServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }
}
