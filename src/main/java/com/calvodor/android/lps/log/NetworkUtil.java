/*
 * Describes the active network for log lines as its type name and state. It returns "none" when
 * there is no connectivity service or no active network.
 */
package com.calvodor.android.lps.log;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil
{
	/**
	 * 当前网络状态，用于日志
	 */
	public static String getNetworkState(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null)
		{
			return "none";
		}
		return info.getTypeName() + " " + info.getState();
	}
}
