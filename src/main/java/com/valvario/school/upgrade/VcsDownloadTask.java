/*
 * Downloads one URL asynchronously with OkHttp into the app download directory, naming the file
 * after the URL. Progress, success and failure are reported to a listener on the main thread.
 * start() clears the persisted download record before the request. A new url/path record is
 * written as JSON only after the whole body has been copied, so getDownloadedFilePath returns a
 * path only for the last completed download. mPending is true from start() until the response
 * callback ends, and cancel() finds calls through the URL set as the request tag.
 */
package com.valvario.school.upgrade;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valvario.school.gson.GsonUtil;
import com.valvario.school.setting.SettingUtil;
import com.valvario.school.upgrade.utils.AppFileHelper;
import com.valvario.school.upgrade.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VcsDownloadTask {

    private OkHttpClient mOkHttpClient;
    private String mUrl;
    private Handler mHandler;
    /**
     * Read only inside runnables posted to the main looper. Replacing or clearing it before such a
     * runnable runs changes who receives that event, or drops it.
     */
    private Listener mListener;
    /**
     * Set on the calling thread and cleared on OkHttp's callback thread. The manager reads it to
     * decide whether a listener may still be attached.
     */
    private boolean mPending;

    public VcsDownloadTask(String url, OkHttpClient okHttpClient) {
        mUrl = url;
        mOkHttpClient = okHttpClient;
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void start() {
        mPending = true;

        // Clearing the record first means an earlier path is not reported while this download
        // rewrites the file. A failed download then leaves no record at all.
        SettingUtil.setVcsDownloadTaskItem("");
        // The URL doubles as the request tag, which cancel() matches against the client's queued
        // and running calls.
        Request request = new Request.Builder()
                .url(mUrl)
                .tag(mUrl)
                .build();

        final String fileName = FileUtil.getFileName(mUrl);
        final String dirPath = AppFileHelper.getDownloadDir();

        mOkHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, final IOException e) {
                mPending = false;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onDownloadFailed(e);
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reads in chunks of up to 1 MiB, and each chunk is written and flushed before
                // progress is computed.
                byte[] buffer = new byte[1024 * 1024];
                InputStream is = null;
                FileOutputStream out = null;

                File dir = new File(dirPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                final File file = new File(dir, fileName);

                try {
                    is = response.body().byteStream();
                    // The body stream is taken before the status check, so the finally block also
                    // closes it for error responses. The thrown IOException goes to the catch
                    // block and is reported as a failure.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // contentLength is -1 when the server sends no length. The progress formula
                    // then stays at 0 until the end.
                    long total = response.body().contentLength();
                    out = new FileOutputStream(file);

                    int len;
                    long currentLength = 0, currentProgress = 0;
                    while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                        out.write(buffer, 0, len);
                        out.flush();

                        currentLength += len;

                        // An unknown length (-1, e.g. chunked) gives no progress until the end.
                        int progress = total > 0 ? (int) (currentLength * 1.0f / total * 100) : 0;
                        // Posts only when the whole percentage changes. For a 2,000,000-byte body,
                        // a first read of 1,048,576 bytes gives 52 and is posted, and the final
                        // 951,424 bytes give 100. An unknown length keeps the value at 0, which
                        // equals the starting currentProgress, so nothing is posted.
                        if (progress != currentProgress) {
                            currentProgress = progress;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mListener != null) {
                                        mListener.onDownloading(progress);
                                    }
                                }
                            });
                        }
                    }

                    out.flush();

                    // The record is saved before the pending flag drops and the success post, so a
                    // listener reacting to success already finds the path through
                    // getDownloadedFilePath.
                    saveItem(mUrl, file.getAbsolutePath());
                    mPending = false;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onDownloadSuccess(file);
                            }
                        }
                    });
                } catch (final Exception e) {
                    mPending = false;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onDownloadFailed(e);
                            }
                        }
                    });
                } finally {
                    // Runs on every path, so the task is no longer pending once the callback
                    // returns, whatever the outcome.
                    mPending = false;
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        });
    }

    /**
     * Cancels every call on the shared client whose tag equals this URL, whether it is waiting or
     * already running. A cancelled call then fails through onFailure or an IOException inside the
     * read loop.
     */
    public void cancel() {
        if (mUrl == null) {
            return;
        }

        List<Call> queueCalls = mOkHttpClient.dispatcher().queuedCalls();
        for (Call call : queueCalls) {
            if (mUrl.equals(call.request().tag())) {
                call.cancel();
            }
        }

        List<Call> runningCalls = mOkHttpClient.dispatcher().runningCalls();
        for (Call call : runningCalls) {
            if (mUrl.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    public boolean isPending() {
        return mPending;
    }

    public void clearListener() {
        mListener = null;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Persists the URL and absolute path as Gson JSON. If serialising or storing fails, the error
     * is printed and the record stays empty, so the file is not reported as downloaded.
     */
    private void saveItem(String url, String filePath) {
        try {
            Item item = new Item(url, filePath);
            SettingUtil.setVcsDownloadTaskItem(GsonUtil.INSTANCE.getGson().toJson(item));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored path only when the saved record's URL equals the argument. It returns
     * null for an empty URL, a missing record, JSON that cannot be parsed, or a different URL.
     */
    public static String getDownloadedFilePath(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        String json = SettingUtil.getVcsDownloadTaskItem();
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            Item item = GsonUtil.INSTANCE.toObject(json, Item.class);
            if (url.equals(item.getUrl())) {
                return item.getFilePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Every callback is delivered on the main thread through the task's Handler.
     */
    public interface Listener {
        void onDownloading(int progress);

        void onDownloadSuccess(File file);

        void onDownloadFailed(Exception e);
    }

    /**
     * Public fields give the persisted JSON its "url" and "filePath" keys.
     */
    public static class Item {

        public String url;
        public String filePath;

        public Item(String url, String filePath) {
            this.url = url;
            this.filePath = filePath;
        }

        public String getUrl() {
            return url;
        }

        public String getFilePath() {
            return filePath;
        }

        @Override
        public String toString() {
            return "Item{" +
                    "url='" + url + '\'' +
                    ", filePath='" + filePath + '\'' +
                    '}';
        }
    }

}
