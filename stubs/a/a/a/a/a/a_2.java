/*
 * Stand-in for the callback interface of the obfuscated MQTT client that shipped with the library
 * and can't be had. Only the members PushConnection uses; b calls them from Eclipse Paho's callback.
 */
package a.a.a.a.a;

public interface a_2 {
	/** The link to the server was lost. */
	void a(Throwable cause);

	/** A message arrived on a subscribed topic. */
	void a(k topic, g message) throws Exception;

	/** A published message was delivered. */
	void d();
}
