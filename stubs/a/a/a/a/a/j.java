/*
 * Stand-in for the obfuscated MQTT client's security exception: the server refused the user name
 * or password (Eclipse Paho's MqttSecurityException).
 */
package a.a.a.a.a;

import org.eclipse.paho.client.mqttv3.MqttException;

public class j extends f {
	j(MqttException cause) {
		super(cause);
	}
}
