/*
 * Immutable pair of bytes sent so far and bytes expected, passed to upload progress callbacks.
 */
package com.calvodor.android.http;

/**
 * 上传进度
 */
public class Progress {

	/**
	 * 已发送的字节数
	 */
	public final long current;

	/**
	 * 总字节数
	 */
	public final long total;

	public Progress(long current, long total) {
		this.current = current;
		this.total = total;
	}
}
