/*
 * Runs one HTTP request on the calling thread and returns a Result that carries the request's
 * extraData, type and requesterId. processRequest builds the URL, sends the params, reads the
 * reply and maps the outcome to a response code. The params go in the query string for GET, in a
 * form-encoded body for other methods, and through writeMultipart for FILE requests. encode
 * produces both the query string and the form body. read collects a 200 response as UTF-8 text,
 * and a connection that was opened is disconnected on every path.
 */
package com.calvodor.android.http;

import android.util.Log;

import com.calvodor.android.lps.log.FileLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 执行一次HTTP请求，结果放入Result
 */
public class HttpUtil {
	private static final String logTag = HttpUtil.class.getSimpleName();

	// 连接及读取超时
	private static final int TIMEOUT = 30 * 1000;

	/**
	 * Each part opens with "--" plus this value, and the body ends with "--" plus this value plus
	 * "--".
	 */
	private static final String BOUNDARY = "----calvodor-lps-boundary";

	public static Result processRequest(Request request) {
		Result result = new Result(request.extraData, request.type, request.requesterId);
		boolean get = request.method == Request.Method.GET;
		String url = get ? request.url : request.host.toURI() + request.url;
		String query = encode(request.params);
		// The query is appended only for GET; for other methods the same encoded text is written
		// as the request body further down.
		if (get && query.length() > 0) {
			url += (url.indexOf('?') < 0 ? "?" : "&") + query;
		}

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// The FILE check comes before the method check, so a FILE request is sent as multipart
			// whatever its method.
			if (request.requestType == Request.RequestType.FILE) {
				writeMultipart(conn, request);
			} else if (!get) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}

			// Only a 200 reply has its body read; any other status is turned into a code without a
			// body.
			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				result.setJsonResult(read(conn.getInputStream()));
			} else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
				// A 404 reply becomes URL_NOT_FOUND.
				result.setResultCode(RKServiceBaseApiResponseCode.URL_NOT_FOUND);
			} else {
				// Every other status, for example 500, becomes CLIENT_HTTP_PROTOCOL_PARSEERROR.
				result.setResultCode(RKServiceBaseApiResponseCode.CLIENT_HTTP_PROTOCOL_PARSEERROR);
			}
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException is a subclass of IOException, so this catch has to come
			// first; otherwise a timeout would be reported as NO_NETWORK.
			FileLogger.logMessage(Log.WARN, logTag, "request timeout, url=" + url);
			result.setResultCode(RKServiceBaseApiResponseCode.REQUEST_TIMEOUT);
		} catch (IOException e) {
			// Any other I/O failure, such as a refused connection, becomes NO_NETWORK, and the
			// JSON result is left unset.
			FileLogger.log(Log.WARN, logTag, "request failed, url=" + url, e);
			result.setResultCode(RKServiceBaseApiResponseCode.NO_NETWORK);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}

	/**
	 * URLEncoder turns a space into '+', so "a b" becomes "a+b". A null value gives "key=". An
	 * empty map gives "", which leaves a GET URL unchanged and a POST body empty. Pairs follow the
	 * map's iteration order.
	 */
	private static String encode(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
		} catch (IOException e) {
			// UTF-8 is a charset that every Java platform must support, so this exception is not
			// expected.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/**
	 * 以multipart/form-data上传参数及文件，边发送边回调进度
	 */
	private static void writeMultipart(HttpURLConnection conn, Request request) throws IOException {
		// The total counts only file lengths, not headers or field parts, so the progress numbers
		// are file bytes. Example: one 9-byte file gives total 9 and a final Progress(9, 9).
		long total = 0;
		for (File file : request.files.values()) {
			total += file.length();
		}

		conn.setDoOutput(true);
		// Chunked mode with a chunk length of 0 uses the default chunk size. It streams the body
		// as it is written instead of buffering all of it to compute Content-Length.
		conn.setChunkedStreamingMode(0);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		OutputStream out = conn.getOutputStream();
		// Field names and values are written as they are, without escaping.
		for (Map.Entry<String, String> e : request.params.entrySet()) {
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
					+ e.getValue() + "\r\n").getBytes("UTF-8"));
		}

		long sent = 0;
		byte[] buffer = new byte[8192];
		for (Map.Entry<String, File> e : request.files.entrySet()) {
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\""
					+ e.getValue().getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(e.getValue());
			try {
				int n;
				// Progress is reported after each buffer, and sent adds up across all files, so it
				// rises to total over the whole upload.
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					sent += n;
					if (request.mHttpCallback != null) {
						request.mHttpCallback.onThreadProgress(new Progress(sent, total));
					}
				}
			} finally {
				// The file stream is closed even when writing to the connection fails.
				in.close();
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The boundary with a trailing "--" closes the multipart body.
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		out.close();
	}

	/**
	 * Reads until end of stream, closes the stream and decodes the bytes as UTF-8; an empty body
	 * gives "".
	 */
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
