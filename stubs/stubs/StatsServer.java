package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the maker's usage-report server: HTTP on 127.0.0.1 at a free port, keeping each
 * body posted to it.
 */
public class StatsServer {
    private final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public StatsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public String url(){
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stats";
    }

    /** The next body posted, waiting up to five seconds; null when none came. */
    public String nextBody() throws InterruptedException {
        return bodies.poll(5, TimeUnit.SECONDS);
    }

    public void stop(){
        server.stop(0);
    }
}
