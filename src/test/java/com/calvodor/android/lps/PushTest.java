/*
 * Tests the push side end to end against Moquette through LpsHost. It covers connecting and
 * subscribing to the client id topic, delivering a pushed message with a receipt on
 * client_feedback and the retained copy cleared, and state reporting. It also covers init from an
 * Activity, unInit cancelling alarms, a refused password, and calls made through an AIDL proxy.
 * The last tests check the listener registry and a broadcast receiver that acts only on its own
 * package's intents. A plain Paho client from client() plays the server.
 */
package com.calvodor.android.lps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends PushFixture {
	/**
	 * Connects a plain Paho client to the broker as the server side; the caller disconnects it.
	 */
	private MqttClient client(String id) throws Exception {
		MqttClient client = new MqttClient("tcp://127.0.0.1:" + port, id, new MemoryPersistence());
		client.connect();
		return client;
	}

	@Test
	public void startConnectsAndSubscribes() throws Exception {
		host.start(recorder, LPS.PREFIX_TYPE + "start", "c1", port, "pw");
		host.await(() -> recorder.events.contains("auth true"));
		// The exact callback order for a successful start.
		assertEquals(Arrays.asList("state CONNECTING", "state CONNECTED", "auth true"), recorder.events);

		MqttClient server = client("server");
		// Publishing to the client id is enough to reach the LPS client.
		server.publish("c1", "hello".getBytes("UTF-8"), 1, false);
		host.await(() -> recorder.events.contains("message hello"));
		server.disconnect();
	}

	@Test
	public void pushedMessagesReachListenerWithReceiptAndRetainedCleared() throws Exception {
		MqttClient server = client("server");
		// Retained and published before the LPS client exists, so the broker delivers it when the
		// client subscribes.
		server.publish("c2", "retained-7".getBytes("UTF-8"), 1, true);
		final List<String> receipts = new CopyOnWriteArrayList<String>();
		server.subscribe("client_feedback", (topic, message) -> receipts.add(new String(message.getPayload(), "UTF-8")));

		host.start(recorder, LPS.PREFIX_TYPE + "message", "c2", port, "pw");
		// Waits for both the listener call and the receipt text "c2 7 OK".
		host.await(() -> recorder.events.contains("message retained-7") && receipts.contains("c2 7 OK"));

		final List<String> retained = new CopyOnWriteArrayList<String>();
		MqttClient late = client("late");
		// A late subscriber receives nothing, so the retained message was cleared; the 300 ms
		// pause gives any retained delivery time to arrive.
		late.subscribe("c2", 0, (topic, message) -> retained.add(new String(message.getPayload(), "UTF-8")));
		Thread.sleep(300);
		assertEquals(Arrays.asList(), retained);
		late.disconnect();
		server.disconnect();
	}

	@Test
	public void connectStateFollowsTheService() throws Exception {
		LPS lps = host.start(recorder, LPS.PREFIX_TYPE + "state", "c3", port, "pw");
		// Right after start, before any pumping, the state is already CONNECTING.
		assertEquals(ConnectState.CONNECTING, lps.getConnectState());
		host.await(() -> lps.getConnectState() == ConnectState.CONNECTED);
		lps.unInit();
		// Checked without awaiting, so unInit sets DISCONNECT before it returns.
		assertEquals(ConnectState.DISCONNECT, lps.getConnectState());
	}

	@Test
	public void initWithAnActivityKeepsTheApplicationContext() {
		// Port "1" is never contacted because startLPS is not called.
		new LPS(LPS.PREFIX_TYPE + "init").init(Robolectric.buildActivity(Activity.class).get(), "c5", "127.0.0.1", "1", "pw");
		assertSame(host.app, LPS.getContext());
	}

	@Test
	public void unInitDisconnectsAndCancelsAlarms() throws Exception {
		String type = LPS.PREFIX_TYPE + "stop";
		LPS lps = host.start(recorder, type, "c4", port, "pw");
		host.await(() -> recorder.events.contains("auth true"));
		// After auth, exactly one ping alarm is set, 60000 ms ahead.
		assertEquals(Arrays.asList(60000L), host.alarmDelays("lps.ping", type));
		recorder.events.clear();

		lps.unInit();
		host.await(() -> recorder.events.contains("state DISCONNECT"));
		// unInit reports DISCONNECTING, then DISCONNECT, and removes both the ping and the
		// reconnect alarms.
		assertEquals(Arrays.asList("state DISCONNECTING", "state DISCONNECT"), recorder.events);
		assertEquals(Arrays.asList(), host.alarmDelays("lps.ping", type));
		assertEquals(Arrays.asList(), host.alarmDelays("lps.reconnect", type));
	}

	@Test
	public void refusedPasswordGivesAuthFalseAndDropsTheConnection() throws Exception {
		broker.stopServer();
		// The broker accepts only the password "right".
		broker = LpsHost.startBroker(port, (clientId, userName, password) -> "right".equals(new String(password)));
		String type = LPS.PREFIX_TYPE + "auth";
		LPS lps = host.start(recorder, type, "c6", port, "wrong");
		host.await(() -> recorder.events.contains("auth false"));
		// Only the first three events are compared.
		assertEquals(Arrays.asList("state CONNECTING", "state DISCONNECT", "auth false"), recorder.events.subList(0, 3));
		assertEquals(ConnectState.DISCONNECT, lps.getConnectState());
		// No reconnect alarm is scheduled after a refused password.
		assertEquals(Arrays.asList(), host.alarmDelays("lps.reconnect", type));
	}

	@Test
	public void proxyCallsGoThroughOnTransact() throws Exception {
		final IBinder local = host.binder;
		// A Binder that only forwards transact carries no local interface, so asInterface returns
		// a proxy and every call goes through Parcels and onTransact.
		IBinder remote = new Binder() {
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return local.transact(code, data, reply, flags);
			}
		};
		LPSServiceAIDL proxy = LPSServiceAIDL.Stub.asInterface(remote);
		assertNotSame(local, proxy);
		String type = LPS.PREFIX_TYPE + "proxy";
		LPS.registerNPSMessageListener(type, recorder);
		proxy.connect(type, "127.0.0.1", String.valueOf(port), "c9", "pw");
		host.await(() -> recorder.events.contains("auth true"));
		// The state crosses AIDL as its int value.
		assertEquals(ConnectState.CONNECTED.value(), proxy.getConnectState(type));
		proxy.disconnect(type);
		assertEquals(ConnectState.DISCONNECT.value(), proxy.getConnectState(type));
	}

	@Test
	public void listenerRegistry() {
		String type = LPS.PREFIX_TYPE + "registry";
		LpsHost.Recorder other = new LpsHost.Recorder();
		// An empty type and a null listener are refused, and removing a listener that was never
		// registered returns false.
		assertFalse(LPS.registerNPSMessageListener("", recorder));
		assertFalse(LPS.registerNPSMessageListener(type, null));
		assertFalse(LPS.unRegisterNPSMessageListener(type, recorder));
		assertTrue(LPS.registerNPSMessageListener(type, recorder));
		assertTrue(LPS.registerNPSMessageListener(LPS.PREFIX_TYPE + "other", other));

		// A message reaches only the listener of its type, and nothing arrives after that listener
		// is removed.
		LPS.notifyMessage(type, "one");
		assertTrue(LPS.unRegisterNPSMessageListener(type, recorder));
		LPS.notifyMessage(type, "two");
		assertEquals(Arrays.asList("message one"), recorder.events);
		assertEquals(Arrays.asList(), other.events);
	}

	@Test
	public void broadcastReceiverHandsOnOwnPackageOnly() {
		String type = LPS.PREFIX_TYPE + "broadcast";
		LPS.registerNPSMessageListener(type, recorder);
		// The intent names the receiver class explicitly, in the app's own package.
		Intent message = intent("lps.message.receive", type, host.app.getPackageName()).putExtra("lps.message.key", "hi");
		host.app.sendBroadcast(message);
		host.app.sendBroadcast(intent("lps.connection.state.change", type, host.app.getPackageName())
				.putExtra("key.connection.state.int", ConnectState.CONNECTED.value()));
		host.app.sendBroadcast(intent("lps.auth.result.broadcast", type, host.app.getPackageName()).putExtra("key.auth.result", true));
		// Idling the main looper delivers the three broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
		// Delivered directly with package other.app, this intent adds no event, so only the three
		// earlier ones are recorded.
		new RKPushBroadcastReceiver().onReceive(host.app, message.setPackage("other.app"));
		assertEquals(Arrays.asList("message hi", "state CONNECTED", "auth true"), recorder.events);
	}

	/**
	 * Builds an intent with the action, the type in the intent's type field, the package and the
	 * receiver class.
	 */
	private static Intent intent(String action, String type, String packageName) {
		return new Intent(action).setType(type).setPackage(packageName)
				.setClassName(packageName, RKPushBroadcastReceiver.class.getName());
	}
}
