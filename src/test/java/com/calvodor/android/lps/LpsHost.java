package com.calvodor.android.lps;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Does the host's part that Android does on a device and Robolectric does not do by itself:
 * RKPushService created and bound, the intents started for RKPushNotifyService handed to it, due
 * alarms fired. Also starts Moquette, the push server of the runs.
 */
public class LpsHost {
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Created and bound once per host. The same binder is returned to bindService.
	 */
	public final RKPushService service = Robolectric.buildService(RKPushService.class).create().get();
	public final IBinder binder = service.onBind(new Intent(app, RKPushService.class));
	private final RKPushNotifyService notifyService = Robolectric.buildIntentService(RKPushNotifyService.class).create().get();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));

	public LpsHost() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Makes bindService to RKPushService get this binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RKPushService.class), binder);
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on Android
	}

	/** One round of the host's work. */
	public void pump() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// getNextStartedService takes each intent off the queue, so the loop ends once the queue
		// is empty.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (RKPushNotifyService.class.getName().equals(intent.getComponent().getClassName())) {
				notifyService.onHandleIntent(intent);
			}
		}
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// An alarm is due when its trigger time is at or before elapsedRealtime; later alarms
			// stay scheduled.
			if (alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime()) {
				alarms.fireAlarm(alarm);
			}
		}
		// Idles again to deliver whatever the fired alarms posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Moves the clock on, then pumps: alarms due by then fire. */
	public void advance(long millis) {
		// This moves the shadow clock that pump() checks alarms against.
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
		pump();
	}

	/** Registers the recorder for the type, then init and startLPS as an app does. */
	public LPS start(Recorder recorder, String type, String clientId, int port, String password) {
		LPS.registerNPSMessageListener(type, recorder);
		LPS lps = new LPS(type);
		lps.init(app, clientId, "127.0.0.1", String.valueOf(port), password);
		lps.startLPS(clientId, "127.0.0.1", String.valueOf(port), password);
		return lps;
	}

	/** Pumps until the condition holds; fails after ten seconds. */
	public void await(Callable<Boolean> condition) throws Exception {
		// The ten seconds are wall-clock time; await never moves the shadow clock.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			pump();
			// The sleep gives the library's and the broker's threads time to run between pumps.
			Thread.sleep(20);
		}
	}

	/** The alarms scheduled for an action and type, as their delays from now. */
	public List<Long> alarmDelays(String action, String type) {
		List<Long> delays = new ArrayList<Long>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			// Alarm intents carry the action plus the LPS type as the intent type.
			if (action.equals(intent.getAction()) && type.equals(intent.getType())) {
				// Delay from shadow now. A trigger at 160000 with the clock at 100000 gives 60000.
				delays.add(alarm.getTriggerAtMs() - SystemClock.elapsedRealtime());
			}
		}
		return delays;
	}

	/**
	 * Asks the system for a free port, then releases it for the caller to use.
	 */
	public static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/** Moquette on 127.0.0.1; a null authenticator lets every client in. */
	public static Server startBroker(int port, IAuthenticator authenticator) throws Exception {
		Properties props = new Properties();
		props.setProperty("host", "127.0.0.1");
		props.setProperty("port", String.valueOf(port));
		// No websocket, no persistence, and immediate flushes, so messages reach tests without
		// delay.
		props.setProperty("websocket_port", "disabled");
		props.setProperty("persistence_enabled", "false");
		props.setProperty("immediate_buffer_flush", "true");
		props.setProperty("telemetry_enabled", "false");
		// Anonymous clients are allowed only when there is no authenticator.
		props.setProperty("allow_anonymous", String.valueOf(authenticator == null));
		// Each broker gets its own temporary data directory.
		File data = Files.createTempDirectory("moquette").toFile();
		props.setProperty("data_path", data.getAbsolutePath());
		Server server = new Server();
		server.startServer(new MemoryConfig(props), Collections.<io.moquette.interception.InterceptHandler>emptyList(), null, authenticator, null);
		return server;
	}

	/** A listener that keeps each callback as text: "state CONNECTED", "auth true", "message hi". */
	public static class Recorder implements RKPushMessageListener {
		public final List<String> events = new CopyOnWriteArrayList<String>();

		public void onReciveMessage(String type, String message) {
			events.add("message " + message);
		}

		public void onReciveAuthResult(String type, boolean value) {
			events.add("auth " + value);
		}

		public void onConnectionChange(String type, ConnectState state) {
			events.add("state " + state);
		}
	}
}
