package com.calvodor.android.lps;

/**
 * 应用层
 * 
 * 广播通知，或者远程服务通知接口
 */
public interface RKPushMessageListener {
	/**
	 * 收到服务端消息
	 * 
	 * @param message
	 */
	public void onReciveMessage(String type, String message);

	/**
	 * 登陆验证结果
	 * 
	 * @param value
	 */
	public void onReciveAuthResult(String type, boolean value);

	/**
	 * 连接状态发生变化
	 * 
	 * @param state
	 */
	public void onConnectionChange(String type, ConnectState state);
}
