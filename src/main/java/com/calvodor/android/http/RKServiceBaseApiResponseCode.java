package com.calvodor.android.http;

/**
 * 客户端错误码
 */
public interface RKServiceBaseApiResponseCode {
	
	// 无错误
	static final int OK = 0;
	
	// 网络连接不可用
	static final int NO_NETWORK = 1;
    
    // HTTP协议错误，非200正常返回
	static final int CLIENT_HTTP_PROTOCOL_PARSEERROR = 2;
    
    // HTTP返回值非JSON格式
	static final int CLIENT_HTTP_RESULT_PARSE_ERROR = 3;
    
    // 请求URL错误
	static final int URL_NOT_FOUND = 4;
    
    // 请求超时
	static final int REQUEST_TIMEOUT = 5;
	
	// 服务器错误
	static final int SERVER_ERROR = 9998;
	
	// 参数错误
	static final int SERVER_PARAM_MISSED = 9999;

}
