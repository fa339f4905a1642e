/*
 * Example of an app using the library from start to end under Robolectric. It starts a Moquette
 * broker, registers a listener and brings an LPS connection up. A separate Paho client then
 * publishes two messages to the client id's topic and collects receipts on client_feedback. After
 * the connection is torn down, one GET goes to a JDK HttpServer through RequestTask. Steps are
 * printed rather than asserted. Each wait goes through LpsHost.await, which pumps the looper,
 * started services and due alarms, and fails after ten seconds.
 */
package com.calvodor.android;


import com.calvodor.android.http.Progress;
import com.calvodor.android.http.Request;
import com.calvodor.android.http.RequestTask;
import com.calvodor.android.http.Result;
import com.calvodor.android.http.listener.HttpCallback;
import com.calvodor.android.lps.ConnectState;
import com.calvodor.android.lps.LPS;
import com.calvodor.android.lps.LpsHost;
import com.calvodor.android.lps.RKPushMessageListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: an app using the library under Robolectric, with Moquette as the push server
 * (port: -Dlps.port, a free one by default) and a JDK HttpServer for one HTTP call.
 * Run: mvn -B test -Dtest=LpsExample
 */
@RunWith(RobolectricTestRunner.class)
public class LpsExample {

	@Test
	public void run() throws Exception {
		// freePort() is an argument here, so it is called even when lps.port is set.
		int port = Integer.getInteger("lps.port", LpsHost.freePort());
		Server broker = LpsHost.startBroker(port, null);
		System.out.println("push server (Moquette) on 127.0.0.1:" + port);
		// The LpsHost constructor mounts external storage and makes bindService hand back
		// RKPushService's binder, so it must exist before LPS is used.
		final LpsHost host = new LpsHost();

		// Callbacks are routed by this type string, so the listener and the LPS instance take the
		// same value.
		final String type = LPS.PREFIX_TYPE + "demo";
		// These lists are written from callbacks and polled from the test thread, so they are
		// copy-on-write.
		final List<String> messages = new CopyOnWriteArrayList<String>();
		final List<ConnectState> states = new CopyOnWriteArrayList<ConnectState>();
		LPS.registerNPSMessageListener(type, new RKPushMessageListener() {
			public void onReciveMessage(String type, String message) {
				System.out.println("listener: message " + type + " \"" + message + "\"");
				messages.add(message);
			}

			public void onReciveAuthResult(String type, boolean value) {
				System.out.println("listener: auth result " + type + " " + value);
			}

			public void onConnectionChange(String type, ConnectState state) {
				System.out.println("listener: state " + type + " " + state);
				states.add(state);
			}
		});
		LPS.setDebug(true);
		final LPS lps = new LPS(type);
		lps.init(host.app, "demo-client", "127.0.0.1", String.valueOf(port), "secret");
		// init and startLPS take the same client id, host, port and password; the port is passed
		// as a String.
		lps.startLPS("demo-client", "127.0.0.1", String.valueOf(port), "secret");
		// Printed before any pumping, so it shows the state directly after startLPS.
		System.out.println("state before bind: " + lps.getConnectState());
		host.await(() -> states.contains(ConnectState.CONNECTED));
		System.out.println("state after connect: " + lps.getConnectState());

		// The sender plays the server side and needs a client id different from the LPS client's.
		MqttClient sender = new MqttClient("tcp://127.0.0.1:" + port, "demo-sender", new MemoryPersistence());
		sender.connect();
		final List<String> receipts = new CopyOnWriteArrayList<String>();
		// The subscription is made before publishing so that no receipt sent in reply is missed.
		sender.subscribe("client_feedback", new IMqttMessageListener() {
			public void messageArrived(String topic, MqttMessage message) {
				System.out.println("receipt on " + topic + ": \"" + new String(message.getPayload()) + "\"");
				receipts.add(new String(message.getPayload()));
			}
		});
		// The topic is the LPS client id, which the client subscribes to when it connects. QoS 1
		// is used.
		sender.publish("demo-client", "hello from the server".getBytes("UTF-8"), 1, false);
		sender.publish("demo-client", "order-42".getBytes("UTF-8"), 1, false);
		// Waits for both messages and at least one receipt.
		host.await(() -> messages.size() >= 2 && receipts.size() >= 1);
		sender.disconnect();

		lps.unInit();
		// Waits until the latest state callback is DISCONNECT.
		host.await(() -> states.get(states.size() - 1) == ConnectState.DISCONNECT);
		System.out.println("state after unInit: " + lps.getConnectState());
		// The broker is stopped before the HTTP part, which does not use it.
		broker.stopServer();

		// Port 0 lets the system pick a free port, read back through getAddress().
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/hello", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// The handler echoes the query string into errmsg, so the callback prints "hello
				// name=demo".
				byte[] body = ("{\"errcode\":0,\"errmsg\":\"hello " + exchange.getRequestURI().getQuery() + "\"}").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		http.start();
		Request request = new Request(1, "http://127.0.0.1:" + http.getAddress().getPort() + "/hello");
		request.params.put("name", "demo");
		request.mHttpCallback = new HttpCallback() {
			public void onThreadResponse(Result result) {
				System.out.println("http: code " + result.getResultCode() + ", message \"" + result.getErrMsg() + "\"");
			}

			public void onThreadProgress(Progress progress) {
			}
		};
		// run() executes on the test thread, and the callback fires inside it before it returns.
		new RequestTask(request).run();
		http.stop(0);
	}
}
