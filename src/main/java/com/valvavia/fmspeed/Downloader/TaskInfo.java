/*
 * A mutable record of one download, shared by DownloadManager's list, the running DownloadTask and
 * the TaskInfoDB rows.
 */
package com.valvavia.fmspeed.Downloader;

public class TaskInfo {
    public int nID;
    public DownloadTask task;
    public int nState;
    public String sReason;
    public String sName;
    public String sURL;
    public String sPath;
    public long lTotalSize;
    public long lCurrentSize;

    /**
     * Integer state codes, stored as-is in the database STATE column.
     */
    public static class STATE {
        public static final int PAUSE = 0;
        public static final int DOWNLOADING = 1;
        public static final int COMPLETE = 2;
        public static final int ERROR = 3;
    }
}
