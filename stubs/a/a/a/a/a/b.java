/*
 * Stand-in for the obfuscated MQTT client that shipped with the library and can't be had: the
 * members PushConnection calls, handed on to Eclipse Paho's MqttAsyncClient, each waiting for its
 * result.
 */
package a.a.a.a.a;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttToken;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPingReq;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class b {
	private static final long PING_TIMEOUT = 10 * 1000;

	private final Client client;

	public b(String serverUri, String clientId) throws f {
		try {
			client = new Client(serverUri, clientId);
		} catch (MqttException e) {
			throw f.of(e);
		}
	}

	/** Sets the callback; null clears it. */
	public void a(final a_2 callback) {
		client.setCallback(callback == null ? null : new MqttCallback() {
			public void connectionLost(Throwable cause) {
				callback.a(cause);
			}

			public void messageArrived(String topic, MqttMessage message) throws Exception {
				callback.a(new k(client, topic), new g(message));
			}

			public void deliveryComplete(IMqttDeliveryToken token) {
				callback.d();
			}
		});
	}

	/** Connects. */
	public void a(d options) throws f {
		try {
			client.connect(options.options).waitForCompletion();
		} catch (MqttException e) {
			throw f.of(e);
		}
	}

	/**
	 * Subscribes to a topic at QoS 0, the QoS of PushConnection's own replies (Moquette 0.17, the
	 * push server of the runs, marks a retained message as retained only when it goes out at QoS 0).
	 */
	public void b(String topic) throws f {
		try {
			client.subscribe(topic, 0).waitForCompletion();
		} catch (MqttException e) {
			throw f.of(e);
		}
	}

	/** Whether the client is connected. */
	public boolean c() {
		return client.isConnected();
	}

	/** Sends one PINGREQ and waits for the server's PINGRESP. */
	public void b() throws f {
		try {
			client.ping();
		} catch (MqttException e) {
			throw f.of(e);
		}
	}

	/** Disconnects. */
	public void a() throws f {
		try {
			client.disconnect().waitForCompletion();
		} catch (MqttException e) {
			throw f.of(e);
		}
	}

	/** A topic to publish on. */
	public k a(String topic) {
		return new k(client, topic);
	}

	/** Paho keeps its connection in a protected field: a subclass reaches it for the ping. */
	private static final class Client extends MqttAsyncClient {
		Client(String serverUri, String clientId) throws MqttException {
			super(serverUri, clientId, new MemoryPersistence());
		}

		void ping() throws MqttException {
			MqttToken token = new MqttToken(getClientId());
			comms.sendNoWait(new MqttPingReq(), token);
			token.waitForCompletion(PING_TIMEOUT);
		}
	}
}
