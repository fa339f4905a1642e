/*
 * Keeps one MQTT client connection alive for a given type and reports its state, auth result and
 * incoming messages as intents to RKPushNotifyService. The public calls (connect, ping,
 * disconnect) and the Paho callbacks only set the working flag and post MSG_* messages.
 * ConnectionHandler then does the connecting, subscribing, pinging and teardown one message at a
 * time on this instance's own thread, holding a partial wake lock. Two AlarmScheduler tasks drive
 * the loop: the ping task posts MSG_PING at a 60 s or 180 s interval, and the reconnect task posts
 * one MSG_RECONNECT after 5 s. Most paths that post pings or reconnects check the working flag,
 * which is locked as its own monitor, and MSG_PING handling returns early when it is false.
 * connect must run first; once MSG_DISCONNECT quits the looper, messages posted to this instance
 * are no longer handled.
 */
package com.calvodor.android.lps;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.calvodor.android.lps.log.FileLogger;
import com.calvodor.android.lps.log.NetworkUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.MqttTopic;

/**
 * 连接控制类
 * 
 */
class PushConnection implements MqttCallback {

	private static final String TAG = PushConnection.class.getSimpleName();
	
	/**
	 * Delays returned by pingTask: 60 s for the early pings after startPing, then 180 s once
	 * pingCount reaches 4.
	 */
	private final int LONG_PING_INTERVAL = 180*1000;
	private final int PING_INTERVAL = 60*1000;
	/**
	 * Delay before the reconnect alarm posts MSG_RECONNECT.
	 */
	private final int RECONNECT_INTERVAL = 5*1000;
	/**
	 * Message codes that handleMessage dispatches on.
	 */
	public final int MSG_CONNECT = 0;
	public final int MSG_RECONNECT = 1;
	public final int MSG_PING = 2;
	public final int MSG_DISCONNECT = 3;
	
    /**
     * Partial wake lock held while each handler message runs, so the CPU stays awake through
     * blocking network calls.
     */
    private PowerManager.WakeLock wakeLock;
	
	private Looper looper;
	private ConnectionHandler handler;
	
	private final String type;
	private final Context context;
	
	/**
	 * Created anew for every MSG_CONNECT and null until the first one, which the reconnect and
	 * ping branches check.
	 */
	private PingMqttClient mqttClient = null;
	private ConnectionListener listener;
	/**
	 * Built once in the constructor and reused for every connect; the user name and password are
	 * set on each MSG_CONNECT.
	 */
	private MqttConnectOptions connectOptions = null;  
	
	private String host = null;
	private String port = null;
	private String serverUri = null;
	private String clientId = null;
    /**
     * Set by connect before MSG_CONNECT is posted and read on the handler thread; an empty value
     * leaves the options without a password.
     */
    private String password = null;
	private AlarmScheduler scheduler;

	/**
	 * Pings sent since the last startPing; pingTask switches to the long interval once this is 4
	 * or more.
	 */
	private AtomicInteger pingCount = new AtomicInteger(0);
	/**
	 * 是否处于工作状态
	 */
	private AtomicBoolean working = new AtomicBoolean(false);
	/**
	 * Failed reconnect attempts. Reset by stopReconnect, by a reconnect that finds the client
	 * connected, and after more than 3 failures.
	 */
	private AtomicInteger reconnectCount = new AtomicInteger(0);
	/**
	 * Written by the handler thread and by Paho callbacks; getState reads it for the service's
	 * getConnectState.
	 */
	private ConnectState state = ConnectState.DISCONNECT;

	public final ConnectState getState() {
		return state;
	}
	
	/**
	 * Runs on the HandlerThread created in the constructor, so all connect, reconnect, ping and
	 * disconnect work for this connection is serialized.
	 */
	private class ConnectionHandler extends Handler {

		ConnectionHandler(Looper looper) {
			super(looper);
		}

		public final void handleMessage(Message msg) {

			// Acquired once per message and released at the end, under the outer instance's
			// monitor.
			if (wakeLock != null) {
			    synchronized(PushConnection.this) {
    				wakeLock.acquire();
			    }
            }
			
			log(Log.DEBUG, "LPSHandler--HandleMessage--begin--what="+msg.what);
			super.handleMessage(msg);
			
			switch (msg.what) {
			case MSG_CONNECT:
				// The map built by connect, keyed ip, port and clientId.
				HashMap<String, String> params = (HashMap<String, String>)msg.obj;
				String uri = params.get("ip");
				String port = params.get("port");
				String id = params.get("clientId");
				log(Log.DEBUG, "connect--begin");
				log(Log.DEBUG, "connect--do disconnect before connect.");
				// Tears down any previous client, so a repeated connect never leaves two live
				// clients calling back into this instance.
				disconnectMqtt();
				log(Log.DEBUG, String.format("connect--ip=%s, port=%s, clientId=%s", uri, port, id));
				PushConnection.this.host = uri;
				PushConnection.this.port = port;
				PushConnection.this.clientId = id;
				serverUri = String.format("tcp://%s:%s", host, port);
				try {
					// clientId serves as the MQTT client id, the user name and the subscribed
					// topic.
					mqttClient = new PingMqttClient(serverUri, clientId);
					mqttClient.setCallback(PushConnection.this);
					log(Log.INFO, "connect--set connect options. host = " + serverUri + ", username = " + clientId + ", password = ******" + ", topic = " + clientId);
					connectOptions.setUserName(clientId);
					if (!TextUtils.isEmpty(password)) {
						connectOptions.setPassword(password.toCharArray());
					}
					state = ConnectState.CONNECTING;
					notifyConnectionChange(ConnectState.CONNECTING);
					log(Log.WARN, "connect--1. connect");
					mqttClient.connect(connectOptions);
					log(Log.WARN, "connect--2. subscribe");
					// QoS 0, as the retained reply below: Moquette 0.17 marks a retained message as retained only at QoS 0
					mqttClient.subscribe(clientId, 0);
					log(Log.WARN, "connect--3. success, so stop lps reconnect, and start lps ping.");
					state = ConnectState.CONNECTED;
					notifyConnectionChange(ConnectState.CONNECTED);
					// Success is reported only after both connect and subscribe return.
					sendAuthResult(true); 
					stopReconnect();
				} catch (MqttSecurityException e) {
					state = ConnectState.DISCONNECT;
					notifyConnectionChange(ConnectState.DISCONNECT);
					log(Log.WARN, "connect--MqttSecurityException info=" + getErrorInfo(e));
					// Rejected credentials are not retried: authFailed drops this connection from
					// the service and disconnects, and the break skips startPing.
					authFailed();
					break;
				} catch (MqttException e) {
					state = ConnectState.DISCONNECT;
					notifyConnectionChange(ConnectState.DISCONNECT);
					log(Log.WARN, "connect--MqttException info=" + getErrorInfo(e));
					log(Log.WARN, "connect--LPS connect failed, then start lps reconnect.");
					// Other failures schedule a retry in 5 s. The ping below is still started, and
					// its MSG_PING branch posts a reconnect whenever the client is not connected.
					startReconnect();
				}
				startPing();
				log(Log.DEBUG, "connect--end");
				break;
			case MSG_RECONNECT:
				// Drops queued duplicates, so a burst of reconnect requests leads to one attempt.
				removeMessages(msg.what);
				
				log(Log.WARN, "reconnect--begin");
				// There is nothing to reconnect until a MSG_CONNECT has created a client and
				// stored its parameters.
				if (TextUtils.isEmpty(serverUri) || TextUtils.isEmpty(clientId) || connectOptions == null || mqttClient == null) {
					log(Log.WARN, String.format("reconnect--some params null or empty, so return. host=%s, topic=%s", serverUri, clientId));
					break;
				}
				log(Log.DEBUG, "reconnect--reconnectCount=" + reconnectCount.intValue() + ", network state : " + NetworkUtil.getNetworkState(context));
				log(Log.INFO, "reconnect--host = " + serverUri + ", username = " + clientId + ", password = ******" + ", topic = " + clientId);
				//如果未连接则执行重连，否则直接ping不再重连。
				try {
					// On a live client, a reconnect request reduces to a single ping.
					if (!mqttClient.isConnected()) {
						reconnectCount.incrementAndGet();
						state = ConnectState.CONNECTING;
						notifyConnectionChange(ConnectState.CONNECTING);
						log(Log.WARN, "reconnect--1. connect");
						mqttClient.connect(connectOptions);
						log(Log.WARN, "reconnect--2. subscribe");
						mqttClient.subscribe(clientId, 0);
						log(Log.WARN, "reconnect--3. success, so getmessage, reset reconnectCount value, stop lps reconnect, and start lps ping.");
						state = ConnectState.CONNECTED;
						notifyConnectionChange(ConnectState.CONNECTED);
						// 连接服务器成功，重连线程停止工作
						stopReconnect();
						startPing();
					} else {
						// 连接成功则开启心跳
						reconnectCount.set(0);
						log(Log.WARN, "connect was connected, so just ping oneces.");
						// Avoids stacking another ping when one is already queued.
						if (!handler.hasMessages(MSG_PING)) {
							handler.sendEmptyMessage(MSG_PING);
						}
					}
				} catch (MqttSecurityException e) {
					state = ConnectState.DISCONNECT;
					notifyConnectionChange(ConnectState.DISCONNECT);
					log(Log.WARN, "reconnect--MqttSecurityException info=" + getErrorInfo(e));
					authFailed();
					break;
				} catch (MqttException e) {
					state = ConnectState.DISCONNECT;
					notifyConnectionChange(ConnectState.DISCONNECT);
					log(Log.WARN, "reconnect--exception info=" + getErrorInfo(e));
				}

				// Checked after both the success and the plain-failure paths; a security failure
				// has already broken out.
				if (!mqttClient.isConnected()) { 
					// Example: failed attempts 1 to 3 each schedule another try 5 s later. The
					// fourth failure makes the count 4, so it is reset to 0 and no alarm is set,
					// and a later MSG_PING on the dead client starts a new round through
					// directReconnect.
					if (reconnectCount.get() > 3) {
						log(Log.WARN, "reconnect failed but reconnectCnt = " + reconnectCount.get() + ", so not start reconnect.");
						reconnectCount.set(0);
					} else { 
						startReconnect();
						log(Log.INFO, "reconnect failed reconnectCnt = " + reconnectCount.get() + " start reconnect.");
					}
				}
				
				log(Log.WARN, "reconnect--end");
				
				break;
			case MSG_PING:
				// Collapses queued pings into one.
				removeMessages(msg.what);
				
				log(Log.DEBUG, "ping--begin pingCnt = " + pingCount.intValue() + ", network state : " + NetworkUtil.getNetworkState(context));
				if (mqttClient == null) {
					log(Log.WARN, "ping--service not start, so return.");
					break;
				}
				// disconnect clears working before its MSG_DISCONNECT runs, so a ping handled
				// after disconnect does nothing.
				synchronized(working) {
					if (!working.get()) {
						log(Log.WARN, "ping--working = " + working.get() + ", so return.");
						break;
					}
				}
				
				if (!mqttClient.isConnected()) {
					log(Log.WARN, "ping--lps is unconnected, and start lps reconnect.");
					// Posts MSG_RECONNECT at once instead of waiting for the reconnect alarm.
					directReconnect();
					break;
				}
				// 连接成功才ping
				try {
					// Counted before the call, so failed pings also move pingTask toward the long
					// interval.
					pingCount.incrementAndGet();
					log(Log.DEBUG, "ping--do ping.");
					mqttClient.ping();
					log(Log.DEBUG, "ping--sucess.");
				} catch (MqttException e) {
					state = ConnectState.DISCONNECT;
					notifyConnectionChange(ConnectState.DISCONNECT);
					log(Log.WARN, "ping--exception info=" + getErrorInfo(e));
					log(Log.WARN, "ping--ping failed, start direconnect reconnect.");
					directReconnect();
				}
				log(Log.DEBUG, "ping--end");
				break;
			case MSG_DISCONNECT:
				// Final teardown. After the client and both alarms stop, quitting the looper ends
				// this connection's thread.
				disconnectMqtt();
				stopPing();
				stopReconnect();
				
				removeMessages(MSG_CONNECT);
				removeMessages(MSG_DISCONNECT);

				Looper looper = getLooper();
                if (looper != null) {
                    looper.quit();
                }
                
				break;
			default:
				break;
			}
			
			log(Log.DEBUG, "LPSHandler--HandleMessage--end");

			synchronized(PushConnection.this) {
				if (wakeLock != null && wakeLock.isHeld()) {
					wakeLock.release();
				} 
			}
		}

	}

	/**
	 * 开启心跳
	 */
	private synchronized void startPing() {

		log(Log.DEBUG, "startLPSPing--begin");
		
		pingCount.set(0);
		scheduler.schedule("lps.ping", type, pingTask, PING_INTERVAL);
		log(Log.DEBUG, "startLPSPing--end");
	}
	
	/**
	 * Runs when the ping alarm fires. While working it posts MSG_PING and returns the next
	 * interval; otherwise it returns -1.
	 */
	private AlarmScheduler.DelayProvider pingTask = new AlarmScheduler.DelayProvider() {

		@Override
		public long computeDelay(Intent intent) {
			int id = intent.getIntExtra("id", 0);
			log(Log.DEBUG, "ping tasktime working = " + working.get() + ", ping cnt = " + pingCount.intValue() + ", id = " + id);
			synchronized (working) {
				if (working.get()) {
					postMessage(MSG_PING, null);
					final int current = pingCount.get();
					// e.g. counts 0 to 3 give 60000 ms, and from 4 on 180000 ms, until startPing
					// resets the count.
					if (current < 4) {
						return PING_INTERVAL;
					} else {
						return LONG_PING_INTERVAL;
					}
				}
			}
			
			return -1;
		}
		
	};

	/**
	 * 停止心跳
	 */
	private void stopPing() {
		log(Log.WARN, "stopLPSPing--begin");
		scheduler.cancel("lps.ping", type);
		handler.removeMessages(MSG_PING);
		log(Log.WARN, "stopLPSPing--end");
	}

	/**
	 * reconnect
	 */
	private void startReconnect() {

		synchronized(working) {
			if (working.get()) {
				log(Log.DEBUG, "startLPSReconnect--begin");
				scheduler.schedule("lps.reconnect", type, reconnectTask, RECONNECT_INTERVAL);
				log(Log.DEBUG, "startLPSReconnect--end");
			} else {
				log(Log.DEBUG, "startLPSReconnect--do nothing, because working = " + working.get());
			}
		}

	}
	
	/**
	 * Posts MSG_RECONNECT if still working and always returns -1; after a failure, startReconnect
	 * arms the next attempt.
	 */
	private AlarmScheduler.DelayProvider reconnectTask = new AlarmScheduler.DelayProvider() {

		@Override
		public long computeDelay(Intent intent) {
			int id = intent.getIntExtra("id", 0);
			log(Log.DEBUG, "reconnect tasktime working = " + working.get() + ", reconnect cnt = " + reconnectCount.intValue() + ", id = " + id);
			synchronized (working) {
				if (working.get()) {
					postMessage(MSG_RECONNECT, null);
				}
			}

			return -1;
		}
		
	};
	
	/**
	 * 停止重连
	 */
	private void stopReconnect() {
		
		log(Log.WARN, "stopLPSReconnect--begin");
		scheduler.cancel("lps.reconnect", type);
		handler.removeMessages(MSG_RECONNECT);
		reconnectCount.set(0);
		log(Log.WARN, "stopLPSReconnect--end");
	}

	/**
	 * 认证失败处理
	 */
	private void authFailed() {
		
		log(Log.DEBUG, "----------------lpsAuthFailed begin------------------");
		if (listener != null) {
			listener.onRemove(PushConnection.this);
		}
		disconnect();
		sendAuthResult(false);
		log(Log.DEBUG, "----------------lpsAuthFailed begin------------------");
	}
	
	/**
	 * 发送认证结果
	 * 
	 * @param isSuccess
	 */
	private void sendAuthResult(boolean isSuccess) {

		//通知程序鉴权结果
		Intent intent = createIntent("lps.auth.result.broadcast");
		intent.putExtra("key.auth.result", isSuccess);
		context.startService(intent);
	}
	
	/**
	 * Each change reaches RKPushNotifyService as ConnectState.value(), with the connection type as
	 * the intent's MIME type so the receiver can tell connections apart.
	 */
	private void notifyConnectionChange(ConnectState state) {
		log(Log.DEBUG, "----------------notifyConnectionChange begin------------------");

		Intent intent = createIntent("lps.connection.state.change");
		intent.putExtra("key.connection.state.int", state.value());
		context.startService(intent);
		
		log(Log.DEBUG, "----------------notifyConnectionChange begin------------------");
	}

	private void disconnectMqtt() {

		log(Log.WARN, "disconnect--begin");
		if (mqttClient != null) {
			try {
				state = ConnectState.DISCONNECTING;
				notifyConnectionChange(ConnectState.DISCONNECTING);
				// Clearing the callback first stops this client from delivering further messages
				// or connection-loss calls to this instance. On failure the state stays
				// DISCONNECTING and the client reference is kept.
				mqttClient.setCallback(null);
				log(Log.DEBUG, "disconnect--do disconnect 1.");
				mqttClient.disconnect();
				log(Log.DEBUG, "disconnect--do disconnect 2.");
				
				state = ConnectState.DISCONNECT;
				notifyConnectionChange(ConnectState.DISCONNECT);
			} catch (MqttException ex) {
				log(Log.WARN, "disconnect--exception info=" + getErrorInfo(ex));
				ex.getStackTrace();
			}
		}
		
		log(Log.WARN, "disconnect--end");
	}

	/**
	 * 主动连接
	 */
	private void directReconnect() {

		synchronized(working) {
			if (working.get()) {
				log(Log.DEBUG, "directReconnect--begin");
				handler.sendEmptyMessage(MSG_RECONNECT);
				log(Log.DEBUG, "directReconnect--end");
			} else {
				log(Log.DEBUG, "directReconnect--do nothing, because working = " + working.get());
			}
		}
	}

	/**
	 * Walks the cause chain, and any UnknownHostException collapses to that one name: e.g. a
	 * lookup failure wrapped in an MqttException logs one word instead of a stack trace. Otherwise
	 * it returns the outer exception's full trace; null gives an empty string.
	 */
	private static String getErrorInfo(Throwable e) {

		if (e == null) {
			return "";
		}
		
		Throwable tempException = e;
		
		while (tempException != null) {
			if (tempException instanceof UnknownHostException) {
				return "UnknownHostException";
			}
			
			tempException = tempException.getCause();
		}
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.flush();
		
		return sw.toString();
	}
	
	/**
	 * Explicit intent for RKPushNotifyService in this package, with the connection type set as the
	 * MIME type.
	 */
	private Intent createIntent(String action) {
		
		Intent intent = new Intent(context, RKPushNotifyService.class);
		intent.setAction(action);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setPackage(context.getPackageName());
		intent.setType(type);
		
		return intent;
	}
	
	/**
	 * Each instance starts its own HandlerThread, so connections of different types never block
	 * one another.
	 */
	public PushConnection(Context context, String type) {
		
		this.context = context;
		this.type = type;
		wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

		HandlerThread thread = new HandlerThread(RKPushService.class.getSimpleName());
		thread.start();
		looper = thread.getLooper();
		handler = new ConnectionHandler(looper);
		connectOptions = new MqttConnectOptions();
		
		// A keep-alive of 0 turns off Paho's own keep-alive and automatic reconnect is off, so
		// liveness rests on this class's ping and reconnect alarms.
		connectOptions.setKeepAliveInterval(0);
		connectOptions.setAutomaticReconnect(false);
		// A clean session discards server-side session state on every connect.
		connectOptions.setCleanSession(true);
		
		scheduler = new AlarmScheduler(this.context);
	}
	
	public final void setListener(ConnectionListener listener) {
		this.listener = listener;
	}
	
	@Override 
	public String toString() {
		return host + ":" + port + '_' + clientId + '_' + serverUri;
	}
	
	private void postMessage(int type, Object obj) {

		Message connectMsg = Message.obtain();
		connectMsg.what = type;
		connectMsg.obj = obj;
		handler.sendMessage(connectMsg);
	}
	
	/**
	 * Called by the service on connectivity changes and screen-on; ignored unless working.
	 */
	public final void ping() {
		
		synchronized(working) {
			if (working.get()) {	// 开启状态才能生效
				log(Log.DEBUG, "----------------ping() begin------------------");
				postMessage(MSG_PING, null);
				log(Log.DEBUG, "----------------ping() end------------------");
			} else {
				log(Log.DEBUG, "----------------ping() do nothing, because work = " + working.get() + "------------------");
			}
		}
	}
	
	/**
	 * Setting working before posting allows alarms and reconnects from now on; the network work
	 * happens in the MSG_CONNECT branch.
	 */
	public final void connect(String ip, String port, String clientId, String password) {

		synchronized(working) {
			// 设置即将启动或已经处于连接状态
			working.set(true);
			// getState reports CONNECTING at once, before the handler has run.
			state = ConnectState.CONNECTING;
			this.password = password;
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("ip", ip);
			data.put("port", port);
			data.put("clientId", clientId);
			
			postMessage(MSG_CONNECT, data);
		}
	}
	
	/**
	 * Clearing working under its lock stops the alarm tasks from posting more messages. Then all
	 * alarms and pending messages are dropped and MSG_DISCONNECT is queued as the only remaining
	 * work; a second call returns early.
	 */
	public final void disconnect() {

		synchronized(working) {
			// 不处于开启状态
			if (!working.get()) {
				log(Log.WARN, "----------------disconnect--donothing because working was false----------------");
				return;
			}
			log(Log.WARN, "----------------disconnect--begin----------------");
			working.set(false);
			scheduler.cancelAll();
			handler.removeMessages(MSG_PING);
			handler.removeMessages(MSG_RECONNECT);
			handler.removeMessages(MSG_CONNECT);
			handler.removeMessages(MSG_DISCONNECT);
			
			postMessage(MSG_DISCONNECT, null);
			log(Log.WARN, "----------------disconnect--end----------------");
		}
	}
	
	/*
	 * 与服务器连接断开时回调
	 */
	@Override
	public void connectionLost(Throwable cause) {
		
		log(Log.WARN, "----------------connectionLost begin------------------");
		log(Log.WARN, "connectionLost--info=" + getErrorInfo(cause));
		state = ConnectState.DISCONNECT;
		notifyConnectionChange(ConnectState.DISCONNECT);
		directReconnect();
		log(Log.WARN, "----------------connectionLost end------------------");
	}
	
	// 上行回执
	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		log(Log.INFO, "----------------messageArrived begin------------------");
		String msg = new String(message.getPayload(), "UTF-8");
		log(Log.INFO, String.format("messageArrived--msg=%s, isRetained=%s", msg, message.isRetained()));
		messageNotify(msg);
		
		// An empty retained payload clears the broker's retained message on that topic in MQTT, so
		// it is not delivered again on the next subscribe.
		if (message.isRetained()) {	// 收到 retained 消息时回复一条空消息
			MqttMessage replyMessage = new MqttMessage(new byte[0]);
			replyMessage.setQos(0);
			replyMessage.setRetained(true);
			mqttClient.getTopic(topic).publish(replyMessage);
		}
		
		// e.g. payload abc-42-x with clientId c publishes "c 42 OK" to client_feedback; the second
		// dash-separated part is taken as the id.
		if (mqttClient != null && mqttClient.isConnected() && msg.indexOf("-") >= 0) {
			MqttTopic feedbackTopic = mqttClient.getTopic("client_feedback");
			// 回执信息格式：clientid id status
			String id = msg.split("-")[1];
			String feedbackStr = String.format("%s %s %s", clientId, id, "OK");
			FileLogger.info(TAG, "feedback content = " + feedbackStr);
			feedbackTopic.publish(new MqttMessage(feedbackStr.getBytes("UTF-8")));
		}

		log(Log.INFO, "----------------messageArrived end------------------");
	}


	@Override 
	public void deliveryComplete(IMqttDeliveryToken token) {
		log(Log.INFO, "----------------deliveryComplete------------------");
	}
	
	private void messageNotify(String msg) {
		
		log(Log.INFO, "messageNotify--begin--msg=" + msg);
		Intent intent = createIntent("lps.message.receive");
		intent.putExtra("lps.message.key", msg);
		intent.putExtra("lps.message.type", type);
		context.startService(intent);
		log(Log.INFO, "messageNotify--end");
	}
	
	/**
	 * All output goes through FileLogger under this class's tag.
	 */
	private static void log(int level, String msg) {
		FileLogger.logMessage(level, TAG, msg);
	}

	/**
	 * Implemented by RKPushService; authFailed calls onRemove so the service forgets a connection
	 * whose credentials were rejected.
	 */
	interface ConnectionListener {
		void onRemove(PushConnection connection);
	}
	
}
