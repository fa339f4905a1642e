/*
 * Runs repeating broadcast timers through AlarmManager, one per pair of action and MIME data type.
 * schedule registers a receiver and builds a PendingIntent for a pair the first time, then cancels
 * any pending alarm for it and sets a wakeup alarm after the given delay. When the broadcast
 * arrives, the receiver asks its DelayProvider for the next delay and calls schedule again if it
 * is positive. The three maps are shared state guarded by the scheduler's lock and emptied by
 * cancel or cancelAll.
 */
package com.calvodor.android.lps;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 基于AlarmManager的定时广播调度，回调返回正数延时则继续调度
 */
final class AlarmScheduler
{
	/**
	 * One PendingIntent per key, built once and reused, so each schedule call replaces the key's
	 * alarm instead of adding another.
	 */
	private final Map<String, PendingIntent> pendingIntents = new HashMap<String, PendingIntent>();

	private final Map<String, AlarmReceiver> receivers = new HashMap<String, AlarmReceiver>();

	/**
	 * The newest schedule call for a key overwrites the provider, so later logic replaces earlier
	 * logic for the same receiver.
	 */
	private final Map<AlarmReceiver, DelayProvider> callbacks = Collections.synchronizedMap(new HashMap<AlarmReceiver, DelayProvider>());

	private final Context context;

	public AlarmScheduler(Context context)
	{
		this.context = context;
	}

	/**
	 * Incremented only when a new PendingIntent is built, under the scheduler lock, and stored as
	 * the "id" extra.
	 */
	private int requestCounter;

	/**
	 * The delay is in milliseconds on the elapsed-realtime clock, which keeps counting during
	 * sleep: with elapsedRealtime 100000 and delay 5000 the alarm fires at 105000.
	 */
	public final void schedule(String action, String dataType, DelayProvider logic, long delay)
	{
		synchronized (this)
		{
			// Same key format as cancel uses; a different separator here would leave cancel
			// unable to find the entry.
			final String requestId = action + "_" + dataType;

			AlarmReceiver alarmReceiver = receivers.get(requestId);
			if (alarmReceiver == null)
			{
				alarmReceiver = new AlarmReceiver();

				IntentFilter filter = new IntentFilter(action);
				try
				{
					// On a malformed type the error is only printed and registration goes on with
					// the filter as built.
					filter.addDataType(dataType);
				}
				catch (IntentFilter.MalformedMimeTypeException e1)
				{
					e1.printStackTrace();
				}
				// Registered once per key and unregistered only by cancel or cancelAll.
				context.registerReceiver(alarmReceiver, filter);

				receivers.put(requestId, alarmReceiver);
			}
			callbacks.put(alarmReceiver, logic);

			PendingIntent pi = pendingIntents.get(requestId);
			if (pi == null)
			{
				Intent intent = new Intent(action);
				intent.setPackage(context.getPackageName());
				intent.putExtra("id", requestCounter++);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setType(dataType);

				pi = PendingIntent.getBroadcast(context, 0, intent, 0);
				pendingIntents.put(requestId, pi);
			}

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Cancelling first keeps at most one alarm pending per key, so rescheduling restarts
			// the timer rather than stacking alarms.
			am.cancel(pi);
			// From KitKat on, set is inexact and may be batched, so setExact is used there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				// 精准唤醒
				am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pi);
			}
			else
			{
				am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pi);
			}
		}
	}

	public final void cancel(String action, String dataType)
	{
		synchronized (this)
		{
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			final String key = action + "_" + dataType;

			PendingIntent sender = pendingIntents.get(key);
			if (sender != null)
			{
				am.cancel(sender);
			}

			AlarmReceiver alarm = receivers.remove(key);
			if (alarm != null)
			{
				// The cached PendingIntent stays in pendingIntents, so a later schedule for the
				// same key reuses it.
				context.unregisterReceiver(alarm);
				callbacks.remove(alarm);
			}
		}
	}

	public final void cancelAll()
	{
		synchronized (this)
		{
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			for (PendingIntent sender : pendingIntents.values())
			{
				am.cancel(sender);
			}

			for (AlarmReceiver r : receivers.values())
			{
				context.unregisterReceiver(r);
			}

			receivers.clear();
			callbacks.clear();
			pendingIntents.clear();
		}
	}

	interface DelayProvider
	{
		/**
		 * Returns the next delay in milliseconds; zero or less stops the cycle.
		 */
		long computeDelay(Intent intent);
	}

	private final class AlarmReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// This locks on the receiver, while schedule locks on the scheduler, so callbacks is a
			// synchronized map: its lookup is safe without the scheduler's lock.
			synchronized (this)
			{
				// Null once cancel or cancelAll has removed this receiver, in which case the
				// broadcast is ignored.
				DelayProvider logic = callbacks.get(this);
				if (logic == null)
					return;

				long newDelay = logic.computeDelay(intent);
				// A delay of zero or less ends the cycle. The receiver stays registered until
				// cancel or cancelAll is called.
				if (newDelay > 0)
				{
					// The intent's action and type rebuild the same key, so the same receiver and
					// PendingIntent are reused.
					schedule(intent.getAction(), intent.getType(), logic, newDelay);
				}
			}
		}
	}
}
