/*
 * Tests RequestTask against a local JDK HttpServer with one context per server behaviour. The
 * contexts echo the method and params, reply with non-JSON text, JSON without errmsg or an empty
 * body, return 500, cancel the request mid-exchange, and accept a multipart upload. run installs a
 * callback that records results and progress and runs the task on the calling thread. Each
 * assertion therefore sees exactly what the callback received, or null when it was not called. The
 * expected codes and messages show how RequestTask turns errcode and errmsg in the JSON body into
 * the Result.
 */
package com.calvodor.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvodor.android.http.listener.HttpCallback;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestTaskTest {
	private HttpServer server;
	private HttpHost host;
	private final List<String> received = new ArrayList<String>();
	private final List<Progress> progress = new ArrayList<Progress>();
	/**
	 * The request the /cancel handler marks as cancelled. It must be set before run so the handler
	 * can reach it.
	 */
	private Request inFlight;

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Replies with errcode 7 and an errmsg of the method plus the query for GET, or the body
		// otherwise. This lets tests read what the server saw.
		server.createContext("/echo", exchange -> reply(exchange, 200, "{\"errcode\":7,\"errmsg\":\"" + exchange.getRequestMethod()
				+ " " + (exchange.getRequestURI().getQuery() != null ? exchange.getRequestURI().getQuery() : body(exchange)) + "\"}"));
		server.createContext("/text", exchange -> reply(exchange, 200, "not json"));
		server.createContext("/nomsg", exchange -> reply(exchange, 200, "{\"errcode\":3}"));
		server.createContext("/empty", exchange -> reply(exchange, 200, ""));
		server.createContext("/fail", exchange -> reply(exchange, 500, "{}"));
		server.createContext("/cancel", exchange -> {
			// Cancelled while the server is still handling the request, so cancellation is tested
			// after the request has been sent.
			inFlight.setCalcel(true);
			reply(exchange, 200, "{\"errcode\":0}");
		});
		server.createContext("/upload", exchange -> {
			// Records the Content-Type header and the whole body as one string, joined by a
			// newline.
			received.add(exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + body(exchange));
			reply(exchange, 200, "{\"errcode\":0}");
		});
		server.start();
		host = new HttpHost("127.0.0.1", server.getAddress().getPort());
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static String body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0) {
			bytes.write(b);
		}
		return bytes.toString("UTF-8");
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		// A length of -1 tells the JDK server there is no body, while 0 would mean chunked of
		// unknown length.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** Runs the request as a caller's thread pool does; the result the callback got, or null. */
	private Result run(Request request) {
		final List<Result> results = new ArrayList<Result>();
		request.mHttpCallback = new HttpCallback() {
			public void onThreadResponse(Result result) {
				results.add(result);
			}

			public void onThreadProgress(Progress p) {
				progress.add(p);
			}
		};
		new RequestTask(request).run();
		// Null means the callback never fired, which is how the cancel test detects a suppressed
		// callback.
		return results.isEmpty() ? null : results.get(0);
	}

	private Result get(String path) {
		// The absolute-URL constructor, which the echo test shows is sent as GET.
		return run(new Request(1, "http://127.0.0.1:" + host.getPort() + path));
	}

	@Test
	public void getAndPostReachTheServerWithTheirParams() {
		Request get = new Request(1, "http://127.0.0.1:" + host.getPort() + "/echo");
		get.params.put("name", "demo");
		Result result = run(get);
		assertEquals(7, result.getResultCode());
		// The params reached the server as the query string.
		assertEquals("GET name=demo", result.getErrMsg());
		assertEquals(1, result.getType());

		// The host-plus-path constructor, which the echo test shows is sent as POST with the
		// params in the body.
		Request post = new Request(2, host, "/echo");
		post.params.put("city", "a b");
		result = run(post);
		assertEquals(7, result.getResultCode());
		// The space was form-encoded as '+'.
		assertEquals("POST city=a+b", result.getErrMsg());
	}

	@Test
	public void resultCodesAndMessages() throws IOException {
		// A 200 reply whose body is not JSON gives SERVER_ERROR.
		assertEquals(RKServiceBaseApiResponseCode.SERVER_ERROR, get("/text").getResultCode());
		Result noMessage = get("/nomsg");
		// An errcode without an errmsg gives code 3 and an empty message.
		assertEquals(3, noMessage.getResultCode());
		assertEquals("", noMessage.getErrMsg());
		// An empty 200 body gives the no-network message text.
		assertEquals("无法连接网络，请检查您的数据网络连接", get("/empty").getErrMsg());
		// The JDK server answers 404 for an unregistered path.
		assertEquals(RKServiceBaseApiResponseCode.URL_NOT_FOUND, get("/missing").getResultCode());
		assertEquals(RKServiceBaseApiResponseCode.CLIENT_HTTP_PROTOCOL_PARSEERROR, get("/fail").getResultCode());
		// With the server stopped, the connection fails, which gives NO_NETWORK and no JSON
		// result.
		server.stop(0);
		Result offline = get("/echo");
		assertEquals(RKServiceBaseApiResponseCode.NO_NETWORK, offline.getResultCode());
		assertNull(offline.getJsonResult());
	}

	@Test
	public void cancelledRequestGetsNoCallback() {
		Request before = new Request(1, "http://127.0.0.1:" + host.getPort() + "/echo");
		// Cancelled before it runs: no callback.
		before.setCalcel(true);
		assertNull(run(before));
		// Cancelled during the exchange: still no callback.
		inFlight = new Request(1, "http://127.0.0.1:" + host.getPort() + "/cancel");
		assertNull(run(inFlight));
	}

	@Test
	public void fileRequestUploadsFileAndReportsProgress() throws IOException {
		File file = File.createTempFile("upload", ".txt");
		Files.write(file.toPath(), "file body".getBytes("UTF-8"));
		Request request = new Request(3, host, "/upload");
		// The FILE type sends the request as multipart.
		request.requestType = Request.RequestType.FILE;
		request.params.put("note", "n1");
		request.files.put("doc", file);
		assertEquals(0, run(request).getResultCode());

		String upload = received.get(0);
		assertTrue(upload, upload.startsWith("multipart/form-data; boundary="));
		assertTrue(upload, upload.contains("name=\"note\"\r\n\r\nn1\r\n"));
		assertTrue(upload, upload.contains("name=\"doc\"; filename=\"" + file.getName() + "\""));
		// The file's bytes sit between the blank line ending the part headers and the closing
		// CRLF.
		assertTrue(upload, upload.contains("\r\n\r\nfile body\r\n"));
		Progress last = progress.get(progress.size() - 1);
		// "file body" is 9 bytes, and the total counts only file lengths, so the last report is 9
		// of 9.
		assertEquals(9, last.current);
		assertEquals(9, last.total);
	}
}
