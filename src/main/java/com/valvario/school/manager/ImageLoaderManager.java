/*
 * Downloads an image URL with OkHttp into a timestamp-named file in the external cache. It then
 * passes the file to Luban for compression, decodes the result into a Bitmap and reports through
 * the given listener. The call returns at once, and the download and decoding continue
 * asynchronously, with OkHttp's response callback running on a background thread. Setup errors
 * thrown before the request is queued are caught and sent to onFailed.
 */
package com.valvario.school.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.bumptech.glide.request.RequestOptions;
import com.orhanobut.logger.Logger;
import com.valvario.school.upgrade.utils.LogHelper;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * 统一的图片加载 Loader
 */
public enum ImageLoaderManager {

    /**
     * The single enum constant makes the manager one shared instance.
     */
    INSTANCE;

    public interface OnLoadBitmapListener {

        void onSuccess(Bitmap bitmap);

        void onFailed(Exception e);
    }

    /**
     * Supplies an empty onFailed, so callers only need to implement onSuccess.
     */
    public static abstract class OnLoadBitmapListenerAdapter implements OnLoadBitmapListener {

        @Override
        public void onFailed(Exception e) {

        }
    }

    /**
     * This field is not used by loadBitmap.
     */
    private final static RequestOptions DEFAULT_REQUEST_OPTIONS = new RequestOptions().centerCrop();

    /**
     * 下载图片到缓存目录，压缩后解码为 Bitmap
     *
     * @param context   Context 上下文
     * @param imageUrl  加载图片路径
     * @param threshold 不压缩的大小阈值（KB），为空时使用 1024
     * @param listener  加载结果监听器
     */
    public void loadBitmap(Context context, String imageUrl, Integer threshold, OnLoadBitmapListener listener) {
        LogHelper.trace(16, "下载图片", "url=" + imageUrl);
        try {

            // getExternalCacheDir can return null when external storage is unavailable. The
            // resulting NPE is caught below and reported to the listener.
            File parentFile = context.getExternalCacheDir();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            // The name is based on the timestamp, so two calls in the same millisecond write to
            // the same file. The files are never deleted. A GIF keeps its suffix (see the filter).
            String suffix = imageUrl.toLowerCase().endsWith(".gif") ? ".gif" : ".jpg";
            String absolutePath = new File(parentFile, System.currentTimeMillis() + suffix).getAbsolutePath();

            Logger.t(ImageLoaderManager.class.getSimpleName()).v("请求路径：" + imageUrl + absolutePath);

            // A new client is built on every call, so no connection pool is shared between loads.
            OkHttpClient okHttpClient = new OkHttpClient().newBuilder().build();
            Request request = new Request.Builder().url(imageUrl).build();
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    listener.onFailed(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody body = response.body();
                    // Any status outside 2xx fails with its code, for example "HTTP 404".
                    if (!response.isSuccessful()) {
                        listener.onFailed(new IOException("HTTP " + response.code()));
                        return;
                    }
                    if (body == null) {
                        listener.onFailed(new Exception("Empty Body"));
                        return;
                    }
                    BufferedSource bufferedSource = body.source();

                    File outFile = new File(absolutePath);

                    if (!outFile.exists()) {

                        outFile.createNewFile();
                    }

                    BufferedSink bufferedSink = Okio.buffer(Okio.sink(outFile));
                    try {
                        bufferedSink.writeAll(bufferedSource);
                        bufferedSink.flush();
                    } finally {
                        bufferedSink.close();
                        response.close();
                    }

                    Luban
                            .with(context)
                            .load(absolutePath)
                            .ignoreBy(threshold == null ? 1024 : threshold)
                            .filter(new CompressionPredicate() {
                                @Override
                                public boolean apply(String path) {
                                    // Returning false skips compression, so GIFs and empty paths
                                    // are not compressed.
                                    return !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif"));
                                }
                            })
                            .setCompressListener(new OnCompressListener() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onSuccess(File file) {
                                    // decodeFile returns null for data that cannot be decoded.
                                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    if (bitmap == null) {
                                        listener.onFailed(new Exception("Undecodable image"));
                                        return;
                                    }
                                    listener.onSuccess(bitmap);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // Wraps the Throwable so the listener always receives an
                                    // Exception.
                                    listener.onFailed(new Exception(e));
                                }
                            }).launch();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFailed(e);
        }
    }

}
