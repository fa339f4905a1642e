/*
 * Stand-in for the obfuscated MQTT client's message: wraps an Eclipse Paho MqttMessage.
 */
package a.a.a.a.a;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class g {
	final MqttMessage message;

	public g(byte[] payload) {
		this(new MqttMessage(payload));
	}

	g(MqttMessage message) {
		this.message = message;
	}

	/** The payload. */
	public byte[] a() {
		return message.getPayload();
	}

	/** Whether the server sent it as a retained message. */
	public boolean b() {
		return message.isRetained();
	}

	/** Sets the QoS. */
	public void a(int qos) {
		message.setQos(qos);
	}

	/** Marks it retained. */
	public void c() {
		message.setRetained(true);
	}
}
