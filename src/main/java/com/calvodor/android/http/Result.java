/*
 * Holds one response body as its raw string and parses it into a JSONObject lazily, the first time
 * a getter needs it, caching that object for later calls. getJsonResult, getResultCode and
 * getErrMsg share the cached object, so whichever runs first does the parse. The result code
 * starts unset and is filled from the body's "errcode" field, or set to SERVER_ERROR when the body
 * is not JSON.
 */
package com.calvodor.android.http;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 返回结果类
 */
public class Result {
    private String requesterId;
    private JSONObject jsonObject;
    private String jsonString;
    /**
     * -1 means not yet read; any negative value makes getResultCode look up "errcode" and
     * overwrite it.
     */
    private int resultCode = -1;
    private int type;
    private Map<String, Object> extraData = new HashMap<String, Object>();
    
    /**
     * 返回结果转换为JSONObject
     * @return jsonObject  
     */
    public JSONObject getJsonResult() {
    	// Returns null when no string was set or parsing fails; a failed parse is not cached, so
    	// each call tries again.
    	if (this.jsonObject == null && jsonString != null) {
    		try {
				this.jsonObject = new JSONObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
				this.jsonObject = null;
			}
    	}
		
		return jsonObject;
	}
    
    /**
     * 设置返回结果码
     * @param resultCode  返回结果码
     */
    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
    
    /**
     * 设置返回结果字符串
     * @param jsonResult 返回结果字符串
     */
    public void setJsonResult(String jsonResult) {
        // Does not clear an already parsed jsonObject, so set the body before calling any getter.
        this.jsonString = jsonResult;
    }

    /**
     * 获取返回结果码
     * @return resultCode  
     */
    public int getResultCode() {
        // E.g. body {"errcode":0} gives 0 (OK); a body without errcode makes getInt throw, giving
        // 9998.
        if (this.resultCode < 0) {
            try {
            	if (this.jsonObject == null) {
            		this.jsonObject = new JSONObject(jsonString);
            	}
            	
            	this.resultCode = this.jsonObject.getInt("errcode");
            } catch (JSONException e) {
                // 如果服务器返回的结果字符串非JSON结果,则认为是服务器出错
                e.printStackTrace();
                // Stored, so later calls return 9998 without parsing again.
                this.resultCode = RKServiceBaseApiResponseCode.SERVER_ERROR;
            }
        }

        return resultCode;
    }

	/**
	 * 获取返回结果错误信息
	 * @return String  
	 */
	public String getErrMsg() {
		// Null or empty body with nothing parsed is reported as a network failure message;
		// resultCode is left as it is.
		if (this.jsonObject == null && TextUtils.isEmpty(jsonString)) {
			// 返回结果为空，认为是网络连接错误
			return "无法连接网络，请检查您的数据网络连接";
		}

		try {
			if (this.jsonObject == null) {
				this.jsonObject = new JSONObject(jsonString);
			}

			// Missing "errmsg" yields an empty string.
			return jsonObject.optString("errmsg", "");
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}

    /**
     * 获取请求附加信息
     * @return extraData  
     */
    public Map<String, Object> getExtraData() {
        return extraData;
    }

    /**
     * 获取请求ID
     * @return requesterId  
     */
    public String getRequesterId() {
        return requesterId;
    }

    /**
     * 获取请求类型
     * @return type  
     */
    public int getType() {
        return type;
    }

    /** 构造
     * @param extraData 请求的其他参数
     * @param type 请求类型
     * @param requesterId 请求ID
     */
    public Result(Map<String, Object> extraData, int type, String requesterId) {
        // Keeps the caller's map itself and replaces the field's default empty map.
        this.extraData = extraData;
        this.type = type;
        this.requesterId = requesterId;
    }

}
