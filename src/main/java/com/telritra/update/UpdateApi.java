/*
 * Drives a self-update in three steps. startCheckUpdate compares a server-supplied UpdateBean with
 * the running version, reports the result through UpdateCallback and keeps the bean's URL.
 * startDownload then fetches that URL after a one-second delay: a worker thread checks the content
 * type and free space, and a download writes to a temp file that is copied to the final path, with
 * results sent to DownloadCallback. The download state is saved via CookieHelper under
 * "download_state", so isDownloadDone still works after a restart. installApk copies the package
 * into an install directory and opens the system installer. setApp must be called first, because
 * every step reads appContext.
 */
package com.telritra.update;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.base.util.CookieHelper;
import com.base.util.LogUtil;
import com.base.util.ToastUtil;
import com.base.util.VersionUtil;
import com.telritra.update.entity.UpdateBean;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateApi {
    final String TAG = "UpdateApi";
    /**
     * Set only through setApp; initApp, handleHtml and the permission helpers return early while
     * it is null.
     */
    private Context appContext;

    /**
     * Application type from VersionUtil.getAppType(), refreshed by initApp; it selects which
     * download paths VersionUtil returns, so it must be set before any path lookup.
     */
    private int mApp;

    private UpdateCallback mUpdateCallback;
    private DownloadCallback mDownloadCallback;

    /**
     * Taken from the last UpdateBean that got past the equal-version check; while it is empty the
     * delayed startDownload task does nothing.
     */
    private String mDownloadUrl = "";

    /**
     * Values saved under "download_state": AIDL on failure, ING on every progress tick, DONE on
     * success.
     */
    public static final int DOWNLOAD_STATE_AIDL = 0;
    public static final int DOWNLOAD_STATE_ING = 1;
    public static final int DOWNLOAD_STATE_DONE = 2;
    /**
     * Only mirrors the last state written; isDownloadDone reads the saved value instead.
     */
    private int mDownloadState;

    /**
     * Created on the thread that first calls getInstance, which must have a Looper; it delays
     * startDownload, and progress or success cancels that pending run.
     */
    private Handler handler = new Handler();

    /**
     * Must be called before any other method; an Application context outlives activities, which is
     * why every startActivity here adds FLAG_ACTIVITY_NEW_TASK.
     */
    public void setApp(Application appContext) {
        this.appContext = appContext;
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and class initialization
     * makes that thread-safe.
     */
    private static class SingletonHolder {
        static final UpdateApi INSTANCE = new UpdateApi();
    }

    public static UpdateApi getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private UpdateApi() {
    }

    /**
     * Reports at most one outcome per call. Equal version names (case ignored) give onNoUpdate and
     * delete every stored package. Otherwise a finished download older than the server version is
     * deleted and the URL is stored. Then force_update > 0 gives onForceUpdate, or else
     * onNewVersion fires when VersionUtil.compareVersion(server, current) is true.
     */
    public void startCheckUpdate(final UpdateCallback listener, UpdateBean body) {
        initApp();

        // Returns before the listener is stored, so a null body leaves the previous
        // mUpdateCallback in place.
        if (body == null) {
            return;
        }

        mUpdateCallback = listener;

        /**
         * 如果版本相同
         */
        if (body.getVersion_name().equalsIgnoreCase(VersionUtil.getVersionName())) {
            if (mUpdateCallback != null) {
                mUpdateCallback.onNoUpdate();
            }
            // The running app already matches, so any downloaded or copied package is stale.
            deleteApk();
            return;
        }/**
         * 如果已经下载了并且路径映射未删除，则查看下载文件什么版本，
         * 如果低于所需更新版本，则删除旧的apk；
         * 如果等于或高于，则不删除旧的apk
         */
        else if (isDownloadDone()) {
            // Utils.compareVersion gives false only when the stored package is lower. Example:
            // stored "1.2.0" against server "1.3.0" gives false and deletes it, while stored
            // "1.3.0" is kept. An unreadable file reads as "0.0.0" and is deleted.
            if (!Utils.compareVersion(Utils.getPackageVersion(appContext, VersionUtil.getDownloadRealFile(appContext, mApp)), body.getVersion_name())) {
                deleteApk();
            }
        }

        // Stored even when no callback fires below, such as when the server version is not newer.
        mDownloadUrl = body.getUrl();
        if (body.getForce_update() > 0) {
            if (mUpdateCallback != null) {
                mUpdateCallback.onForceUpdate();
            }
        } else {
            if (VersionUtil.compareVersion(body.getVersion_name(), VersionUtil.getVersionName())) {
                if (mUpdateCallback != null) {
                    mUpdateCallback.onNewVersion();
                }
            }
        }
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    /**
     * The download begins one second later on the Handler; each call schedules another run and
     * replaces the listener.
     */
    public void startDownload(DownloadCallback listener) {
        initApp();
        mDownloadCallback = listener;
        download();
    }

    /**
     * Copies the file from BhuUpdateTool.getApk into the install path and starts the system
     * installer. Returns true only once that activity starts. Returns false after opening the
     * permission settings on Android 8+, or on any exception, which is logged and shown as a
     * toast.
     */
    public boolean installApk() throws Exception {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            String dir = VersionUtil.getInstallFileDir(appContext);
            File parent = new File(dir);
            // copyPartFile refuses a destination whose parent directory is missing, so it is
            // created here first.
            if (!parent.exists()) {
                parent.mkdirs();
            }
            String tmpApk = VersionUtil.getInstallFileFullPath(appContext);

            LogUtil.trace(TAG, "<func: installApk> start install.  tmpApk : " + tmpApk);
            Utils.copyFile(BhuUpdateTool.getApk(appContext), tmpApk);
            // Count trace: the first copy happens before the loop, then re-copies run at counts 1,
            // 2 and 3, and the loop breaks at 4. That is four copies at most, and installation
            // continues after the loop ends.
            int copyCount = 1;
            while (!Utils.isValidPackage(appContext, tmpApk)) {
                if (copyCount > 3) {
                    LogUtil.trace(TAG, "<func: installApk> copyFile failed. copyCount : " + copyCount);
                    break;
                }
                Utils.copyFile(BhuUpdateTool.getApk(appContext), tmpApk);
                copyCount++;
            }

            LogUtil.trace(TAG, "<func: installApk> startActivity to install.");
            intent.setAction(Intent.ACTION_VIEW);
            //设备为android 8及以上
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isHasInstallPermissionWithO()) {
                startInstallPermissionSettingActivity();
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LogUtil.trace(TAG, "<func: installApk> Build.VERSION.SDK_INT >= 24");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri contentUri = FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".fileprovider", new File(tmpApk));
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(new File(tmpApk)), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            appContext.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error(TAG, "<func: installApk> exception : " + e.getMessage());
            ToastUtil.makeText(appContext, "安装失败！", Toast.LENGTH_SHORT);
        }
        return false;
    }

    /**
     * Needs both the saved state DONE and the final file on disk; deleting the file outside this
     * class makes it false even though the state still says DONE.
     */
    public boolean isDownloadDone() {
        initApp();
        String realFile = VersionUtil.getDownloadRealFile(appContext, mApp);
        boolean ret = (getDownloadState() == DOWNLOAD_STATE_DONE
                && Utils.isFileExist(realFile));
        LogUtil.trace(TAG, "<func: isDownloadDone>  path : " + realFile + "  ret : " + ret);
        return ret;
    }

    public String getApk() {
        return VersionUtil.getDownloadRealFile(appContext, mApp);
    }

    /**
     * Removes the final download, the partial temp file and the install copy; missing files are
     * skipped. The saved state is left as it was, so isDownloadDone relies on its file check.
     */
    public void deleteApk() {
        initApp();
        Utils.deleteFile(VersionUtil.getDownloadRealFile(appContext, mApp));
        Utils.deleteFile(VersionUtil.getDownloadTmpFile(appContext, mApp));
        Utils.deleteFile(VersionUtil.getInstallFileFullPath(appContext));
    }


    /**
     * Without a context mApp keeps its previous value, 0 at first.
     */
    private void initApp() {
        if (appContext == null) {
            return;
        }
        mApp = VersionUtil.getAppType();
    }

    private void download() {
        handler.postDelayed(startDownload, 1000);
    }

    private void download(String id, String localPath) {
        // Spaces are removed from the URL before it is opened.
        final String remoteUrl = id.replace(" ", "");
        // Opening a connection is not allowed on Android's main thread, so the probe runs on a new
        // thread; onFailed and onSpaceNotEnough can fire from there.
        new Thread() {
            public void run() {
                getContentType(remoteUrl, localPath);
            }
        }.start();
    }

    /**
     * Reads the content type and length, then reports onFailed when no type came back. It reports
     * onSpaceNotEnough when free external space is below the length, and otherwise hands off to
     * handleDownload. Example: length 50,000,000 with 40,000,000 bytes free gives
     * onSpaceNotEnough. An unknown length is -1, which never fails the space check.
     */
    private void getContentType(String id, String localPath) {
        try {
            LogUtil.trace(TAG, "<func : getContentType> start get contentType.");
            LogUtil.trace(TAG, "<func : getContentType> down url:" + id);
            URL url = new URL(id);
            HttpURLConnection uc = (HttpURLConnection) url.openConnection();
            String contentType = uc.getContentType();
            long contentLen = uc.getContentLength();
            uc.disconnect();
            if (contentType == null || id == null) {
                // getContentType gives null when the connection fails.
                if (mDownloadCallback != null) {
                    mDownloadCallback.onFailed();
                }
                return;
            }
            LogUtil.trace(TAG, "<func : getContentType> end get contentType : " + contentType);

            long availableSize = Utils.getAvailableExternalMemorySize(appContext);
            if (availableSize < contentLen) {
                LogUtil.trace(TAG, "<func : getContentType> end, contentLen:"
                        + contentLen + " SpaceNotEnough()");

                if (mDownloadCallback != null) {
                    mDownloadCallback.onSpaceNotEnough();
                }
                return;
            }

            handleDownload(id, localPath);
        } catch (Exception e) {
            e.printStackTrace();
            if (mDownloadCallback != null) {
                mDownloadCallback.onFailed();
            }
        }
    }

    private void handleHtml(String id) {
        if (appContext == null) {
            return;
        }
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(id));
        // appContext is not an activity, so starting a viewer needs a new task.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(it);
    }

    /**
     * Downloads with autoResume true, so a partial temp file is continued, and autoRename false,
     * so localUrl is kept as the target name.
     */
    private void handleDownload(final String remoteUrl, final String localUrl) {
        HttpUtils http = new HttpUtils();
        http.configRequestThreadPoolSize(5);

        LogUtil.trace(TAG, "handleDownload: path:" + localUrl);
        http.download(remoteUrl, localUrl, true, false, new RequestCallBack<File>() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);
                LogUtil.trace(TAG, "downloading total: " + total + " current: " + current);

                // Any pending delayed start is cancelled so that a second scheduled request does
                // not begin while this one is running.
                handler.removeCallbacks(startDownload);
                mDownloadState = DOWNLOAD_STATE_ING;
                // Saved on every tick, so if the process is killed mid-download the state stays
                // ING and isDownloadDone returns false.
                saveDownloadState(mDownloadState);
                if (mDownloadCallback != null) {
                    mDownloadCallback.onProcessUpdate(current, total);
                }
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                handler.removeCallbacks(startDownload);
                LogUtil.trace(TAG, "download success, path: " + responseInfo.result.getPath());

                // DONE is saved before the copy to the final path; if the copy fails, onFailure
                // overwrites it with AIDL.
                mDownloadState = DOWNLOAD_STATE_DONE;
                saveDownloadState(mDownloadState);

                // renameFile copies rather than moves, so the temp file stays until deleteApk.
                if (!renameFile(responseInfo.result.getPath())) {
                    onFailure(new HttpException(0, "copy failed"), "copy failed");
                    return;
                }
                if (mDownloadCallback != null) {
                    String mNewPkg = VersionUtil.getDownloadRealFile(appContext, mApp);
                    mDownloadCallback.onSuccess(mNewPkg);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                error.printStackTrace();
                LogUtil.error(TAG, "download failure. errorcode : " + error.getExceptionCode());
                LogUtil.error(TAG, "download failure. error : " + error.getMessage() + "  msg : " + msg);

                mDownloadState = DOWNLOAD_STATE_AIDL;
                saveDownloadState(mDownloadState);

                if (mDownloadCallback != null) {
                    mDownloadCallback.onFailed();
                }
            }
        });
    }

    /**
     * A new CookieHelper is made on each call; the "download_state" key must match the one
     * getDownloadState reads.
     */
    private void saveDownloadState(int state) {
        CookieHelper mExtraHelper = new CookieHelper(appContext);
        mExtraHelper.putExtra("download_state", state);
    }

    private int getDownloadState() {
        CookieHelper mExtraHelper = new CookieHelper(appContext);
        int state = mExtraHelper.getIntExtra("download_state");
        return state;
    }

    private boolean renameFile(String path) {
        return Utils.copyFile(path, VersionUtil.getDownloadRealFile(appContext, mApp));
    }

    /**
     * Reads mDownloadUrl when it runs, so the URL from the latest startCheckUpdate is used.
     */
    private Runnable startDownload = new Runnable() {
        @Override
        public void run() {
            if (!TextUtils.isEmpty(mDownloadUrl)) {
                download(mDownloadUrl, VersionUtil.getDownloadTmpFile(appContext, mApp));
            }
        }
    };


    // 检测安装包权限
    private boolean isHasInstallPermissionWithO() {
        // canRequestPackageInstalls exists only from API 26, which installApk checks before
        // calling this.
        if (appContext == null)
            return false;
        return appContext.getPackageManager().canRequestPackageInstalls();
    }


    // 去开启安装应用权限设置
    private void startInstallPermissionSettingActivity() {
        if (appContext == null)
            return;
        //注意这个是8.0新API
        Intent intent = new Intent();
        // The package: Uri opens the settings screen on this app's own entry.
        intent.setData(Uri.parse("package:" + appContext.getPackageName()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        } else {
            // Below API 26 the general security settings page is opened instead.
            intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
        Toast.makeText(appContext, "请打开未知应用安装权限", Toast.LENGTH_SHORT).show();
    }
}
