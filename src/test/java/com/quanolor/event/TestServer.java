/*
 * A local HTTP stub that the tests start in setUp and stop in tearDown. handle runs on the
 * server's own dispatcher thread and appends one entry to each of the three lists per request, so
 * index i of requests, acceptEncodings and bodies always describes the same call. The
 * copy-on-write lists and the volatile fields let the test thread read what the handler wrote, and
 * set the next reply, with no locking.
 */
package com.quanolor.event;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

/**
 * The backend at host_url (127.0.0.1:8089) for the tests: records each request as
 * "METHOD /raw/uri?query" and answers with the set status and body, gzipped when the request
 * accepts gzip.
 */
public class TestServer implements HttpHandler {

	public final List<String> requests = new CopyOnWriteArrayList<String>();
	public final List<String> acceptEncodings = new CopyOnWriteArrayList<String>();
	public final List<String> bodies = new CopyOnWriteArrayList<String>();
	/**
	 * Read once per request, when the reply is sent, so a test that changes status or body between
	 * two commands affects only the later one.
	 */
	public volatile int status = 200;
	public volatile String body = "{}";

	private final HttpServer server;

	public TestServer() throws Exception {
		// The deadline is 120000 ms (two minutes) from now; bind keeps retrying until it passes.
		server = bind(System.currentTimeMillis() + 120000);
		server.createContext("/", this);
		server.start();
	}

	/** binds host_url's port, waiting while another test run on this machine holds it */
	private static HttpServer bind(long deadline) throws Exception {
		while (true) {
			try {
				// A backlog of 0 leaves the queue length to the system default.
				return HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
			} catch (BindException e) {
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
				// Retrying every 200 ms gives about 600 attempts before the deadline.
				Thread.sleep(200);
			}
		}
	}

	public void stop() {
		// A delay of 0 closes the listener without waiting for exchanges still open.
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
				+ (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()));
		final String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		// String.valueOf records a missing header as the text "null", so tests can compare it like
		// any other value.
		acceptEncodings.add(String.valueOf(accept));
		bodies.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
		byte[] bytes = body.getBytes("UTF-8");
		// contains matches any header that lists gzip, e.g. "gzip, deflate".
		if (accept != null && accept.contains("gzip")) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(bytes);
			// close writes the gzip trailer; bytes taken from out before it would be a truncated
			// stream.
			gzip.close();
			bytes = out.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		// When the reply is gzipped, bytes.length is the compressed size, so the declared length
		// matches what is written.
		exchange.sendResponseHeaders(status, bytes.length);
		final OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
