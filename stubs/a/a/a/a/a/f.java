/*
 * Stand-in for the obfuscated MQTT client's exception: wraps an Eclipse Paho MqttException.
 */
package a.a.a.a.a;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;

public class f extends Exception {
	f(MqttException cause) {
		super(cause.getMessage(), cause);
	}

	/** A refused user name or password arrives as j, every other failure as f. */
	static f of(MqttException e) {
		return e instanceof MqttSecurityException ? new j(e) : new f(e);
	}
}
