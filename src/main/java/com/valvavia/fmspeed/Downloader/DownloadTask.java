/*
 * A Runnable that downloads one TaskInfo's URL into its local file, resuming from lCurrentSize
 * with an HTTP Range request. Each attempt first issues a GET only to read Content-Length, then
 * checks for completion and free space. It then streams the body into a RandomAccessFile,
 * reporting start, progress about once a second, pause, completion or failure through the
 * DownloadCallback. A failed attempt is retried after a three-second wait, up to three consecutive
 * failures. Stop posts a message to a Handler, which sets a volatile flag that the copy loop
 * checks after each read.
 */
package com.valvavia.fmspeed.Downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.valvavia.fmspeed.Manager.HostVerifyManager;
import com.valvavia.fmspeed.util.AsyncLogger;

import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class DownloadTask implements Runnable {
    /**
     * Read by the pool thread after every buffer read and written on the Handler's thread, so it
     * must stay volatile.
     */
    public volatile boolean bStop = false;
    private TaskInfo taskInfo;
    private DownloadCallback callBack;
    private Context context;
    /**
     * Uses Handler's no-argument constructor, so it binds to the Looper of the thread that
     * constructs the task. That thread needs a Looper that processes messages for Stop to work.
     */
    private MsgHandler msgHandler = new MsgHandler(this);

    public DownloadTask(Context context, TaskInfo info, DownloadCallback callBack) {
        // Publishes this task on the record so DownloadManager.StopDownload can reach it. Starting
        // again replaces it with a new task whose flag is clear.
        info.task = this;
        this.context = context;
        this.taskInfo = info;
        this.callBack = callBack;
        //每次初始化时，更新下载Host
        HostVerifyManager.updateDownloadHost(info.sURL);
    }

    /**
     * 使用系统默认的证书校验
     */
    public static void trustAllHosts() {

        // Install an SSL socket factory backed by the platform's default trust managers

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the platform defaults. The
            // resulting factory becomes the default for every later HttpsURLConnection in the
            // process.
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection
                    .setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void run() {
        RandomAccessFile localFile = null;
        InputStream in = null;
        HttpURLConnection conn = null;
        // Counts consecutive failed attempts; any successful read resets it.
        int retry_count = 0;
        while (true) {
            Exception err;
            try {
                // Handles left from a failed attempt are closed before reconnecting.
                if (localFile != null) {
                    localFile.close();
                }
                if (in != null) {
                    in.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }

                {
                    // This first request only reads the size. Its body is never read, and the
                    // connection is dropped afterwards.
                    URL url = new URL(taskInfo.sURL);
                    HttpURLConnection c;
                    if (url.getProtocol().toUpperCase().equals("HTTPS")) {
                        HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                        https.setHostnameVerifier(HostVerifyManager.DOWNLOAD_HOST_VERIFY);
                        c = https;
                    } else {
                        c = (HttpURLConnection) url.openConnection();
                    }
                    c.addRequestProperty("User-Agent", "UUBooster/311/4.4.5.1029");
                    c.setRequestMethod("GET");
                    c.connect();
                    String tmp = c.getHeaderField("content-length");
                    long len = 0;
                    try {
                        // A missing header gives null, and parseLong throws NumberFormatException.
                        // That case, like a nonpositive length, ends the task with onFailure and
                        // no retry, because break leaves the outer loop.
                        len = Long.parseLong(tmp);
                    } catch (NumberFormatException err_c) {
                        c.disconnect();
                        if (callBack != null) {
                            taskInfo.nState = TaskInfo.STATE.ERROR;
                            taskInfo.sReason = "无法获取文件大小";
                            callBack.onFailure(taskInfo, taskInfo.sReason);
                        }
                        break;
                    }
                    c.disconnect();

                    if (len <= 0) {
                        if (callBack != null) {
                            taskInfo.nState = TaskInfo.STATE.ERROR;
                            taskInfo.sReason = "无法获取文件大小";
                            callBack.onFailure(taskInfo, taskInfo.sReason);
                        }
                        break;
                    }
                    // The total is refreshed from the server on every attempt.
                    taskInfo.lTotalSize = len;
                }
                // The file may already be fully downloaded, for example resumed at 5,000,000 of
                // 5,000,000 bytes. Completion is then reported without opening the file.
                if (taskInfo.lTotalSize == taskInfo.lCurrentSize) {
                    taskInfo.nState = TaskInfo.STATE.COMPLETE;
                    if (callBack != null) {
                        callBack.onComplete(taskInfo);
                    }
                    break;
                }
                {
                    File file = new File(DownloadManager.GetStoragePath(""));
                    long unusedSize = file.getFreeSpace();
                    // Requires the remaining bytes plus 2000 to be free: a total of 9,000,000 with
                    // 4,000,000 done requires 5,002,000 bytes. getFreeSpace returns 0 when the
                    // path names no partition, and zero skips the check.
                    if (unusedSize != 0 && unusedSize < taskInfo.lTotalSize - taskInfo.lCurrentSize + 2000)//预留2000大小的剩余空间
                    {
                        taskInfo.nState = TaskInfo.STATE.ERROR;
                        taskInfo.sReason = "磁盘空间不足";
                        AsyncLogger.I("磁盘空间不足");
                        if (callBack != null) {
                            callBack.onFailure(taskInfo, taskInfo.sReason);
                        }
                        break;
                    }
                }
                {
                    File localFileHandler = new File(taskInfo.sPath);
                    // Mode "rwd" writes every content update synchronously to storage. Opening
                    // does not truncate the file, so bytes before the offset are kept.
                    localFile = new RandomAccessFile(localFileHandler, "rwd");
                }
                HttpURLConnection uConn;
                {
                    URL url = new URL(taskInfo.sURL);
                    if (url.getProtocol().toUpperCase().equals("HTTPS")) {
                        HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                        https.setHostnameVerifier(HostVerifyManager.DOWNLOAD_HOST_VERIFY);
                        uConn = https;
                    } else {
                        uConn = (HttpURLConnection) url.openConnection();
                    }
                }
                conn = uConn;
                conn.addRequestProperty("User-Agent", "UUBooster/311/4.4.5.1029");
                conn.setConnectTimeout(10000);
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setReadTimeout(10000);
                // Requests bytes from the current offset to the end, for example "bytes=4000000-".
                // A 206 reply continues writing there.
                conn.setRequestProperty("Range", "bytes=" + taskInfo.lCurrentSize + "-");
                conn.connect();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)//服务器忽略Range 从头写入整个文件
                {
                    taskInfo.lCurrentSize = 0;
                }
                in = conn.getInputStream();
                byte[] buf = new byte[8192];
                int temp = 0;
                // The seek happens after the response check, so a 200 reply rewrites the file from
                // position 0.
                localFile.seek(taskInfo.lCurrentSize);
                // Progress is reported once at least 1000 ms of uptime have passed since the last
                // report, so roughly once a second however many buffers arrive.
                long new_time = SystemClock.uptimeMillis();
                taskInfo.nState = TaskInfo.STATE.DOWNLOADING;
                if (callBack != null) {
                    callBack.onStart(taskInfo);
                }
                while ((temp = in.read(buf)) != -1) {
                    if (bStop)//暂停
                    {
                        // A pause closes everything and returns instead of breaking, so it skips
                        // the completion check. lCurrentSize keeps the bytes written so far for
                        // the next resume.
                        taskInfo.nState = TaskInfo.STATE.PAUSE;
                        conn.disconnect();
                        localFile.close();
                        in.close();
                        if (callBack != null) {
                            callBack.onPause(taskInfo);
                        }
                        return;
                    }
                    localFile.write(buf, 0, temp);
                    taskInfo.lCurrentSize += temp;
                    long time = SystemClock.uptimeMillis();
                    if (time - new_time >= 1000) {
                        new_time = time;
                        if (callBack != null) {
                            callBack.onProgress(taskInfo);
                        }
                    }
                    // Any data received shows the connection works again, so the failure count
                    // restarts.
                    if (retry_count > 0) {
                        retry_count = 0;
                    }
                }
                if (taskInfo.lCurrentSize < taskInfo.lTotalSize)//连接提前断开 重试续传
                {
                    // The exception goes to the retry path below, which reconnects and resumes
                    // from the new lCurrentSize.
                    throw new EOFException("下载不完整");
                }

                // Clamps the offset to the total in case the server sent more bytes than
                // Content-Length.
                taskInfo.lCurrentSize = taskInfo.lTotalSize;
                taskInfo.nState = TaskInfo.STATE.COMPLETE;
                if (callBack != null) {
                    callBack.onComplete(taskInfo);
                }
                localFile.close();
                in.close();
                conn.disconnect();
                break;
            } catch (Exception e) {
                err = e;
            }
            // Gives up on the third consecutive failure: attempts fail with retry_count at 0, 1,
            // then 2, and each of the first two is followed by a 3-second sleep. The callback
            // receives the exception text, while sReason gets a fixed text.
            if (retry_count > 1) {
                try {
                    if (localFile != null) {
                        localFile.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception err_c) {
                    err_c.printStackTrace();
                }
                if (conn != null) {
                    conn.disconnect();
                }
                taskInfo.nState = TaskInfo.STATE.ERROR;
                taskInfo.sReason = "资源请求失败";
                if (callBack != null) {
                    callBack.onFailure(taskInfo, err.toString());
                }
                break;
            }
            try {
                // Waits before retrying; an interrupt only cuts the wait short.
                Thread.sleep(3000);
            } catch (InterruptedException err_s) {
                err_s.printStackTrace();
            }
            ++retry_count;
            AsyncLogger.I("重试 " + err.toString());
        }
    }

    /**
     * Only posts a message. The flag is set when the Handler processes it, and the pool thread
     * notices at its next read and reports onPause.
     */
    public void Stop() {
        Message msg = Message.obtain();
        msg.what = 1;
        msgHandler.sendMessage(msg);
    }

    /**
     * A static nested class that holds its task explicitly; message code 1 is the only signal it
     * acts on.
     */
    public static class MsgHandler extends Handler {
        DownloadTask task = null;

        public MsgHandler(DownloadTask task) {
            this.task = task;
        }

        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                task.bStop = true;
            }

        }
    };

}
