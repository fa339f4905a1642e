package com.calvodor.android.lps;

import io.moquette.broker.Server;

import org.junit.After;
import org.junit.Before;

/** What the push tests share: Moquette on a free port, the host, a recorder; debug off after each. */
public abstract class PushFixture {
	protected int port;
	protected Server broker;
	protected LpsHost host;
	protected final LpsHost.Recorder recorder = new LpsHost.Recorder();

	@Before
	public void startBrokerAndHost() throws Exception {
		// Each test gets a new broker on a new free port and a new host.
		port = LpsHost.freePort();
		broker = LpsHost.startBroker(port, null);
		host = new LpsHost();
	}

	@After
	public void stopHostAndBroker() {
		host.service.onDestroy();
		broker.stopServer();
		// Debug is static in LPS, so it is reset for the next test.
		LPS.setDebug(false);
	}
}
