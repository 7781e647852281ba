/*
 * Parses a server's JSON reply into a response object and then decodes the stored payload into
 * typed objects. init fills status, code, message, data (kept as raw JSON text) and sysTime, and
 * getObject, getList and getVector later decode that data string. Failures in init are not thrown:
 * they are recorded as local status values, which codeMessage maps to texts. getList also sets
 * last as a side effect. isSuccess looks only at code, never at status.
 */
package com.obdeto.kernel.net;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 服务器返回数据的解析
 */
public class STResponse {
	public static final String RESPONSE_CODE_DSSP_SUCCESS = "ERROR_PUT_SUCCESS";
	public static final int RESPONSE_CODE_SUCCESS = 200;

	/**
	 * Local status values that init writes into status (not code) when the input is null, the
	 * charset is rejected or the JSON cannot be parsed; codeMessage has a text for each.
	 */
	public static final int RESPONSE_CODE_ENCODING_ERROR = 301;
	public static final int RESPONSE_CODE_JSON_ERROR = 407;
	public static final int RESPONSE_CODE_DATA_NULL = 302;
	public static final int RESPONSE_CODE_TOKEN_DISABLE = 401; // token
																// invalidate

	public static final int RESPONSE_CODE_ORDER_FAILED = 34;// 发起卡钻失败

	/** 表示ERROR状态 */
	private int code = -1;
	/**
	 * Taken from the reply's "status" field or from one of the local error values; stays 0 when
	 * neither applies.
	 */
	private int status;
	private String message;
	private String data;
	/**
	 * 0 when the reply carries no sysTime.
	 */
	private long sysTime;
	/**
	 * Set only by getList, from a "last" field inside data; init never touches it.
	 */
	private boolean last;
	private boolean first;

	/**
	 * One static map shared by every response and returned by reference from getCodemessage, so a
	 * change made through it affects all callers.
	 */
	protected static final Map<Integer, String> codeMessage = new HashMap<Integer, String>();
	static {
		codeMessage.put(RESPONSE_CODE_ENCODING_ERROR, "不支持的编码方式");
		codeMessage.put(RESPONSE_CODE_JSON_ERROR, "json 转换异常");
		codeMessage.put(RESPONSE_CODE_DATA_NULL, "返回数据为空");
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return the code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * @return the codeMessages
	 */
	public static Map<Integer, String> getCodemessage() {
		return codeMessage;
	}

	/**
	 * @param code
	 *            the code to set
	 */
	public void setCode(int code) {
		this.code = code;
	}

	public long getSysTime() {
		return sysTime;
	}

	public void setSysTime(long sysTime) {
		this.sysTime = sysTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public boolean isLast() {
		return last;
	}

	public void setLast(boolean last) {
		this.last = last;
	}

	public boolean isFirst() {
		return first;
	}

	public void setFirst(boolean first) {
		this.first = first;
	}

	/**
	 * code starts at -1, so a response whose code was never set reports false.
	 */
	public boolean isSuccess() {
		return getCode() == RESPONSE_CODE_SUCCESS;
	}

	/**
	 * Never returns null; a null input gives a response with status 302 and every other field at
	 * its default.
	 */
	public static STResponse init(String result) {

		STResponse response = new STResponse();

		if (result == null) {
			response.setStatus(RESPONSE_CODE_DATA_NULL);
			return response;
		}
		try {

			JSONObject jsonObject = JSON.parseObject(new String(result
					.getBytes(), "UTF-8"));
			if (jsonObject.containsKey("resultCode")) { // resultCode 是服务器返回的
				response.setCode(jsonObject.getIntValue("code"));
			}
			if (jsonObject.containsKey("status")) { // status是服务器返回的
				response.setStatus(jsonObject.getIntValue("status"));
			}
			if (jsonObject.containsKey("info")) {

			}
			// Stored as a JSON string and decoded only when getObject, getList or getVector is
			// called.
			if (jsonObject.containsKey("data")) {
				response.setData(jsonObject.getString("data"));
			}

			// System.currentTimeMillis() 是读取本机时间 精度不准
			if (jsonObject.containsKey("sysTime")) {
				long time = jsonObject.getLong("sysTime");
				response.setSysTime(time);
			}

			if (jsonObject.containsKey("resultMessage")) {
				response.setMessage(jsonObject.getString("message"));
			}

		} catch (UnsupportedEncodingException e) {
			response.setStatus(RESPONSE_CODE_ENCODING_ERROR);
		} catch (JSONException e) {
			response.setStatus(RESPONSE_CODE_JSON_ERROR);
		}

		return response;
	}

	/**
	 * Returns null for null or "{}" data and also for any parse failure, whose stack trace is only
	 * printed, so a null result does not tell empty data from malformed data.
	 */
	public <T> T getObject(Class<T> clazz) {
		Object t = null;

		if (data == null || ("{}".equals(data))) {
			return null;
		}

		try {
			t = JSON.parseObject(this.data, clazz);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return (T) t;
	}

	/**
	 * Parses the given string itself as JSON, not this response's data.
	 */
	public <T> T getObject(String key, Class<T> clazz) {
		Object t = null;

		if (key == null || ("{}".equals(key))) {
			return null;
		}

		try {
			t = JSON.parseObject(key, clazz);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return (T) t;
	}

	/**
	 * data may be a bare array or an object wrapping it under "content"; e.g.
	 * {"last":true,"content":[{..},{..}]} sets last to true and yields two elements. Returns null
	 * for null or "{}" data or a wrapper without content; parse errors propagate as JSONException.
	 */
	public <T> List<T> getList(Class<T> clazz) throws JSONException {
		List<T> lst = null;

		if (data == null || ("{}".equals(data))) {
			return null;
		}

		String jsonTxt = data;
		if (this.data.startsWith("{")) {
			JSONObject node = JSON.parseObject(data);
			if (node.containsKey("last")) {
				setLast(node.getBoolean("last"));
			}
			if (!node.containsKey("content")) {
				return null;
			}
			jsonTxt = node.getString("content");
		}

		lst = new ArrayList<T>();
		JSONArray array = JSON.parseArray(jsonTxt);
		for (int i = 0; i < array.size(); i++) {
			// Each element is turned back into text and parsed on its own into clazz.
			String n = array.getString(i);
			T a = JSON.parseObject(n, clazz);
			lst.add(a);
		}
		return lst;
	}

	/**
	 * Like getList but the wrapper key is "datas", "{}" is not special-cased (it yields null
	 * because it lacks "datas"), and last is left untouched.
	 */
	public <T> Vector<T> getVector(Class<T> clazz) throws JSONException {
		Vector<T> lst = null;

		if (data == null) {
			return null;
		}

		String jsonTxt = data;
		if (this.data.startsWith("{")) {
			JSONObject node = JSON.parseObject(data);
			if (!node.containsKey("datas")) {
				return null;
			}
			jsonTxt = node.getString("datas");
		}

		lst = new Vector<T>();
		JSONArray array = JSON.parseArray(jsonTxt);
		for (int i = 0; i < array.size(); i++) {
			String n = array.getString(i);
			T a = JSON.parseObject(n, clazz);
			lst.add(a);
		}
		return lst;
	}
}
