/*
 * Part of the server stand-ins (DictionaryServer, AudioServer): an HTTP server on loopback, on a
 * free port, that hands every request to the subclass and counts them.
 */
package dictserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

abstract class LoopbackServer implements HttpHandler {

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final AtomicInteger requests = new AtomicInteger();

	LoopbackServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.setExecutor(executor);
		server.start();
	}

	/** Answers one request; the exchange is closed afterwards. */
	abstract void serve(HttpExchange exchange) throws IOException;

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		requests.incrementAndGet();
		try {
			serve(exchange);
		} finally {
			exchange.close();
		}
	}

	/** host:port of the server. */
	public String getAddress() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	/** The number of requests served so far. */
	public int getRequestCount() {
		return requests.get();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}
}
