/*
 * Static string helpers for blank checks, byte-length counting, query-value extraction, URL
 * decoding, extension handling, MD5 hex digests, full-width to half-width conversion and manual
 * line wrapping for a TextView. stringMD5 builds on byteArrayToHex and removeExtName on isNull,
 * while getResourcesString needs the application instance to exist.
 */
package com.base.util;

import android.graphics.Paint;
import android.widget.TextView;

import com.base.application.BaseApplication;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	private static final String TAG = StringUtil.class.getSimpleName();

	/**
	 * Treats null, "", whitespace-only text and the exact String "null" as blank; the trim check
	 * makes any non-null object be judged by its text.
	 */
	public static boolean isNull(Object str) {
		if (str == null) {
			return true;
		}
		if ("".equals(str)) {
			return true;
		}
		if ("null".equals(str)) {
			return true;
		}
		if ("".equals(str.toString().trim())) {
			return true;
		}
		return false;
	}

	/**
	 * Same as isNull, except the literal text "null" counts as non-empty.
	 */
	public static boolean isEmpty(Object str) {
		if (str == null) {
			return true;
		}
		if ("".equals(str)) {
			return true;
		}
		if ("".equals(str.toString().trim())) {
			return true;
		}
		return false;
	}

	public static String getResourcesString(int stringId) {
		return BaseApplication.getInstance().getString(stringId);
	}

	/**
	 * Counts bytes per UTF-16 unit, e.g. "aé中" gives 1 + 2 + 3 = 6; each half of a surrogate pair
	 * falls in 0x800..0xFFFF, so an emoji counts 6.
	 */
	public static int getUTF8StrLen(String str) {
		int strLen = 0;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c <= 0x7F) {
				strLen++;
			} else if (0x80 <= c && c <= 0x7FF) {
				strLen = strLen + 2;
			} else if (0x800 <= c && c <= 0xFFFF) {
				strLen = strLen + 3;
			}
		}
		return strLen;
	}

	/**
	 * Returns what follows the first match of name up to the next '&', e.g. "?a=1&b=2" with "b="
	 * gives "2"; a match at index 0 or no match yields "".
	 */
	public static String findValue(String source, String name) {
		String value = "";
		int idx = source.indexOf(name);
		if (idx > 0) {
			value = source.substring(idx + name.length(), source.length());
			int idx2 = value.indexOf("&");
			if (idx2 >= 0) {
				value = value.substring(0, idx2);
			}
		}
		return value;
	}

	/**
	 * A malformed % escape is logged and yields "" instead of throwing.
	 */
	public static String URLDecode(String name) {
		String ret = "";
		try {
			ret = URLDecoder.decode(name, "UTF-8");
		} catch (Exception ex) {
			LogUtil.warn(TAG, "URLDecoded error,name: " + name);
			LogUtil.warn(TAG, "URLDecoded error,exception: " + ex.getStackTrace());
		}
		return ret;
	}

	/** 移除扩展名 */
	public static String removeExtName(String name, String ext) {

		// Case-insensitive: ("photo.JPG", "jpg") cuts ext length plus one off the end, giving
		// "photo"; a name without ".JPG" anywhere yields "".
		if (isNull(ext)) {
			return name;
		}

		ext = "." + ext.toUpperCase();
		if (name.toUpperCase().contains(ext)) {
			name = name.substring(0, name.length() - ext.length());
		} else {
			name = "";
		}
		return name;
	}

	/** 抽取扩展名 */
	public static String getExtName(String name) {

		// "a.tar.gz" gives "gz"; a name with no dot, or "file." (split drops the trailing empty
		// piece), comes back unchanged.
		if (isNull(name)) {
			return name;
		}

		String[] arry = name.split("\\.");
		if (arry.length >= 2) {
			name = arry[arry.length - 1];
		}
		return name;
	}

	/**
	 * 利用java源生的MD5算法实现
	 * 
	 * @param input
	 * @return
	 */
	public static String stringMD5(String input) {
		// Returns 32 lowercase hex chars of the default-charset bytes; null only if MD5 is
		// unavailable.
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(input.getBytes());
			return byteArrayToHex(messageDigest.digest()).toLowerCase();
		} catch (NoSuchAlgorithmException e) {
		}
		return null;
	}

	public static String byteArrayToHex(byte[] byteArray) {
		// 首先初始化一个字符数组，用来存放每个16进制字符
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		// new一个字符数组，这个就是用来组成结果字符串的（解释一下：一个byte是八位二进制，也就是2位十六进制字符（2的8次方等于16的2次方））
		char[] resultCharArray = new char[byteArray.length * 2];
		// 遍历字节数组，通过位运算（位运算效率高），转换成字符放到字符数组中去
		int index = 0;
		for (byte b : byteArray) {
			// b is sign-extended to int, so masking is needed: byte 0xAB (-85) >>> 4 leaves
			// 0x...FA, and & 0xf gives 0xA.
			resultCharArray[index++] = hexDigits[b >>> 4 & 0xf];
			resultCharArray[index++] = hexDigits[b & 0xf];
		}
		// 字符数组组合成字符串返回
		return new String(resultCharArray);

	}

	/** 字符串中的全角字符转换成半角字符 */
	public static String ToDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {

			// 12288 is the ideographic space; 65281..65374 are full-width '!'..'~', and
			// subtracting 65248 maps them to ASCII 33..126, e.g. 65281 becomes '!'.
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375) {
				c[i] = (char) (c[i] - 65248);
			}
		}
		return new String(c);
	}

	/** 字符串中的全角符号转成半角符号，并清除『』 */
	public static String stringFilter(String str) {
		str = str.replaceAll("【", "[").replaceAll("】", "]").replaceAll("！", "!").replaceAll("：", ":");

		String regEx = "[『』]"; // 清除掉特殊字符
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("").trim();
	}

	/** 自动换行 */
	public static String autoSplitText(final TextView tv, float maxWidth) {
		// Every source line gets a trailing "\n", and the last one is removed below unless the
		// text ended with one, so empty text returns "".
		final String rawText = tv.getText().toString(); // 原始文本
		final Paint tvPaint = tv.getPaint(); // paint，包含字体等信息

		// 将原始文本按行拆分
		String[] rawTextLines = rawText.replaceAll("\r", "").split("\n");
		StringBuilder sbNewText = new StringBuilder();
		for (String rawTextLine : rawTextLines) {
			if (tvPaint.measureText(rawTextLine) <= maxWidth) {
				// 如果整行宽度在控件可用宽度之内，就不处理了
				sbNewText.append(rawTextLine);
			} else {
				// 如果整行宽度超过控件可用宽度，则按字符测量，在超过可用宽度的前一个字符处手动换行
				float lineWidth = 0;
				for (int cnt = 0; cnt != rawTextLine.length(); ++cnt) {
					char ch = rawTextLine.charAt(cnt);
					float chWidth = tvPaint.measureText(String.valueOf(ch));
					lineWidth += chWidth;
					// A char wider than maxWidth on its own still starts a line, so the loop moves on.
					if (lineWidth <= maxWidth || lineWidth == chWidth) {
						sbNewText.append(ch);
					} else {
						sbNewText.append("\n");
						lineWidth = 0;
						// Stepping back makes the overflowing char be measured again as the first
						// char of the new line.
						--cnt;
					}
				}
			}
			sbNewText.append("\n");
		}

		// 把结尾多余的\n去掉
		if (!rawText.endsWith("\n")) {
			sbNewText.deleteCharAt(sbNewText.length() - 1);
		}

		return sbNewText.toString();

	}
}
