/*
 * Performs the same dispatch as RKPushBroadcastReceiver, but for intents delivered through
 * startService. IntentService queues them and calls onHandleIntent on a single worker thread, one
 * at a time, so listener callbacks reached through LPS run on that thread rather than the main
 * thread.
 */
package com.calvodor.android.lps;

import android.app.IntentService;
import android.content.Intent;

import com.calvodor.android.lps.log.FileLogger;

/**
 * lps发送服务通知方式
 */
public class RKPushNotifyService extends IntentService {
	public RKPushNotifyService() {
		// The string passed to IntentService names its worker thread.
		super("----------RKNotifyService------------");
	}

	private static final String TAG = RKPushNotifyService.class.getSimpleName();

	@Override
	protected void onHandleIntent(Intent intent) {
		String packageName = intent.getPackage();
		String type = intent.getType();
		
		FileLogger.info(TAG, "RKNotifyService:onHandleIntent--action=" + intent.getAction() + ",  type = " + type);
		FileLogger.info(TAG, "----------------RKNotifyService:onHandleIntent--begin----------------" + "pckName = " + packageName);

		// Only intents whose package equals this app's are handled; a null package is rejected as
		// well.
		if (!getPackageName().equals(packageName)) {
			FileLogger.warn(TAG, "recive new message, but pckName is wrong, so not notify.");
			return;
		}

		// Any other action gets only the begin and end log lines and is otherwise ignored.
		String action = intent.getAction();
		if ("lps.message.receive".equals(action)) { // 监听到了服务端推送消息
			String message = intent.getStringExtra("lps.message.key");
			FileLogger.info(TAG, "----------------RKNotifyService:onHandleIntent--type : " + type + ", message : " + message);
			LPS.notifyMessage(type, message);
		} else if ("lps.connection.state.change".equals(action)) { // 状态变化
			// A missing state extra defaults to 0 and therefore maps to CONNECTED.
			ConnectState state = ConnectState.valueOf(intent.getIntExtra("key.connection.state.int", 0));
			FileLogger.info(TAG, "----------------RKNotifyService:onHandleIntent--type : " + type + ", state : " + state);
			LPS.notifyConnectState(type, state);
		} else if ("lps.auth.result.broadcast".equals(action)) { // 验证反馈结果
			boolean value = intent.getBooleanExtra("key.auth.result", false);
			FileLogger.info(TAG, "----------------RKNotifyService:onHandleIntent--type : " + type + ", auth result : " + value);
			LPS.notifyAuthResult(type, value);
		}

		FileLogger.info(TAG, "----------------RKNotifyService:onHandleIntent--end----------------");
	}
}
