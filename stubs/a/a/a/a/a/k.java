/*
 * Stand-in for the obfuscated MQTT client's topic: publishes on one topic through Eclipse Paho.
 */
package a.a.a.a.a;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;

public class k {
	private final MqttAsyncClient client;
	private final String name;

	k(MqttAsyncClient client, String name) {
		this.client = client;
		this.name = name;
	}

	/** Publishes the message on this topic without waiting for the server's acknowledgement. */
	public void a(g message) throws f {
		try {
			client.publish(name, message.message);
		} catch (MqttException e) {
			throw f.of(e);
		}
	}
}
