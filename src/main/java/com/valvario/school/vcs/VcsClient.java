/*
 * Sends JSON POST requests through one lazily created OkHttp client with 15-second connect, read
 * and write timeouts. request serializes the string map with GsonUtil, enqueues the call and
 * answers through VcsCallback: onFailed for I/O errors, non-2xx status codes or a missing body,
 * and onSuccess with the body text otherwise. Both callbacks run on OkHttp's dispatcher thread, so
 * callers must switch threads before touching UI.
 */
package com.valvario.school.vcs;

import com.orhanobut.logger.Logger;
import com.valvario.school.gson.GsonUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class VcsClient {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static VcsClient sInstance;
    private final OkHttpClient mHttpClient;

    /**
     * The lock is taken only while sInstance is still null; once it is set, later calls return the
     * shared client without synchronizing.
     */
    public static VcsClient getInstance() {
        if (sInstance == null) {
            synchronized (VcsClient.class) {
                if (sInstance == null) {
                    sInstance = new VcsClient();
                }
            }
        }
        return sInstance;
    }

    private VcsClient() {
        mHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    public void request(String url, Map<String, String> params, VcsCallback callback) {
        RequestBody body = RequestBody.create(GsonUtil.INSTANCE.toString(params), JSON);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.t("VcsClient").i("Error: url = %s, params = %s, message = %s", url, params, e.getMessage());
                callback.onFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                // A non-2xx status, such as 500, closes the response without reading the body and
                // reports an IOException with the message "HTTP 500".
                if (!response.isSuccessful()) {
                    response.close();
                    callback.onFailed(new IOException("HTTP " + response.code()));
                    return;
                }
                if (responseBody == null) {
                    Logger.t("VcsClient").i("Error: url = %s, params = %s, No response body", url, params);
                    callback.onFailed(new Exception("No response body"));
                    return;
                }
                // string() reads the whole body into memory before logging and handing it on, so a
                // large response is held in full as one String.
                String result = responseBody.string();
                Logger.t("VcsClient").i("Success: url = %s, params = %s, result = %s", url, params, result);
                callback.onSuccess(result);
            }
        });
    }

    public interface VcsCallback {
        void onFailed(Exception e);

        void onSuccess(String result);
    }
}
