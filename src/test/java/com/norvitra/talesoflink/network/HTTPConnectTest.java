/*
 * Drives HTTPConnectActivity through its public request methods while an HttpServer on a free
 * local port records each request and picks the status from the path. Each request is reported
 * back through the HTTPResult native, which the engine shadow records in Engine. result() waits
 * for the next such record, so every test sends one request and reads its result before sending
 * the next. The record's arguments are, in order: success, response text, status, error type
 * ordinal, the send id passed in, size and data.
 */
package com.norvitra.talesoflink.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.norvitra.talesoflink.RunningApp;
import com.norvitra.talesoflink.network.HTTPConnectActivity.Network_ErrorType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import engine.Engine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Requests as the engine makes them, against a server on 127.0.0.1 that answers /status/<code>
 * and echoes every request as "METHOD header-a header-b body".
 */
public class HTTPConnectTest extends RunningApp {
	private HttpServer server;
	private String base;
	private final List<String> received = new ArrayList<String>();
	private HTTPConnectActivity http;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, and a backlog of 0 means the system default;
		// base reads the chosen port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		http = child("TOS_HTTPConnectActivity");
	}

	@After
	public void stopServer() {
		// A delay of 0 closes the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * getFirst gives null for a header that was not sent, so the expected strings in the tests
	 * carry the word "null" where X-A or X-B is missing.
	 */
	private void answer(HttpExchange exchange) throws java.io.IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		String request = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-A") + " "
				+ exchange.getRequestHeaders().getFirst("X-B") + " " + body.toString("UTF-8");
		// The handler runs on a server thread while the test thread reads received.
		synchronized (received) {
			received.add(request);
		}
		String path = exchange.getRequestURI().getPath();
		// substring(8) is the text after the 8 characters of "/status/": "/status/404" gives 404.
		int status = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
		byte[] reply = request.getBytes(StandardCharsets.UTF_8);
		// For 204 the length -1 means that no body follows, so the result's size is 0. Any other
		// status sends the echo with its exact byte length, such as 14 for "GET null null ".
		exchange.sendResponseHeaders(status, status == 204 ? -1 : reply.length);
		if (status != 204) {
			exchange.getResponseBody().write(reply);
		}
		exchange.close();
	}

	/** Waits for the engine's next HTTPResult and returns its arguments. */
	private Object[] result() throws InterruptedException {
		// The count is taken before polling, so get(seen) is the first record made after it. The
		// loop polls up to 1000 times 10 ms, about 10 s, and runs idle between sleeps. If nothing
		// arrives, get throws IndexOutOfBoundsException.
		int seen = Engine.args("HTTPResult").size();
		for (int i = 0; i < 1000 && Engine.args("HTTPResult").size() == seen; i++) {
			Thread.sleep(10);
			idle();
		}
		return Engine.args("HTTPResult").get(seen);
	}

	@Test
	public void aGetSendsItsHeadersAndReturnsTheBody() throws Exception {
		// Headers go as one string of names and values that alternate, joined by "#,#": here X-A
		// is 1 and X-B is 2.
		http.HttpGet(base + "/page", 5000, 7, "X-A#,#1#,#X-B#,#2");
		Object[] r = result();
		byte[] body = "GET 1 2 ".getBytes(StandardCharsets.UTF_8);
		assertEquals(Arrays.asList(true, "", 200, Network_ErrorType.Succeed.ordinal(), 7, body.length),
				Arrays.asList(r).subList(0, 6));
		assertArrayEquals(body, (byte[]) r[6]);
	}

	@Test
	public void eachVerbArrivesUnderItsOwnMethod() throws Exception {
		byte[] body = "{\"n\":1}".getBytes(StandardCharsets.UTF_8);
		http.HttpPost(base + "/a", body, 5000, 1, "X-A#,#p");
		result();
		http.HttpPut(base + "/a", body, 5000, 2, "X-A#,#u");
		result();
		http.HttpPatch(base + "/a", body, 5000, 3, "X-A#,#a");
		result();
		http.HttpDelete(base + "/a", 5000, 4, "X-A#,#d");
		Object[] deleted = result();
		// X-B is never sent, so it reads null. The order holds because each call waited for its
		// result.
		assertEquals(Arrays.asList("POST p null {\"n\":1}", "PUT u null {\"n\":1}", "PATCH a null {\"n\":1}", "DELETE d null "),
				received);
		assertEquals(4, deleted[4]);
	}

	@Test
	public void statusesGiveSuccessOrTheirErrorType() throws Exception {
		http.HttpGet(base + "/status/204", 5000, 1, null);
		assertEquals(Arrays.asList(true, 204, Network_ErrorType.Succeed.ordinal(), 0), outcome(result()));
		http.HttpGet(base + "/status/404", 5000, 2, null);
		// A 404 maps to NotFound and a 500 to Failed. The size is still the echoed body's length,
		// 14 and 15, so error bodies are read as well.
		assertEquals(Arrays.asList(false, 404, Network_ErrorType.NotFound.ordinal(), "GET null null ".length()), outcome(result()));
		http.HttpPost(base + "/status/500", null, 5000, 3, "");
		assertEquals(Arrays.asList(false, 500, Network_ErrorType.Failed.ordinal(), "POST null null ".length()), outcome(result()));
	}

	@Test
	public void unreachableRequestsFailWithoutAStatus() throws Exception {
		// The space inside the host and port makes this URL unusable, so no status arrives (0) and
		// the error type is Failed.
		http.HttpGet("http://127.0.0.1:80 80/x", 5000, 1, null);
		assertEquals(Arrays.asList(false, 0, Network_ErrorType.Failed.ordinal(), 0), outcome(result()));
		int closed;
		// The try closes the socket, so nothing listens on that port any more. A request there is
		// expected to report TimeOut.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			closed = socket.getLocalPort();
		}
		http.HttpDelete("http://127.0.0.1:" + closed + "/x", 2000, 2, null);
		assertEquals(Arrays.asList(false, 0, Network_ErrorType.TimeOut.ordinal(), 0), outcome(result()));
	}

	/** success, status, error type and size. */
	private static List<Object> outcome(Object[] r) {
		// Indices 0, 2, 3 and 5. This leaves out the response text (1), the send id (4) and the
		// data (6).
		return Arrays.asList(r[0], r[2], r[3], r[5]);
	}
}
