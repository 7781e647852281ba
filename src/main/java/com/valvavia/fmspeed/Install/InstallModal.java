/*
 * Validates a downloaded game file and installs or unpacks it on a background thread, reporting
 * outcomes as InstallResult events. installApk checks the path, free space and InstallData state,
 * marks the id INSTALLING and queues an IApkInstaller. That runner hands a .apk to the system
 * installer through a FileProvider URI and passes any other file to the Xapk installer factory;
 * the ids the factory has handled are remembered in isZip.
 */
package com.valvavia.fmspeed.Install;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.valvavia.fmspeed.Downloader.DownloadManager;
import com.valvavia.fmspeed.EventBusData.InstallResult;
import com.valvavia.fmspeed.util.MLog;
import com.wuliang.lib.XapkInstaller;
import com.wuliang.lib.XapkInstallerFactoryKt;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class InstallModal {

    private Context mContext;
    private ExecutorService installExecutor;
    
    /**
     * Ids the Xapk factory has already handled; the stored true is passed back as isExist on the
     * next run for that id.
     */
    private static Map<Integer, Boolean> isZip = new ConcurrentHashMap<Integer,Boolean>();

    public static void removeZipId(int id){
    	isZip.remove(id);
    }
    public InstallModal(Context context) {
        mContext = context;
    }


    /**
     * 在指定的路劲下面安装相应的apk文件
     */
    public boolean installApk(Integer gameId, String path, boolean bInstall) {
        try {
            String apkPath = path;
            MLog.i(gameId + "安装路径path=" + apkPath);
            // Any path whose lowercase form ends in apks, such as game.APKS, is refused before the
            // file and space checks.
            if (apkPath.toLowerCase().endsWith("apks")) {
                Toast.makeText(mContext, "资源受限，请借助其他途径下载安装", Toast.LENGTH_SHORT).show();
                return false;
            }
            // A new single-thread executor on every call, so tasks from separate calls do not wait
            // for each other. Each is shut down once its task is queued, so its thread then ends.
            installExecutor = Executors.newSingleThreadExecutor();
            long sdcardfreespace = new File(DownloadManager.GetStoragePath("")).getFreeSpace();

            File f = new File(apkPath);
            if (!f.exists()){
                Toast.makeText(mContext, "没检测到游戏资源包", Toast.LENGTH_SHORT).show();
                return false;
            }
            // 乘以2是为了安装的时候，防止空间不足
            if (sdcardfreespace < f.length() * 2) {
                // Reached when free space is under twice the file size: a 500 MB file needs 1000
                // MB free.
                Toast.makeText(mContext, "手机空间不足，请确保手机空间充足", Toast.LENGTH_SHORT).show();
                return false;
            }
            
            Integer ret = InstallData.getInstance().get(gameId);
            // An id already marked INSTALLING returns true without queueing a second task; ids of
            // zero or below skip this check and always queue.
            if (gameId > 0 &&  ret != null && ret == InstallData.INSTALLING){      
            	return true;
            }
            
            // Marked before queueing, so a repeat call that arrives while the task runs sees
            // INSTALLING.
            InstallData.getInstance().put(gameId, InstallData.INSTALLING);
            installExecutor.execute(new IApkInstaller(gameId, apkPath, bInstall,mContext));
            installExecutor.shutdown();
            // True means the task is queued or already running, not that it has finished; the
            // outcome arrives later as an InstallResult event.
            return true;


        } catch (Exception e) {
            Toast.makeText(mContext, "请查看是否手机空间不足", Toast.LENGTH_SHORT).show();
            // Clears the mark so that a stale INSTALLING does not block a later attempt.
            InstallData.getInstance().put(gameId,InstallData.INSTALL); 
            return false;
        }
    }

    public String getName() {
        return "InstallModal";
    }

    /**
     * 安装apk 或者解压zip包
     */
    private class IApkInstaller implements Runnable {
        private String path;
        private boolean bInstall;
        private Context context ;
        private Integer id;
        public IApkInstaller(Integer id, String path, boolean bInstall,Context context) {
            this.path = path;
            this.bInstall = bInstall;
            this.context = context;
            this.id = id;
        }

        /**
         * The suffix test here is case-sensitive, unlike the apks check in installApk, so game.APK
         * takes the Xapk branch.
         */
        @Override
        public void run() {
            try {
                if (path.endsWith(".apk")) {
                		Intent intent = new Intent(Intent.ACTION_VIEW);
                		File apkFile = new File(path);
                		Uri apkUri = FileProvider.getUriForFile(context, "com.valvavia.fmspeed.fileprovider", apkFile);
                		// setFlags replaces all flags, so NEW_TASK is added afterward with
                		// addFlags; it is needed when starting an activity from a non-Activity
                		// context.
                		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                		context.grantUriPermission(context.getPackageName(), apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                		intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Marked INSTALL before launching, because the system installer reports
                    // nothing back here; this branch posts no InstallResult.
                    InstallData.getInstance().put(id, InstallData.INSTALL);
                		context.startActivity(intent);
                } else {
                	XapkInstaller installer = null;
                	boolean isExist = false;
                	// Checking containsKey first means an unseen id stays false instead of
                	// unboxing a null.
                	if(isZip.containsKey(id)) {
                		isExist = isZip.get(id);
                	}
                	installer = XapkInstallerFactoryKt.createXapkInstaller(path,isExist);
                		if (installer != null) {
                			isZip.put(id, true);
                            InstallData.getInstance().put(id, InstallData.INSTALL);
                            // Success is posted before installXapk runs, so when bInstall is
                            // false, errcode 0 means the file was only unpacked.
                            EventBus.getDefault().post(new InstallResult(id, 0, "完成安装或者解压"));
                            if (bInstall){
                            	installer.installXapk(context);
                            }
                		}
                		else{
                            EventBus.getDefault().post(new InstallResult(id, -1, "手机可能不支持该游戏"));
                            return;
                		}
                }
            } catch (Exception e) {
                InstallData.getInstance().put(id, InstallData.INSTALL);
                // Ids of zero or below, such as 0, get the self-update message, while positive ids
                // get the unsupported-game message.
                if (id != null && id <= 0){
                    EventBus.getDefault().post(new InstallResult(id, -1, "该手机不支持内部自更新，请自行下载或到商城下载安装"));
                }
                else {
                    EventBus.getDefault().post(new InstallResult(id, -1, "手机可能不支持该游戏"));
                }
            }
        }
    }
}
