/*
 * UIBlock that, when the React Native UI manager runs it, resolves a view tag to a container whose
 * first child must be a WebView. It first estimates whether a full-page bitmap fits in the
 * remaining heap and under the canvas height limit, then draws the WebView's recorded picture into
 * an RGB_565 bitmap. The bitmap is saved as a JPEG with a timestamp name under the storage
 * directory's pywm/photo folder, and a media-scan broadcast is sent. Each failure rejects the
 * promise; success resolves it with the file path. The static storage path is recomputed by every
 * constructor.
 */
package com.valvario.school.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WebViewShot implements UIBlock {
    private final Promise promise;
    private final Activity currentActivity;
    private final int tag;
    private final double quality;
    private static String ROOT_PATH = "pywm/";
    private final ReactApplicationContext reactContext;

    /**
     * Shared by all instances and rewritten by each constructor; after checkFileSeparator it ends
     * in exactly one separator.
     */
    private static String storagePath;

    public WebViewShot(int tag, double quality, ReactApplicationContext reactContext, Activity currentActivity, Promise promise) {
        this.tag = tag;
        this.quality = quality;
        this.reactContext = reactContext;
        this.currentActivity = currentActivity;
        this.promise = promise;

        storagePath = getStorageDir().getAbsolutePath();
        storagePath = checkFileSeparator(storagePath);
        Logger.t("WebViewShot").i("storagePath = %s", storagePath);
    }

    @Override
    public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
        View view;
        try {
            // resolveView throws for unknown tags rather than returning null.
            view = nativeViewHierarchyManager.resolveView(tag);
        } catch (IllegalViewOperationException e) {
            // An unknown tag holds no WebView either: rejected below.
            view = null;
        }
        if (!(view instanceof ViewGroup)) {
            promise.reject("", "No view found with reactTag: " + tag);
            return;
        }

        // The tag names the React Native wrapper, and the WebView is its first child.
        // getChildAt(0) returns null when there are no children, which fails the instanceof check.
        view = ((ViewGroup) view).getChildAt(0);
        if (!(view instanceof WebView)) {
            promise.reject("", "No view found with reactTag: " + tag);
            return;
        }

        WebView webView = (WebView) view;
        // RGB_565 uses 2 bytes per pixel, matching the bitmap created below. Passing false keeps
        // the full canvas height limit.
        if (!canCaptureWholePage(webView, Bitmap.Config.RGB_565, false)) {
            promise.reject("", "内容过长，无法完成截图~");
            return;
        }

        // capturePicture records the whole content, not only the visible area, so the bitmap is
        // sized to the full page.
        @SuppressLint("deprecation")
        Picture picture = webView.capturePicture();

        int width = picture.getWidth(), height = picture.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        picture.draw(canvas);

        Logger.t("WebViewShot").i("width = %s, height = %s", width, height);

        String fileDir = getPhotoDir();
        // Names use second resolution, so a second capture in the same second finds the file
        // already present and the save fails.
        String imageName = createImageName(true);
        String imgPath = fileDir + imageName;

        boolean success = saveMyBitmap(webView.getContext(), imgPath, bitmap, true);
        if (success) {
            promise.resolve(imgPath);
        } else {
            promise.reject("", "保存图片异常");
        }
    }

    private static long getAvailMemory() {
        // Estimates how far the heap can still grow, ignoring free space inside the heap already
        // allocated. For example, a 256 MB max with 100 MB allocated gives 156 MB.
        return Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory();
    }

    // 估算整页截图所需内存与高度是否超出限制
    private static boolean canCaptureWholePage(WebView webView, Bitmap.Config config, boolean half) {
        // measure(0, 0) passes UNSPECIFIED for both dimensions, so the measured size is the
        // content's desired size.
        webView.measure(0, 0);
        // A one-row bitmap is used to read the real row stride, padding included, and is recycled
        // at once. For a width of 1080 in RGB_565 that is 2160 bytes, and 10000 rows give about
        // 21.6 MB.
        Bitmap bitmap = Bitmap.createBitmap(webView.getMeasuredWidth(), 1, config);
        int pitch = bitmap.getRowBytes();
        bitmap.recycle();
        long size = pitch * webView.getMeasuredHeight();

        int height = webView.getMeasuredHeight();
        long maxHeight = new Canvas().getMaximumBitmapHeight();
        if (half) {
            maxHeight = maxHeight / 2;
        }

        // Both limits are strict: the estimate must be below available memory and the height below
        // the canvas maximum.
        return size < getAvailMemory() && height < maxHeight;
    }

    /**
     * Null or empty paths are returned unchanged. A missing trailing separator is appended, and
     * repeated ones collapse to a single one, so "/a/b//" becomes "/a/b/".
     */
    private static String checkFileSeparator(String path) {
        if (path == null || path.length() == 0) {
            return path;
        }

        if (!(path.endsWith(File.separator))) {
            return path + File.separator;
        }

        int i = path.length() - 1;
        while (path.charAt(i) == File.separatorChar) {
            i--;
        }

        return path.substring(0, i + 1) + File.separator;
    }

    private String getPhotoDir() {
        // Creates the folder if it is missing; a failed mkdirs is only logged, which makes the
        // later createNewFile fail.
        checkAndMakeDir(storagePath + (ROOT_PATH + "photo/"));
        return storagePath + (ROOT_PATH + "photo/");
    }

    private String createImageName(boolean isJPEGFormat) {
        Date date = new Date(System.currentTimeMillis());
        // Locale.US keeps the timestamp digits ASCII on every device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String extension;
        if (isJPEGFormat) {
            extension = ".jpg";
        } else {
            extension = ".png";
        }
        return format.format(date) + extension;
    }

    private void checkAndMakeDir(String dirname) {
        File dirFile = new File(dirname);
        if (!dirFile.exists()) {
            boolean ret = dirFile.mkdirs();
            Logger.t("WebViewShot").i("mkdirs for %s, success = %s", dirname, ret);
        } else {
            Logger.t("WebViewShot").i("%s dir exits", dirname);
        }
    }

    private boolean saveMyBitmap(Context context, String fileName, Bitmap bitmap, boolean scan) {
        File file = new File(fileName);
        try {
            // An existing file is never overwritten: createNewFile returns false and the save
            // reports failure.
            if (!file.createNewFile()) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        FileOutputStream out = null;

        try {
            out = new FileOutputStream(file);
            // Bitmap.compress only accepts rates from 0 to 100; an out-of-range value throws, is
            // caught below, and yields false.
            int rate = (int) (quality * 100.0);
            bitmap.compress(Bitmap.CompressFormat.JPEG, rate, out);
            out.flush();
            if (scan) {
                sendScanBroadcast(context, fileName);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The bitmap is recycled only when the output stream was opened.
            if (out != null) {
                try {
                    out.close();
                    bitmap.recycle();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    private static void sendScanBroadcast(Context context, String fileName) {
        // Asks the media scanner to index the new file so that gallery apps can list it.
        Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scannerIntent.setData(Uri.fromFile(new File(fileName)));
        context.sendBroadcast(scannerIntent);
    }

    private File getStorageDir() {
        // Tries app-specific external files first, then the external cache, then the shared
        // external storage root.
        File path = reactContext.getExternalFilesDir(null);
        if (path != null) {
            return path;
        }

        path = reactContext.getExternalCacheDir();
        if (path != null) {
            return path;
        }

        return Environment.getExternalStorageDirectory();
    }
}
