/*
 * Drives the ping and reconnect alarms with LpsHost's fake clock. It counts PushConnection's log
 * lines in ShadowLog to know when a ping or reconnect has finished. One test follows the ping
 * interval and the extra pings on broadcasts. Another stops the broker and checks the state
 * sequence and the reconnect alarm. A third points the client at a port with no server and checks
 * how many retries happen.
 */
package com.calvodor.android.lps;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Debug is on: PushConnection's own log lines tell when a ping or a reconnect is done. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest extends PushFixture {
	@Before
	public void debugOn() {
		LPS.setDebug(true);
	}

	/**
	 * Counts exact matches among the messages logged under the PushConnection tag since the test
	 * began.
	 */
	private static int logged(String line) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PushConnection")) {
			if (line.equals(item.msg)) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void pingsOnTheAlarmEveryMinuteThenEveryThreeAndOnBroadcasts() throws Exception {
		String type = LPS.PREFIX_TYPE + "ping";
		host.start(recorder, type, "h1", port, "pw");
		host.await(() -> recorder.events.contains("auth true"));
		// Copies the ping alarm scheduled after auth; the expected list shows a single 60000 ms
		// delay.
		List<Long> delays = new ArrayList<Long>(host.alarmDelays("lps.ping", type));
		for (int i = 1; i <= 5; i++) {
			// Advancing by the latest delay makes only the next ping alarm due.
			host.advance(delays.get(delays.size() - 1));
			final int pings = i;
			host.await(() -> logged("ping--sucess.") == pings);
			// Each ping schedules the next alarm, and its delay is appended.
			delays.addAll(host.alarmDelays("lps.ping", type));
		}
		// Five one-minute intervals, then three minutes after the fifth successful ping.
		assertEquals(Arrays.asList(60000L, 60000L, 60000L, 60000L, 60000L, 180000L), delays);

		// A connectivity change and a screen-on broadcast each cause one extra ping.
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.await(() -> logged("ping--sucess.") == 6);
		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		host.await(() -> logged("ping--sucess.") == 7);
	}

	@Test
	public void lostLinkIsReconnected() throws Exception {
		String type = LPS.PREFIX_TYPE + "lost";
		host.start(recorder, type, "h2", port, "pw");
		host.await(() -> recorder.events.contains("auth true"));
		recorder.events.clear();

		// With the broker gone, the recorder sees DISCONNECT, a failed CONNECTING and DISCONNECT
		// again, and one reconnect alarm is set 5000 ms ahead.
		broker.stopServer();
		host.await(() -> !host.alarmDelays("lps.reconnect", type).isEmpty() && recorder.events.size() >= 3);
		assertEquals(Arrays.asList(5000L), host.alarmDelays("lps.reconnect", type));
		assertEquals(Arrays.asList("state DISCONNECT", "state CONNECTING", "state DISCONNECT"), recorder.events);

		// Restarting on the same port lets the reconnect fired by the 5-second advance succeed.
		broker = LpsHost.startBroker(port, null);
		host.advance(5000);
		host.await(() -> recorder.events.contains("state CONNECTED"));
	}

	@Test
	public void unreachableServerIsRetriedFourTimesFiveSecondsApart() throws Exception {
		String type = LPS.PREFIX_TYPE + "unreachable";
		// A freshly freed port has no server, so every connect is refused.
		host.start(recorder, type, "h3", LpsHost.freePort(), "pw");
		host.await(() -> logged("connect--end") == 1 && recorder.events.contains("state DISCONNECT"));
		int attempts = 0;
		// Fires each reconnect alarm in turn until none remains; each one is 5000 ms ahead.
		while (!host.alarmDelays("lps.reconnect", type).isEmpty()) {
			assertEquals(Arrays.asList(5000L), host.alarmDelays("lps.reconnect", type));
			host.advance(5000);
			final int done = ++attempts;
			host.await(() -> logged("reconnect--end") == done);
		}
		// Four retries, then no further reconnect alarm.
		assertEquals(4, attempts);
		// One more pump delivers any pending broadcast before the final state is read.
		host.pump();
		assertEquals("state DISCONNECT", recorder.events.get(recorder.events.size() - 1));
	}
}
