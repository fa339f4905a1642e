/*
 * Stand-in for the obfuscated MQTT client's connect options: wraps Eclipse Paho's
 * MqttConnectOptions.
 */
package a.a.a.a.a;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class d {
	final MqttConnectOptions options = new MqttConnectOptions();

	/** User name. */
	public void a(String userName) {
		options.setUserName(userName);
	}

	/** Password. */
	public void a(char[] password) {
		options.setPassword(password);
	}

	/** No keep-alive of the client's own: PushConnection pings on its own timer. */
	public void d() {
		options.setKeepAliveInterval(0);
	}

	/** No automatic reconnect: PushConnection reconnects by itself. */
	public void f() {
		options.setAutomaticReconnect(false);
	}

	/** Clean session: PushConnection subscribes again on every connect. */
	public void l() {
		options.setCleanSession(true);
	}
}
