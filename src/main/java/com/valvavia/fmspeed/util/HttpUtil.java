/*
 * Two independent HTTP helpers share this class. One is a singleton OkHttpClient with 5-second
 * timeouts, full body logging and the xDns resolver. The other is a set of static sendGet/sendPost
 * methods built on HttpURLConnection. The map overloads first turn parameters into a key=value&...
 * string with praseMap; request then appends that string to the URL for GET or writes it as the
 * body for POST, and returns the body only for HTTP 200. The two paths share no state, and the
 * OkHttp timeouts differ from the connectTimeout and readTimeout constants that request uses.
 */
package com.valvavia.fmspeed.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpUtil {

    /**
     * HttpGet请求
     */
    private static final String GET = "GET";
    /**
     * HttpPost请求
     */
    private static final String POST = "POST";
    /**
     * URL连接超时时间
     */
    private static final int connectTimeout = 6000;
    /**
     * 接口超时时间
     */
    private static final int readTimeout = 30000;
    /**
     * 默认编码
     */
    public static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Built once in the constructor and returned to every caller of getHttpClient.
     */
    private OkHttpClient mOkHttpClient;

    /**
     * Holder is initialised on the first call to getHttpClient or getInstance, so the client is
     * built then and only once, with JVM class initialisation keeping that thread-safe.
     */
    private static class Holder {
        private static HttpUtil httpUtil = new HttpUtil();
    }

    private HttpUtil() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // BODY level logs headers and full bodies of every request and response made through this
        // client.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .dns(new xDns(5L))
                .build();
    }


    public static OkHttpClient getHttpClient() {
        return Holder.httpUtil.mOkHttpClient;
    }


    public static HttpUtil getInstance() {
        return Holder.httpUtil;
    }

    /**
     * 发送get请求的方法
     *
     * @param url
     * @param params 支持字符串json,xml,其它字符串 默认不为null
     * @return
     */
    public static String sendGet(String url, String params, String charset) {
        return request(url, params, charset, GET);
    }
    /**
     * 发送get请求的方法
     *
     * @param url
     * @param paMap 参数都仅支持字符串类型 默认不为null
     * @return
     */
    public static String sendGet(String url, HashMap<String, String> paMap, String charset) {
        // Delegates with isEncode false, so map values go into the query string without URL
        // encoding.
        return sendGet(url, paMap, charset, false);
    }

    /**
     * 发送get请求的方法
     *
     * @param url
     * @param paMap 参数都仅支持字符串类型 默认不为null
     * @param isEncode 是否编码
     * @return
     */
    public static String sendGet(String url, HashMap<String, String> paMap, String charset, boolean isEncode) {
        // charset serves both for encoding the values here and for the connection streams in
        // request.
        String params = praseMap(paMap, charset, isEncode);
        return sendGet(url, params, charset);
    }

    /**
     * 发送post请求的方法
     *
     * @param url
     * @param params 支持字符串json,xml,其它字符串 默认不为null
     * @return
     */
    public static String sendPost(String url, String params, String charset) {
        return request(url, params, charset, POST);
    }

    /**
     * 发送post请求的方法
     *
     * @param url
     * @param paMap 参数都仅支持字符串类型 默认不为null
     * @return
     */
    public static String sendPost(String url, HashMap<String, String> paMap, String charset) {
        return sendPost(url, paMap, charset, false);
    }

    /**
     * 发送post请求的方法
     *
     * @param url
     * @param paMap 参数都仅支持字符串类型 默认不为null
     * @param isEncode 是否编码
     * @return
     */
    public static String sendPost(String url, HashMap<String, String> paMap, String charset, boolean isEncode) {
        String params = praseMap(paMap, charset, isEncode);
        return sendPost(url, params, charset);
    }

    /**
     * 解析参数
     *
     * @param paMap
     * @param charset 编码
     * @param isEncode 是否编码
     * @return
     */
    public static String praseMap(HashMap<String, String> paMap, String charset, boolean isEncode) {
        // Keys that are null or empty are skipped, and the pair order follows HashMap iteration,
        // so it is not fixed; for example {a=" 1 ", b="x y"} with isEncode true gives a=1 and
        // b=x+y joined by &. A null value makes trim throw, and the catch keeps only the pairs
        // appended so far.
        StringBuffer bs = new StringBuffer();
        if (paMap != null && !paMap.isEmpty()) {
            try {
                boolean isFirst = true;
                for (String key : paMap.keySet()) {
                    if (key != null && !"".equals(key)) {
                        String val = paMap.get(key).trim();
                        if (!isFirst) {
                            bs.append("&");
                        }
                        if (isEncode) {
                            val = URLEncoder.encode(val, charset);
                        }
                        bs.append(key).append("=").append(val);
                        isFirst = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A null or empty map yields an empty string, which request treats as having no
        // parameters.
        return bs.toString().trim();
    }

    /**
     * HttpURLConnection请求
     *
     * @param methon 请求方式
     * @param params 请求参数 默认不为null
     * @param charset 请求编码
     * @return
     */
    private static String request(String url, String params, String charset, String methon) {
        StringBuffer sb = new StringBuffer();
        HttpURLConnection conn = null;
        OutputStreamWriter outputStreamWriter = null;
        BufferedWriter writer = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        try {
            if (GET.equals(methon) && params != null && !"".equals(params)) {
                url += "?" + params;
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(methon);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            if (POST.equals(methon)) {
                // Output is enabled only for POST, because getOutputStream needs it and GET sends
                // no body.
                conn.setDoOutput(true);
            }
            conn.setDoInput(true);
            conn.connect();
            if (POST.equals(methon) && params != null && !"".equals(params)) {
                outputStreamWriter = new OutputStreamWriter(conn.getOutputStream(), charset);
                writer = new BufferedWriter(outputStreamWriter);
                writer.write(params);
                writer.flush();
            }
            // A non-200 status leaves sb empty, so the caller gets an empty string; after an
            // exception the caller gets whatever had been read before it.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                isr = new InputStreamReader(conn.getInputStream(), charset);
                reader = new BufferedReader(isr);
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line gets the platform separator, and the final trim removes the
                    // trailing one.
                    sb.append(line).append(System.getProperty("line.separator"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }  finally {
            // Each resource is closed in its own try so that a failure closing one does not skip
            // the rest.
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e2) {
                }
            }
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (Exception e2) {
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e2) {
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (Exception e2) {
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e2) {
                }
            }
        }
        // Every response body, including an empty one, is logged at error level before being
        // returned.
        Log.e("sb:", sb.toString().trim());
        return sb.toString().trim();
    }
}
