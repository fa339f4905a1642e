/*
 * Client-side handle for one connection type. It stores the connection parameters, starts and
 * binds RKPushService, and asks it over the binder interface to connect or disconnect that type.
 * startLPS returns false until the binder arrives; onServiceConnected then repeats the call with
 * the stored parameters. onServiceDisconnected clears the binder and calls startLPS again, which
 * rebinds. The working flag, set by init and cleared by unInit, decides whether those automatic
 * retries happen. The context, the debug flag and the listener map are static and shared by all
 * instances, and the receivers fan events out to listeners through the package-private notify
 * methods.
 */
package com.calvodor.android.lps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.calvodor.android.lps.log.FileLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class LPS {
	private static final String TAG = LPS.class.getSimpleName();

	public static final String PREFIX_TYPE = "vnd.android.calvodor.lps/";

	/**
	 * Shared by all instances and used by startRemoteService and unInit, so a non-null context
	 * must have been set through setContext or init before startLPS is called.
	 */
	private static Context appContext = null;
	
	/**
	 * Sent to the remote service only when the binder connects, so changing it later does not
	 * reach a service that is already connected.
	 */
	private static boolean debug = false;

	public static void setDebug(boolean isDebug) {
		debug = isDebug;
	}

	/**
	 * 观察是否是在调试模式下
	 */
	public static boolean isDebug() {
		return debug;
	}

	/**
	 * 获得版本号
	 */
	public static String getVersion() {
		return "2.0.1";
	}

	/**
	 * A null context is ignored and any previously stored one is kept; only the application
	 * context is stored, not the object passed in.
	 */
	public static void setContext(Context context) {
		if (context != null) {
			appContext = context.getApplicationContext();
		}
	}
	
	public static Context getContext() {
		return appContext;
	}
	
	// ip地址
	private String ip = null;
	// 端口号
	private String port = null;
	// clientId
	private String clientId = null;
	
	/**
	 * Sent with every connect, disconnect and state query this instance makes.
	 */
	private final String type;

	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected; startLPS and
	 * getConnectState both branch on that.
	 */
	private LPSServiceAIDL service = null;

	/**
	 * Non-null once startRemoteService has run, which is how unInit knows a binding exists.
	 */
	private Intent serviceIntent;
	
	private String extraInfo;
	
	/**
	 * Serves both as the flag and as the lock. init and unInit change it while holding it, and the
	 * connection callbacks read it under the same lock, so a callback that arrives after unInit
	 * sees false and does not reconnect.
	 */
	private AtomicBoolean working = new AtomicBoolean(false);
	
	public LPS(String type) {
		this.type = type;
	}
	
	/**
	 * Only stores the parameters and enables retries; no connection is made until startLPS is
	 * called, or until a later connection callback finds a non-empty ip.
	 */
	public void init(Context context, String clientId, String ip, String port, String extraInfo) {
		synchronized (working) {
			working.set(true);

			log(Log.DEBUG, "----------------init--begin----------------");
			setContext(context);
			this.clientId = clientId;
			this.ip = ip;
			this.port = port;
			this.extraInfo = extraInfo;
			log(Log.DEBUG, "init--context=" + appContext);
			log(Log.DEBUG, "----------------init--end----------------");
		}
	}
	
	private static void log(int level, String msg) {
		FileLogger.log(level, TAG, msg, null);
	}

	public void unInit() {
		synchronized (working) {
			working.set(false);

			log(Log.DEBUG, "----------------unInit--begin---------------- type = " + type);
			// The disconnect goes out before unbinding, while the binder can still carry it.
			stopLPS();
			if (serviceIntent != null) { // startLPS bound the service: release the binding
				appContext.unbindService(serviceConnection);
				serviceIntent = null;
			}
			log(Log.DEBUG, "----------------unInit--end----------------type = " + type);
		}
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			log(Log.DEBUG, "----------------ServiceConnection:onServiceDisconnected--begin----------------");
			
			// Cleared before the retry so that startLPS takes its service == null branch and
			// starts and rebinds the service instead of calling the dead binder.
			service = null;

			synchronized (working) {
				if (working.get()) {
					if (!TextUtils.isEmpty(ip)) {
						log(Log.INFO, "ServiceConnection:onServiceDisconnected--ip is not null, and call startLPS()");
						startLPS(clientId, ip, port, extraInfo);
					} else {
						log(Log.WARN, "ServiceConnection:onServiceDisconnected--ip was null, so not call startLPS()");
					}
				} else {
					log(Log.WARN, "onServiceDisconnected--working was false, so do nothing.");
				}
			}

			log(Log.DEBUG, "----------------ServiceConnection:onServiceDisconnected--end----------------");
		}

		@Override
		public final void onServiceConnected(ComponentName name, IBinder iservice) {
			log(Log.DEBUG, "----------------ServiceConnection:onServiceConnected--begin----------------");
			// Returns the local object when the service runs in this process, otherwise a proxy
			// that marshals each call.
			service = LPSServiceAIDL.Stub.asInterface(iservice);

			// A failure here is only printed; the connect attempt below still runs.
			try {
				service.setDebug(debug);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			synchronized (working) {
				if (working.get()) {
					if (!TextUtils.isEmpty(ip)) {
						log(Log.INFO, "ServiceConnection:onServiceConnected--ip is not null, and call startLPS()");
						// Replays the parameters stored by init or by an earlier startLPS; this is
						// the second pass of the start sequence, now with a live binder.
						startLPS(clientId, ip, port, extraInfo);
					} else {
						log(Log.WARN, "ServiceConnection:onServiceConnected--ip was null, so not call startLPS()");
					}
				} else {
					log(Log.WARN, "ServiceConnection:onServiceConnected--working was false, so do nothing.");
				}
			}

			log(Log.DEBUG, "----------------ServiceConnection:onServiceConnected--end----------------");
		}
	};

	/**
	 * Stores the parameters first so that a later connection callback can replay them. Returns
	 * false when the service is not bound yet (after starting the bind) or when the remote call
	 * throws. True only means the connect call reached the service.
	 */
	public boolean startLPS(String clientId, String serverIP, String serverPort, String extraInfo) {
		log(Log.DEBUG, "----------------startLPS--begin----------------");
		log(Log.DEBUG, String.format("startLPS--clientId=%s, ip=%s, port=%s", clientId, serverIP, serverPort));

		this.ip = serverIP;
		this.port = serverPort;
		this.clientId = clientId;
		this.extraInfo = extraInfo;
		
		if (service == null) { // 远程服务还没启动
			log(Log.DEBUG, "startLPS--remote service is not connect, then start service and return false.");
			startRemoteService();
			return false;
		}

		try {
			service.connect(type, serverIP, serverPort, clientId, extraInfo);
		} catch (RemoteException e) {
			log(Log.WARN, "startLPS--connect exception, info=" + e.getMessage());
			e.getStackTrace();
			return false;
		}

		log(Log.DEBUG, "----------------startLPS--end----------------");
		return true;
	}

	/**
	 * Reports CONNECTING both while unbound and when the remote query throws; a remote code
	 * outside 0 to 3 comes back as null.
	 */
	public ConnectState getConnectState() {
		if (service == null) {
			return ConnectState.CONNECTING;
		}
		
		try {
			return ConnectState.valueOf(service.getConnectState(type));
		} catch (RemoteException e) {
			log(Log.WARN, "startLPS--connect exception, info=" + e.getMessage());
			e.getStackTrace();
			return ConnectState.CONNECTING;
		}
	}
	
	/**
	 * With no binder there is nothing to disconnect, so it still returns true; false means only
	 * that the remote call threw.
	 */
	private boolean stopLPS() {
		log(Log.DEBUG, "----------------stopLPS--begin----------------");

		try {
			if (service != null) {
				service.disconnect(type);
			}
		} catch (RemoteException e) {
			log(Log.WARN, "stopLPS--disconnect exception, info=" + e.getMessage());
			e.getStackTrace();
			return false;
		}

		log(Log.DEBUG, "----------------stopLPS--end----------------");
		return true;
	}
	
	/**
	 * Synchronized on the instance so that concurrent starts build the intent and request the
	 * binding one after another.
	 */
	private synchronized void startRemoteService() {
		log(Log.DEBUG, "----------------startLPSService--begin----------------");
		
		if (serviceIntent == null) {
			serviceIntent = new Intent(appContext,RKPushService.class);
		}
		
		// The service is started as well as bound, so it keeps running after unInit unbinds it.
		appContext.startService(serviceIntent);

		boolean isBindService = false;
		if (service == null) {
			// 即使bindService 返回true 也不一定就bind成功了，这里的true只是表示系统找到了你要bind的这个service,
			// 至于它能不能正常返回IBinder ,这个代码就不能确保了
			isBindService = appContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			log(Log.INFO, "startLPSService--bind service result=" + isBindService);

			if (!isBindService) { // 绑定失败
				service = null;
			}
		} else {
			log(Log.INFO, "startLPSService--not bind service because mLPSService was not null, and service was binded.");
		}

		log(Log.DEBUG, "----------------startLPSService--end----------------");
	}

	// key : type
	private static final Map<String, Set<RKPushMessageListener>> listenersByType = new HashMap<String, Set<RKPushMessageListener>>();
	
	/**
	 * Listeners are kept per type in a HashSet, so registering the same listener twice for one
	 * type has no extra effect; an empty type or a null listener returns false.
	 */
	public static boolean registerNPSMessageListener(String type, RKPushMessageListener listener) {
		if (TextUtils.isEmpty(type) || listener == null) {
			FileLogger.log(Log.WARN, TAG, "type = " + type + " or listener was null, so registerNPSMessageListener do nothing.",
					null);
			return false;
		}

		synchronized (listenersByType) {
			Set<RKPushMessageListener> listeners = listenersByType.get(type);
			if (listeners == null) {
				listeners = new HashSet<RKPushMessageListener>();
				listenersByType.put(type, listeners);
			}

			listeners.add(listener);
		}
		return true;
	}
	
	/**
	 * Returns false when the type was never registered or the listener was not in its set; an
	 * emptied set stays in the map.
	 */
	public static boolean unRegisterNPSMessageListener(String type, RKPushMessageListener listener) {
		if (TextUtils.isEmpty(type) || listener == null) {
			FileLogger.log(Log.WARN, TAG, "type = " + type + " or listener was null, so unRegisterNPSMessageListener do nothing.",
					null);
			return false;
		}
		
		synchronized (listenersByType) {
			Set<RKPushMessageListener> listeners = listenersByType.get(type);
			if (listeners == null) {
				return false;
			} else {
				return listeners.remove(listener);
			}
		}
	}
	
	/**
	 * 底层调用的
	 * 
	 * @param type
	 * @param message
	 */
	static void notifyMessage(String type, String message) {
		FileLogger.info(TAG, "notifiNPSMessage type : " + type + ", message : " + message);
		// Listeners run on the caller's thread while the map lock is held, so register and
		// unregister calls from other threads wait until every callback has returned.
		synchronized (listenersByType) {
			Set<RKPushMessageListener> listeners = listenersByType.get(type);

			if (listeners == null || listeners.size() == 0) {
				FileLogger.warn(TAG, "listener was empty, so notifiNPSMessage do nothing.");
				return;
			}

			for (RKPushMessageListener li : listeners) {
				li.onReciveMessage(type, message);
			}
		}
	}

	/**
	 * 底层调用
	 * 
	 * @param type
	 * @param state
	 */
	static void notifyConnectState(String type, ConnectState state) {
		// Delivered in the same way as notifyMessage; state is null when the sender passed a code
		// outside 0 to 3.
		synchronized (listenersByType) {
			Set<RKPushMessageListener> listeners = listenersByType.get(type);
			if (listeners == null || listeners.size() == 0) {
				FileLogger.warn(TAG, "listener was empty, so notifiNPSConnectStateChange do nothing.");
				return;
			}

			for (RKPushMessageListener li : listeners) {
				li.onConnectionChange(type, state);
			}
		}

	}

	/**
	 * 通知验证结果
	 * 
	 * @param type
	 * @param value
	 */
	static void notifyAuthResult(String type, boolean value) {
		synchronized (listenersByType) {
			Set<RKPushMessageListener> listeners = listenersByType.get(type);
			if (listeners == null || listeners.size() == 0) {
				FileLogger.warn(TAG, "listener was empty, so notifyNPSAuthResult do nothing.");
				return;
			}

			for (RKPushMessageListener li : listeners) {
				li.onReciveAuthResult(type, value);
			}
		}

	}
}
