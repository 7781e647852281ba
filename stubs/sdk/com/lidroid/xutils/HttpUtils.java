// Stand-in for xUtils 2's HTTP client (com.lidroid.xutils.HttpUtils): only the file download the
// update module makes, handed on to okhttp. It runs on a background thread and calls back on the
// main thread, with progress; autoResume continues an existing file with a Range request.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    /**
     * Fixed at 200 ms; xUtils 2 takes the interval from the callback's rate, 1000 ms by default.
     */
    private static final long PROGRESS_INTERVAL_MS = 200;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public HttpUtils() {
        executor.allowCoreThreadTimeOut(true);
    }

    public HttpUtils configRequestThreadPoolSize(int size) {
        if (size > 0) {
            executor.setMaximumPoolSize(Math.max(size, executor.getCorePoolSize()));
            executor.setCorePoolSize(size);
            executor.setMaximumPoolSize(size);
        }
        return this;
    }

    /**
     * Downloads url into target. With autoResume an existing target is continued from its length;
     * autoRename is not supported (the file keeps the target name).
     */
    public void download(final String url, final String target, final boolean autoResume, boolean autoRename,
                         final RequestCallBack<File> callBack) {
        // Nothing is returned, so a download cannot be cancelled; xUtils 2 returns an HttpHandler
        // whose cancel() stops it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onStart();
                    }
                });
                try {
                    final File file = fetch(url, new File(target), autoResume, callBack);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(new ResponseInfo<File>(file));
                        }
                    });
                } catch (Exception e) {
                    final HttpException error = e instanceof HttpException ? (HttpException) e : new HttpException(e);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(error, error.getMessage());
                        }
                    });
                }
            }
        });
    }

    private File fetch(String url, File file, boolean autoResume, RequestCallBack<File> callBack) throws IOException, HttpException {
        long have = autoResume && file.isFile() ? file.length() : 0;
        Request.Builder request = new Request.Builder().url(url);
        if (have > 0) {
            request.header("Range", "bytes=" + have + "-");
        }
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            if (response.code() == 416 && have > 0) {
                // The file already holds everything the server has.
                return file;
            }
            if (!response.isSuccessful()) {
                throw new HttpException(response.code(), response.message());
            }
            boolean append = have > 0 && response.code() == 206;
            long current = append ? have : 0;
            ResponseBody body = response.body();
            long length = body.contentLength();
            long total = length < 0 ? -1 : current + length;
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[8192];
                long lastReport = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    current += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        loading(callBack, total, current);
                    }
                }
            }
            loading(callBack, total, current);
            return file;
        }
    }

    private void loading(final RequestCallBack<File> callBack, final long total, final long current) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onLoading(total, current, false);
            }
        });
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }
}
