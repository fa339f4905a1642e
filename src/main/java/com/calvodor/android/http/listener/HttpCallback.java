/*
 * Declares two callbacks: one receives a Result, the other a Progress update.
 */
package com.calvodor.android.http.listener;

import com.calvodor.android.http.Progress;
import com.calvodor.android.http.Result;

public interface HttpCallback {
	
	public void onThreadResponse(Result result);

	public void onThreadProgress(Progress progress);
	
}
