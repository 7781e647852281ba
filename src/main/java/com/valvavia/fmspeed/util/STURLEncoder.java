/*
 * encode is URLEncoder.encode with UTF-8, so spaces become + and non-ASCII chars become
 * percent-encoded UTF-8 bytes.
 */
package com.valvavia.fmspeed.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 按 UTF-8 对请求参数做 URL 编码
 */
public class STURLEncoder {

    public static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
