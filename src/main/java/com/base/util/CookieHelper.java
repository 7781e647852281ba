/*
 * Wraps a single private SharedPreferences file for reading and writing booleans, ints, longs and
 * strings, plus numbers stored as strings. Every putter writes through one shared Editor and
 * commits synchronously before returning. Readers swallow exceptions, such as a key holding a
 * different type, and fall back to a default: the given value for booleans, -1 for int and long,
 * and an empty string for the string-encoded numbers.
 */
package com.base.util;

import android.content.Context;
import android.content.SharedPreferences;

public class CookieHelper {

	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	public static final String VALVAVIA_COOKIE = "valvavia_cookie";

	public CookieHelper(Context context) {
		sp = context.getSharedPreferences(VALVAVIA_COOKIE, Context.MODE_PRIVATE);
		// One editor is created and reused by every putter; each commit writes only the changes
		// staged since the previous one.
		editor = sp.edit();
	}
	
	/**
	 * @description 获取一个boolean值的cookie
	 */
	public boolean getBooleanExtra(String key, boolean defVale) {
		boolean re = defVale;
		try {
			re = sp.getBoolean(key, defVale);
		} catch (Exception e) {
		}
		return re;
	}

	/**
	 * @description 获取一个double值的字符串cookie
	 */
	public String getDoubleExtraByString(String key) {
		String re = "";
		// Only string entries are read here; a missing key or text that does not parse as a double
		// returns "".
		String value = sp.getString(key, null);
		if (value != null) {
			try {
				double dShare = Double.parseDouble(value);
				re = NumberPlan.formatLeast0Round(dShare);
			} catch (Exception e) {
			}
		}

		return re;
	}

	/**
	 * @description 获取一个int值的cookie
	 */
	public int getIntExtra(String key) {
		// -1 both marks a missing key and is a storable value, so callers cannot tell the two
		// apart.
		int re = -1;
		try {
			re = sp.getInt(key, -1);
		} catch (Exception e) {
		}
		return re;
	}

	/**
	 * @description 获取一个int值的字符串cookie
	 */
	public String getIntExtraByString(String key) {
		String re = "";
		String value = sp.getString(key, null);
		if (value != null) {
			try {
				int dShare = Integer.parseInt(value);
				// Parsing and re-printing normalises the text, e.g. "007" becomes "7"; non-integer
				// text gives "".
				re = dShare + "";
			} catch (Exception e) {
			}
		}

		return re;
	}

	/**
	 * @description 获取一个基本值的字符串cookie
	 */
	public String getStringExtra(String key) {
		// Returns null when the key is absent, unlike the string-number readers, which return "".
		String re = sp.getString(key, null);
		return re;
	}

	/**
	 * @description 存储一个double值的字符串cookie
	 */
	public void putDoubleExtra(String key, double value) {
		// Stored as text via string concatenation, e.g. 2.5 becomes "2.5", so it is read back with
		// getDoubleExtraByString and not with a numeric getter.
		editor.putString(key, value + "");
		editor.commit();
	}

	/**
	 * @description 存储一个boolean值
	 */
	public void putExtra(String key, boolean value) {
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * @description 存储一个int值
	 */
	public void putExtra(String key, int value) {
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * @description 存储一个基本值
	 */
	public void putExtra(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * @description 存储一个int值字符串
	 */
	public void putIntExtra(String key, int value) {
		editor.putString(key, value + "");
		editor.commit();
	}

	/**
	 * @description 移除一个键
	 */
	public void removeKey(String key) {
		editor.remove(key);
		editor.commit();
	}

	/**
	 * 获得long类型参数
	 */
	public long getLongExtra(String key) {
		long re = -1;
		try {
			re = sp.getLong(key, -1);
		} catch (Exception e) {
		}
		return re;
	}

	/**
	 * 设置long类型的参数
	 */
	public void putLongExtra(String key, long value) {
		editor.putLong(key, value);
		editor.commit();
	}
}
