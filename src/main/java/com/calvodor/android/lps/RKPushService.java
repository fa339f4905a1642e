/*
 * Bound Android service that holds one PushConnection per type string and exposes connect,
 * disconnect, state lookup and debug switching through an AIDL binder. Binder calls, the receiver
 * and onRemove all use the connections map under its own lock. A connect replaces any existing
 * connection of the same type. Connectivity changes and screen-on ping every connection, and
 * onDestroy disconnects them all.
 */
package com.calvodor.android.lps;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.calvodor.android.lps.log.FileLogger;

import java.util.HashMap;
import java.util.Map;

public class RKPushService extends Service implements PushConnection.ConnectionListener {
	
	private static final String TAG = RKPushService.class.getSimpleName();

	/**
	 * 连接集合
	 */
	private final Map<String, PushConnection> connections = new HashMap<String, PushConnection>();

	/**
	 * 网络状态变更广播接收者
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		// Both actions lead to a ping, and on a dropped client that ping posts a reconnect at once
		// rather than waiting for the next alarm.
		@Override
		public final void onReceive(Context context, Intent intent) {
			log(Log.DEBUG, "----------------BroadcastReceiver:onReceive--begin----------------");
			String action = intent.getAction();
			log(Log.DEBUG, "BroadcastReceiver:onReceive--action=" + action);

			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {	// 网络状态发生变更
				log(Log.DEBUG, "BroadcastReceiver:onReceive--network state changed, so reset reconnectCount value, and call reconnect.");
				synchronized(connections) {
					if (connections.size() > 0) {
						for (PushConnection connection : connections.values()) {
							connection.ping();
						}
					}
				}
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				synchronized(connections) {
					if (connections.size() > 0) {
						for (PushConnection connection : connections.values()) {
							connection.ping();
						}
					}
				}
			}
			
			log(Log.DEBUG, "----------------BroadcastReceiver:onReceive--end----------------");
		}
	};


	@Override 
	public void onCreate() {
		super.onCreate();
		LPS.setContext(getApplicationContext());
		log(Log.DEBUG, "----------------onCreate--begin-----------connect size -----" + connections.size());
		
		if (connections.size() > 0) {
			log(Log.DEBUG, connections.values().toString());
		}
		
		// 监听网络状态变更
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(connectivityReceiver, filter);
		// API 17 及以下以前台服务方式运行
		 if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.JELLY_BEAN_MR1)    
			 startForeground(Integer.MAX_VALUE, new Notification());
		// Announces the start with an explicit lps.reconnect broadcast to RKPushBroadcastReceiver,
		// typed as LPS.PREFIX_TYPE plus this class's name.
		Intent intent=new Intent();
		intent.setAction("lps.reconnect");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		intent.setType(LPS.PREFIX_TYPE + TAG);
		intent.setPackage(getPackageName());
		intent.setComponent(new ComponentName(this,RKPushBroadcastReceiver.class));
		sendBroadcast(intent);
		log(Log.DEBUG, "----------------onCreate--end----------------");
	}


	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		log(Log.DEBUG, "----------------onStartCommand----------------");
		// START_STICKY asks the system to recreate the service after it is killed; the map starts
		// empty again, so clients must connect anew.
		return START_STICKY;
	}

	@Override 
	public void onDestroy() {
		super.onDestroy();
		log(Log.WARN, "----------------onDestroy--begin----------------");
		// API 17 及以下停止前台服务
	     if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.JELLY_BEAN_MR1) 
	    	 stopForeground(true);
		unregisterReceiver(connectivityReceiver);

		synchronized(connections) {
			// Each disconnect only queues teardown on that connection's own thread; the entries
			// stay in the map.
			for (PushConnection connection : connections.values()) {
				connection.disconnect();
			}
		}

		log(Log.WARN, "----------------onDestroy--end----------------");
	}

	@Override 
	public IBinder onBind(Intent intent) {
		log(Log.DEBUG, "----------------onBind------------------");
		return binder;
	}


	@Override 
	public boolean onUnbind(Intent intent) {
		log(Log.WARN, "----------------onUnbind------------------");
		return super.onUnbind(intent); 
	}

	
	/**
	 * Removes by value because the listener has no type key; only the first matching entry goes.
	 */
	@Override
	public void onRemove(PushConnection conn) {
		synchronized(connections) {
			this.connections.values().remove(conn);
		}
	}


	private LPSServiceAIDL.Stub binder = new LPSServiceAIDL.Stub() {
		
		@Override
		public final void connect(String type, String ip, String port, String clientId, String password) throws RemoteException {
			log(Log.INFO, "start connect type = " + type + ", ip = " + ip + ", port = " + port + ", id = " + clientId);
			PushConnection conn  = null;
			
			synchronized(connections) {
				// An old connection of the same type is disconnected and dropped. Its thread
				// finishes the teardown on its own while the new instance starts its own thread.
				if ((conn = connections.remove(type)) != null) {
					conn.disconnect();
				}

				conn = new PushConnection(RKPushService.this, type);
				conn.setListener(RKPushService.this);
				connections.put(type, conn);
				conn.connect(ip, port, clientId, password);
			}

			log(Log.INFO, "end connect type = " + type + ", ip = " + ip + ", port = " + port + ", id = " + clientId);
		}

		@Override
		public final void disconnect(String type) throws RemoteException {
			log(Log.INFO, "start disconnect type = " + type);
			PushConnection conn = null;
			synchronized(connections) {
				if ((conn = connections.remove(type)) != null) {
					conn.disconnect();
				}
			}
			
			log(Log.INFO, "end disconnect type = " + type);
		}

		@Override
		public final int getConnectState(String type) throws RemoteException {
			synchronized(connections) {
				PushConnection conn = connections.get(type);
				if (null != conn) {
					return conn.getState().value();
				}
				// Unknown types report the value of DISCONNECT.
				return ConnectState.DISCONNECT.value();
			}
		}
		
		@Override
		public final void setDebug(boolean debug) throws RemoteException {
			LPS.setDebug(debug);
		}
		
	};

	private static void log(int level, String msg) {
		FileLogger.logMessage(level, TAG, msg);
	}

}
