package com.calvodor.android.lps;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttToken;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPingReq;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Eclipse Paho's MqttClient with a ping on demand: PushConnection leaves Paho no keep-alive and
 * pings on its own alarm.
 */
class PingMqttClient extends MqttClient {
	/**
	 * ping() waits this long, 10 seconds, for the PINGRESP.
	 */
	private static final long PING_TIMEOUT = 10 * 1000;

	PingMqttClient(String serverUri, String clientId) throws MqttException {
		super(serverUri, clientId, new MemoryPersistence());
		// Paho keeps the connection in a protected field of MqttAsyncClient: the client that
		// MqttClient wraps is replaced by a subclass that reaches it
		aClient = new PingAsyncClient(serverUri, clientId);
	}

	/** Sends one PINGREQ and waits for the server's PINGRESP. */
	void ping() throws MqttException {
		((PingAsyncClient) aClient).ping();
	}

	/**
	 * Exists only to reach the protected comms field of MqttAsyncClient.
	 */
	private static final class PingAsyncClient extends MqttAsyncClient {
		PingAsyncClient(String serverUri, String clientId) throws MqttException {
			super(serverUri, clientId, new MemoryPersistence());
		}

		void ping() throws MqttException {
			// A new token per ping. waitForCompletion throws MqttException if no PINGRESP arrives
			// within PING_TIMEOUT.
			MqttToken token = new MqttToken(getClientId());
			// sendNoWait queues the PINGREQ without blocking; the wait comes on the next line.
			comms.sendNoWait(new MqttPingReq(), token);
			token.waitForCompletion(PING_TIMEOUT);
		}
	}
}
