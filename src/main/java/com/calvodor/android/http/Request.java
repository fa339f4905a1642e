/*
 * Holds everything needed to run one HTTP call: host and URL, GET or POST, text or file kind,
 * string parameters, files to upload, free-form extra data, a caller-chosen type code and the
 * callback to notify. RequestTask reads these fields on a worker thread and checks the cancel flag
 * before and after the HTTP step. The two constructors differ: the host form gives a POST text
 * request, the URL-only form a GET with no host.
 */
package com.calvodor.android.http;

import com.calvodor.android.http.listener.HttpCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;

public class Request {

	// 地址请求的过程中，可以取消
	private volatile boolean cancelled = false;

	/**
	 * Synchronized getter over a volatile field, so a cancel set on another thread is seen by the
	 * worker thread.
	 */
	public synchronized boolean isCancel() {
		return cancelled;
	}

	/**
	 * Setting true makes RequestTask.run return without calling the callback, but run checks the
	 * flag only before and after the HTTP step.
	 */
	public synchronized void setCalcel(boolean isCancel) {
		this.cancelled = isCancel;
	}

	/**
	 * 请求类型<br/>
	 * 文本,文件
	 */
	public enum RequestType {
		TEXT, // 请求方式：文本
		FILE  // 请求方式：文件
	};

	/**
	 * 请求方式<br/>
	 * post,get
	 */
	public enum Method {
		POST, // 请求方式为POST
		GET   // 请求方式为GET
	}

	/**
	 * 该次请求的请求ID
	 */
	public String requesterId;

	/**
	 * 请求参数map
	 */
	public HashMap<String, String> params;

	/**
	 * 请求host
	 */
	public HttpHost host;

	/**
	 * 请求类型
	 */
	public RequestType requestType = RequestType.TEXT;

	/**
	 * 请求方式
	 */
	public Method method = Method.POST;

	/**
	 * 上传的文件map
	 */
	public HashMap<String, File> files;

	/**
	 * 上传的文件路径
	 */
	public String filePath;

	/**
	 * 该次请求的callback实例
	 */
	public HttpCallback mHttpCallback;

	/**
	 * 额外参数
	 */
	public Map<String, Object> extraData;

	/**
	 * 请求标识
	 */
	public int type;

	/**
	 * 请求URL
	 */
	public String url;

	/**
	 * 构造
	 * 
	 * @param type 请求标识
	 * @param host 请求host对象
	 * @param url 请求URL
	 */
	public Request(int type, HttpHost host, String url) {
		this.params = new HashMap<String, String>();
		this.files = new HashMap<String, File>();
		// These repeat the field defaults (TEXT, POST).
		this.requestType = RequestType.TEXT;
		this.method = Method.POST;
		this.type = type;
		this.host = host;
		this.url = url;
		this.extraData = new HashMap<String, Object>();
	}

	/**
	 * 默认为GET请求
	 */
	public Request(int type, String url) {
		this.params = new HashMap<String, String>();
		this.files = new HashMap<String, File>();
		this.extraData = new HashMap<String, Object>();
		// Host stays null here, and RequestTask reads host only for non-GET requests, so keep this
		// request GET unless a host is assigned.
		this.method = Method.GET;
		this.type = type;
		this.url = url;
	}
}
