/*
 * Wraps one Request as a Runnable for a thread pool: it calls HttpUtil.processRequest and passes
 * the Result to the request's callback through onThreadResponse, on the same worker thread. The
 * cancel flag is checked both before and after the HTTP work, so a cancel that arrives during the
 * call drops the result instead of delivering it.
 */
package com.calvodor.android.http;

import android.util.Log;

import com.calvodor.android.lps.log.FileLogger;

/**
 * 打包请求放到自己的Runnable中，添加到线程池中执行
 */
public class RequestTask implements Runnable {
	private static final String logTag = RequestTask.class.getSimpleName();

	// 请求request，保存所有请求参数
	private final Request request;

	public RequestTask(final Request req) {
		this.request = req;
	}

	public Request getRequest() {
		return this.request;
	}

	@Override
	public void run() {
		// Cancelled before start: no HTTP work is done and no callback is made.
		if (request.isCancel()) {
			FileLogger.logMessage(Log.WARN, logTag, "requestId "+request.requesterId+", was cancelEd_11111111");
			return;
		} else {
            // Logs the full url for GET; otherwise the host name joined to the path, e.g. host "h"
            // with url "/a" logs "h/a".
            FileLogger.logMessage(Log.DEBUG, logTag, 
            		String.format("--run--start new DoRquestThread url=%s", request.method==Request.Method.GET?request.url : request.host.getHostName()+request.url));

			// 执行进行HttpClient获取数据
			Result result = HttpUtil.processRequest(request);

			// Second check catches a cancel made while the HTTP call was running; the result is
			// then discarded.
			if (request.isCancel()) {
				FileLogger.logMessage(Log.WARN, logTag, "requestId "+request.requesterId+", was cancelEd_22222222");
				return;
			} else {
				if (request.mHttpCallback != null) {
					// 调用callback的父类接口onThreadResponse来输出
					request.mHttpCallback.onThreadResponse(result);
				} else {
					// With no callback the result is simply lost.
					FileLogger.logMessage(Log.WARN, logTag, "requestId "+request.requesterId+", http callback was null.");
				}
			}

            // Both cancel branches return earlier, so this end log appears only when the request
            // was not cancelled.
            FileLogger.logMessage(Log.DEBUG, logTag, String.format("DoRquestThread--run--end new DoRquestThread url=%s",  request.method==Request.Method.GET?request.url : request.host.getHostName()+request.url));
		}
	}
}
