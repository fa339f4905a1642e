/*
 * Receives push broadcasts and forwards each one to the LPS listener registry according to its
 * action: a pushed message, a connection state change or an authentication result. The connection
 * type comes from the intent's MIME type, and intents not addressed to this app's own package are
 * ignored.
 */
package com.calvodor.android.lps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvodor.android.lps.log.FileLogger;

/**
 * lps发送广播通知方向
 */
public class RKPushBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = RKPushBroadcastReceiver.class.getSimpleName();

	public void onReceive(Context context, Intent intent) {
		String packageName = intent.getPackage();
		String type = intent.getType();
		
		// A broadcast with no package set also fails this check, since equals(null) is false.
		if (!context.getPackageName().equals(packageName)) {
			return;
		}

		String action = intent.getAction();
		if ("lps.message.receive".equals(action)) { // 监听到了服务端推送消息
			String message = intent.getStringExtra("lps.message.key");
			FileLogger.info(TAG, "----------------RKCLoudBroadcastReceiver:onReceive--type : " + type + ", message : " + message);
			LPS.notifyMessage(type, message);
		} else if ("lps.connection.state.change".equals(action)) { // 状态变化
			// A missing extra defaults to 0, which valueOf maps to CONNECTED.
			ConnectState state = ConnectState.valueOf(intent.getIntExtra("key.connection.state.int", 0));
			FileLogger.info(TAG, "----------------RKCLoudBroadcastReceiver:onReceive--type : " + type + ", state : " + state);
			LPS.notifyConnectState(type, state);
		} else if ("lps.auth.result.broadcast".equals(action)) { // 验证反馈结果
			boolean value = intent.getBooleanExtra("key.auth.result", false);
			FileLogger.info(TAG, "----------------RKCLoudBroadcastReceiver:onReceive--type : " + type + ", auth result : " + value);
			// Any other action falls through all branches and is ignored.
			LPS.notifyAuthResult(type, value);
		}
	}
}
