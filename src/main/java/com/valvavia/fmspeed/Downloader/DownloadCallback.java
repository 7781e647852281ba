/*
 * Receives download lifecycle events for a TaskInfo: start, pause, completion, periodic progress,
 * and failure with a reason text.
 */
package com.valvavia.fmspeed.Downloader;

public interface DownloadCallback {
    public abstract void onStart(TaskInfo taskInfo);

    public abstract void onPause(TaskInfo taskInfo);

    public abstract void onComplete(TaskInfo taskInfo);

    public abstract void onProgress(TaskInfo taskInfo);

    public abstract void onFailure(TaskInfo taskInfo, String error);
}
