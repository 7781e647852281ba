/*
 * Receives download progress in bytes, the finished file path, or one of two failure outcomes.
 */
package com.telritra.update;

public interface DownloadCallback {
    void onProcessUpdate(long currentSize, long totalSize);

    void onSuccess(String filePath);

    void onFailed();

    void onSpaceNotEnough();
}
