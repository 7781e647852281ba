/*
 * Each Logging call writes the line to logcat and puts a timestamped copy into one bounded static
 * queue. A single daemon thread, started by the first Init, takes lines from that queue and
 * appends them to the file Init chose. Lines logged before Init wait in the queue until the writer
 * starts. The writer drains everything that has queued through one open of the file, and rolls the
 * file over to a .bak copy once it passes the size cap.
 */
package com.valvavia.fmspeed.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 异步文件日志：调用方只把带时间戳的一行放进队列，后台线程写入 files/log/<name>.log。
 * Init 之前记下的行也留在队列里，Init 之后一并写出；队列满时丢弃新行，不阻塞调用方。
 */
public class AsyncLogger {
    private static final String TAG = "AsyncLogger";
    // 单个日志文件上限，超过后改名为 .bak 再重新开始
    private static final long MAX_FILE_SIZE = 2 * 1024 * 1024;
    private static final LinkedBlockingQueue<String> mQueue = new LinkedBlockingQueue<>(2000);
    private static File mLogFile = null;
    private static Thread mWriteThread = null;

    public static synchronized void Init(Context context, String name) {
        // A second Init returns here even with another name, so the first file name stays for the
        // whole process.
        if (mWriteThread != null) {
            return;
        }
        File dir = new File(context.getFilesDir(), "log");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        mLogFile = new File(dir, name + ".log");
        mWriteThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeLoop();
            }
        }, "AsyncLogger");
        mWriteThread.setDaemon(true);
        mWriteThread.start();
    }

    public static void Logging(String tag, String msg) {
        Log.i(tag, msg == null ? "null" : msg);
        // A new SimpleDateFormat is made on every call because that class isn't thread-safe, and
        // Logging runs on any thread.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        mQueue.offer(time + " [" + tag + "] " + msg);
    }

    public static void I(String msg) {
        Logging(TAG, msg);
    }

    private static void writeLoop() {
        while (true) {
            try {
                String line = mQueue.take();
                // The size is checked only once per batch, so a file can pass 2 MB by one batch
                // before it is rolled over. The rename replaces the previous .bak, so at most two
                // files remain.
                if (mLogFile.length() > MAX_FILE_SIZE) {
                    File bak = new File(mLogFile.getPath() + ".bak");
                    bak.delete();
                    mLogFile.renameTo(bak);
                }
                // The file is opened in append mode for each batch and closed in finally, so it is
                // never held open while the queue is empty.
                FileWriter writer = new FileWriter(mLogFile, true);
                try {
                    writer.write(line);
                    writer.write("\n");
                    // 把队列里已有的行一次写完再关闭文件
                    String next;
                    while ((next = mQueue.poll()) != null) {
                        writer.write(next);
                        writer.write("\n");
                    }
                } finally {
                    writer.close();
                }
            } catch (InterruptedException e) {
                // An interrupt ends the writer thread. An IOException loses the lines of that
                // batch not yet written, and the loop goes back to waiting.
                return;
            } catch (IOException e) {
                Log.e(TAG, "write log failed:" + e.getMessage());
            }
        }
    }
}
