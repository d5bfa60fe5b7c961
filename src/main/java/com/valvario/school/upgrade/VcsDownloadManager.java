/*
 * Lazily created, process-wide singleton that keeps at most one VcsDownloadTask per URL and shares
 * one OkHttpClient among them. performDownload detaches and cancels any existing task for a URL
 * before starting a fresh one. The listener methods attach or detach a caller without touching the
 * transfer. getValidDownloadedFilePath checks the last saved download record against a real file
 * on disk. Empty or null URLs are ignored by every method that takes one.
 */
package com.valvario.school.upgrade;

import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

public class VcsDownloadManager {

    private static VcsDownloadManager sInstance;

    public static VcsDownloadManager getInstance() {
        if (sInstance == null) {
            synchronized (VcsDownloadManager.class) {
                if (sInstance == null) {
                    sInstance = new VcsDownloadManager();
                }
            }
        }
        return sInstance;
    }

    private OkHttpClient mOkHttpClient;
    /**
     * Keyed by URL. Entries are replaced on a new download but never removed.
     */
    private Map<String, VcsDownloadTask> mTaskMap;

    private VcsDownloadManager() {
        mOkHttpClient = new OkHttpClient();
        mTaskMap = new HashMap<>();
    }

    /**
     * Only a still-pending task gets the new listener. A finished or failed task has already
     * posted its callbacks, so attaching to it would bring nothing.
     */
    public void setDownloadingTaskListener(String url, VcsDownloadTask.Listener listener) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        VcsDownloadTask task = mTaskMap.get(url);
        if (task != null && task.isPending()) {
            task.setListener(listener);
        }
    }

    public void performDownload(String url, VcsDownloadTask.Listener listener) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        VcsDownloadTask task = mTaskMap.get(url);
        if (task != null) {
            // The old listener is cleared before cancelling, so the failure caused by the
            // cancellation reaches nobody instead of the caller.
            task.clearListener();
            task.cancel();
        }

        task = new VcsDownloadTask(url, mOkHttpClient);
        task.setListener(listener);
        mTaskMap.put(url, task);
        task.start();
    }

    public void clearTaskListener(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        VcsDownloadTask task = mTaskMap.get(url);
        if (task != null) {
            task.clearListener();
        }
    }

    /**
     * Returns the recorded path only when the record belongs to this URL and names an existing
     * regular file. Otherwise it returns null, including for an empty URL or when no record
     * exists.
     */
    public String getValidDownloadedFilePath(String url) {
        String filePath = VcsDownloadTask.getDownloadedFilePath(url);
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        File localFile = new File(filePath);
        return localFile.exists() && !localFile.isDirectory() ?
                filePath : null;
    }
}
