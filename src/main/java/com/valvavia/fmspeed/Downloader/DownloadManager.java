/*
 * Keeps an in-memory list of download records, backed by a SQLite table through TaskInfoDB, and
 * runs each download as a DownloadTask on a thread pool. A record must first be loaded or created
 * with UpdateTaskInfo, because StartDownload, StopDownload and GetAPKPath look only in the
 * in-memory list. The manager is also the callback for its tasks: each event copies the state into
 * the listed record and writes it to the database. The constructor stores the context in a static
 * field that GetStoragePath relies on, so a manager must be built before any path is computed.
 */
package com.valvavia.fmspeed.Downloader;

import android.content.Context;
import android.util.Log;

import com.valvavia.fmspeed.Install.InstallModal;
import com.valvavia.fmspeed.util.AsyncLogger;
import com.wuliang.lib.XapkInstallerFactoryKt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DownloadManager implements DownloadCallback {
    private static Context context;

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * The core size is three, or half the processors if that is more: 4 CPUs give 3 core threads
     * and 8 CPUs give 4. The maximum is double the core size.
     */
    private static final int CORE_POOL_SIZE = Math.max(3, CPU_COUNT / 2);
    private static final int MAX_POOL_SIZE = CORE_POOL_SIZE * 2;
    private static final long KEEP_ALIVE_TIME = 60L;

    ThreadPoolExecutor threadPool;
    /**
     * Guards only the list structure (lookup, add, remove), not the fields of the TaskInfo objects
     * it holds.
     */
    private ReentrantReadWriteLock _rwlk_tasks = new ReentrantReadWriteLock();
    /**
     * Holds the records UpdateTaskInfo has loaded in this process. There is one entry per id,
     * because UpdateTaskInfo returns an existing entry instead of adding a second one.
     */
    private List<TaskInfo> tasks = new ArrayList<>();

    private TaskInfoDB tasksDB;

    public DownloadManager(Context context) {
        // The work queue is an unbounded LinkedBlockingDeque, so ThreadPoolExecutor stays at the
        // core size. At most CORE_POOL_SIZE downloads run at once, and later ones wait in the
        // queue.
        threadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
        DownloadManager.context = context;
        // Version 1000 is handed to SQLiteOpenHelper. A database stored under a lower version is
        // dropped and recreated by TaskInfoDB.onUpgrade.
        tasksDB = new TaskInfoDB(context, TaskInfoDB.DB_NAME, null, 1000);
    }

    public static String GetStoragePath(String sName) {
        // Resolves a name inside the app's external files directory. For example, "game" gives
        // "<dir>/game", and "" gives "<dir>/", the directory DownloadTask checks for free space.
        return context.getExternalFilesDir(null).getPath() + "/" + sName;
    }

    /**
     * Does a linear search under the read lock. It returns the shared TaskInfo object itself, or
     * null when the id was not initialised in this process.
     */
    private TaskInfo isObtainTask(int id) {
        try {
            _rwlk_tasks.readLock().lock();
            for (int i = 0; i < tasks.size(); i++) {
                if (tasks.get(i).nID == id) {
                    return tasks.get(i);
                }
            }
            return null;
        } finally {
            _rwlk_tasks.readLock().unlock();
        }
    }

    /**
     * Removes the first entry with the id under the write lock. One removal is enough because the
     * list holds at most one entry per id.
     */
    private void removeTasks(int id) {
        try {
            _rwlk_tasks.writeLock().lock();
            for (int i = 0; i < tasks.size(); i++) {
                if (tasks.get(i).nID == id) {
                    tasks.remove(i);
                    break;
                }
            }
        } finally {
            _rwlk_tasks.writeLock().unlock();
        }
    }


    /**
     * Deletes depth-first: files are removed, subdirectories recurse, and the directory itself
     * goes last because File.delete only removes empty directories. A null or missing path does
     * nothing.
     */
    public static void deleteDir(File path) {
        if (null == path || !path.exists()) {
            return;
        }
        if (path.isDirectory()) {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    files[i].delete(); // 删除所有文件
                } else if (files[i].isDirectory()) {
                    deleteDir(files[i]); // 递规的方式删除文件夹
                }
            }
            path.delete();// 删除目录本身

        }
    }

    /**
     * 删除任务信息及相关文件
     */
    public void DeleteTaskInfo(int id, String path) {
        // Only asks the running task to stop. The request travels through the task's Handler, so
        // it takes effect later, at the task's next read.
        StopDownload(id);
        removeTasks(id);

        // Files are located from the stored record. A task with no database row therefore has only
        // its in-memory entry removed.
        TaskInfo info = tasksDB.GetTaskInfo(id);
        if (info != null) {
            File file = new File(info.sPath);
            if (file.exists()) {
                file.delete();
            }

            // Any unpacked output for the package lives at the path createUnzipOutputDir returns
            // for that file. It is removed whether it is a file or a directory.
            String filePath = XapkInstallerFactoryKt.createUnzipOutputDir(file);

            File unzipFile = new File(filePath);
            if (unzipFile.exists()) {
                if (unzipFile.isFile()) {
                    unzipFile.delete();
                } else {
                    deleteDir(unzipFile);
                }
            }
        }

        // The database row and the id kept by InstallModal are removed last, after the files.
        tasksDB.DeleteTaskInfo(id);
        InstallModal.removeZipId(id);
    }

    /**
     * @param id   任务id
     * @param name 文件名称
     * @param url  下载地址
     */
    public TaskInfo UpdateTaskInfo(int id, String name, String url) {
        // Returns the record for an id in this order of preference: the in-memory entry unchanged,
        // then a stored record, then a new one. A stored or new record is added to the list and
        // saved.
        TaskInfo info;

        info = isObtainTask(id);
        if (info != null) {
            return info;
        }

        info = tasksDB.GetTaskInfo(id);
        if (info != null)//历史有下载记录
        {
            if (url.equals(info.sURL) && name.equals(info.sName))//地址和标题相同=>使用旧的记录
            {
                // When resuming, the offset is the length of the file on disk, not the stored
                // CURSIZE, so bytes written after the last save are kept. A missing file resets
                // both sizes to zero.
                File file = new File(info.sPath);
                if (!file.exists())//文件不存在了
                {
                    info.lTotalSize = 0;
                    info.lCurrentSize = 0;
                } else//使用已下载的文件大小作为偏移
                {
                    info.lCurrentSize = file.length();
                }
                // A record counts as complete only when a nonzero total is matched; 0 of 0 means
                // the size is unknown and stays PAUSE. For example, a total of 5,000,000 with a
                // 5,000,000-byte file becomes COMPLETE.
                if (info.lTotalSize == info.lCurrentSize && info.lTotalSize != 0) {
                    info.nState = TaskInfo.STATE.COMPLETE;
                } else {
                    info.nState = TaskInfo.STATE.PAUSE;
                }
                AsyncLogger.I("初始化任务 已存在:" + info.sName);
            } else//地址或标题不同=>使用新的标题地址 删除旧文件并重置大小和下载偏移
            {
                // When the URL or name differs, the old file is deleted and the record is rebuilt
                // with zero sizes, so the download restarts from the beginning.
                File file = new File(info.sPath);
                if (file.exists()) {
                    file.delete();
                }
                info.sName = name;
                info.sURL = url;
                info.lTotalSize = 0;
                info.lCurrentSize = 0;
                info.nState = TaskInfo.STATE.PAUSE;
                info.sPath = GetStoragePath(info.sName);
                // The suffix is everything from the last '.' in the whole URL. A URL ending in
                // /pkg.xapk with name "game" gives "<dir>/game.xapk"; a URL with no '.' gets
                // ".apk".
                int index = info.sURL.lastIndexOf('.');
                if (index == -1)//找不到后缀 赋予默认
                {
                    info.sPath += ".apk";
                } else {
                    info.sPath += info.sURL.substring(index);
                }
                AsyncLogger.I("初始化任务 更新:" + info.sName);
            }
        } else {
            info = new TaskInfo();
            info.nID = id;
            info.sName = name;
            info.sURL = url;
            info.lTotalSize = 0;
            info.lCurrentSize = 0;
            info.nState = TaskInfo.STATE.PAUSE;
            info.sPath = GetStoragePath(info.sName);
            int index = info.sURL.lastIndexOf('.');
            if (index == -1)//找不到后缀 赋予默认
            {
                info.sPath += ".apk";
            } else {
                info.sPath += info.sURL.substring(index);
            }
            // A leftover file at the new path is deleted so a fresh record never resumes from
            // bytes that belong to something else.
            File file = new File(info.sPath);
            if (file.exists()) {
                file.delete();
            }
            AsyncLogger.I("初始化任务 全新:" + info.sName);
        }
        // The record is listed before it is saved. From this point StartDownload and the callbacks
        // can find it.
        try {
            _rwlk_tasks.writeLock().lock();
            tasks.add(info);
        } finally {
            _rwlk_tasks.writeLock().unlock();
        }
        tasksDB.SetTaskInfo(info);
        return info;
    }

    public List<Integer> getTaskList() {
        // Lists ids from the database, including ones never loaded into memory in this process.
        return tasksDB.getTaskList();
    }

    /**
     * 开始下载任务
     *
     * @param id 任务ID
     */
    public boolean StartDownload(int id) {
        // Only in-memory records can start, so UpdateTaskInfo must be called first.
        TaskInfo info = isObtainTask(id);
        if (info == null)//找不到任务信息
        {
            AsyncLogger.I("任务未初始化:");
            return false;
        }
        if (info.nState == TaskInfo.STATE.DOWNLOADING)//任务已经在下载中
        {
            AsyncLogger.I("任务正在下载中:" + info.sName);
            return false;
        }
        // The state is set to DOWNLOADING before the task is queued, so a second call is refused
        // even while the task still waits in the pool queue.
        info.nState = TaskInfo.STATE.DOWNLOADING;
        // The DownloadTask constructor stores itself in info.task, which StopDownload uses.
        DownloadTask task = new DownloadTask(context, info, this);
        threadPool.execute(task);
        AsyncLogger.I("任务开始下载:" + info.sName);
        return true;
    }

    public String GetAPKPath(int id) {
        TaskInfo info = isObtainTask(id);
        if (info == null)//找不到任务信息
        {
            // Returns an empty string, not null, when the id is unknown.
            return "";
        }
        return info.sPath;
    }

    /**
     * 停止下载任务
     *
     * @param id 任务ID
     */
    public boolean StopDownload(int id) {
        // Returns true whenever the record exists, even if nothing was running. The task itself
        // reports onPause once it sees the stop.
        TaskInfo info = isObtainTask(id);
        if (info == null)//找不到任务信息
        {
            AsyncLogger.I("任务未初始化:");
            return false;
        }
        if (info.task != null)//任务从未开始时没有下载线程
        {
            info.task.Stop();
        }
        return true;
    }

    /**
     * Callbacks run on the download's pool thread. Each one finds the listed record by id, copies
     * the state and both sizes into it, and saves the reported object. Records no longer listed,
     * for example after DeleteTaskInfo, are ignored, so a deleted task is not written back to the
     * database. When the task was started by StartDownload, the reported object is the listed one
     * itself.
     */
    @Override
    public void onStart(TaskInfo info) {
        TaskInfo e_info = isObtainTask(info.nID);
        if (e_info != null) {
            e_info.nState = info.nState;
            e_info.lTotalSize = info.lTotalSize;
            e_info.lCurrentSize = info.lCurrentSize;
            tasksDB.SetTaskInfo(info);
            AsyncLogger.I("Task Download Start " + info.sName + " State:" + info.nState);
        }
    }

    @Override
    public void onPause(TaskInfo info) {
        TaskInfo e_info = isObtainTask(info.nID);
        if (e_info != null) {
            e_info.nState = info.nState;
            e_info.lTotalSize = info.lTotalSize;
            e_info.lCurrentSize = info.lCurrentSize;
            tasksDB.SetTaskInfo(info);
            AsyncLogger.I("Task Download Pause " + info.sName + " State:" + info.nState);
        }
    }

    @Override
    public void onComplete(TaskInfo info) {
        TaskInfo e_info = isObtainTask(info.nID);
        if (e_info != null) {
            e_info.nState = info.nState;
            e_info.lTotalSize = info.lTotalSize;
            e_info.lCurrentSize = info.lCurrentSize;
            tasksDB.SetTaskInfo(info);
            AsyncLogger.I("Task Download Complete " + info.sName + " State:" + info.nState);
        }
    }

    @Override
    public void onProgress(TaskInfo info) {
        TaskInfo e_info = isObtainTask(info.nID);
        if (e_info != null) {
            e_info.nState = info.nState;
            e_info.lTotalSize = info.lTotalSize;
            e_info.lCurrentSize = info.lCurrentSize;
            tasksDB.SetTaskInfo(info);
            // The percentage is whole-numbered, since long division happens before the float
            // conversion: 4,500,000 of 9,000,000 bytes gives 50.0, and 1 of 3 gives 33.0.
            // DownloadTask reports progress only after setting a positive total.
            float progress = info.lCurrentSize * 100 / info.lTotalSize;
            Log.i("Downloading", "Download " + info.sName + " State:" + info.nState + " Progress:" + progress);
        }
    }

    @Override
    public void onFailure(TaskInfo info, String msg) {
        TaskInfo e_info = isObtainTask(info.nID);
        if (e_info != null) {
            e_info.nState = info.nState;
            e_info.lTotalSize = info.lTotalSize;
            e_info.lCurrentSize = info.lCurrentSize;
            tasksDB.SetTaskInfo(info);
            AsyncLogger.I("Task Download Failed " + info.sName + " State:" + info.nState + " Reason:" + msg);
        }
    }
}
