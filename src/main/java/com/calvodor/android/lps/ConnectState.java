/*
 * Connection states, each paired with a fixed integer code from 0 to 3 that value() and
 * valueOf(int) convert in both directions.
 */
package com.calvodor.android.lps;

public enum ConnectState {
	CONNECTED(0), CONNECTING(1), DISCONNECTING(2), DISCONNECT(3);
	
	private int code;
	private ConnectState(int code) {
		this.code = code;
	}
	
	/**
	 * Overloads the enum's built-in valueOf(String); any code outside 0 to 3 returns null rather
	 * than throwing.
	 */
	public static ConnectState valueOf(int code) {
		switch (code) {
		case 0:
			return CONNECTED;
		case 1:
			return CONNECTING;
		case 2:
			return DISCONNECTING;
		case 3:
			return DISCONNECT;
		}
		return null;
	}
	
	public final int value() {
		return code;
	}
}
