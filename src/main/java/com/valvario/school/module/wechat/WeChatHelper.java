/*
 * Decides whether images shared to WeChat should go through a FileProvider content URI, and
 * prepares that path. It supplies a share directory under the app's external files dir and turns a
 * file there into a content URI readable by the WeChat package. Provider sharing is chosen only
 * when the installed client reports a support level at or above a fixed minimum and the device
 * runs Android N or later.
 */
package com.valvario.school.module.wechat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.FileUtils;
import com.valvario.school.R;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.File;

public class WeChatHelper {

    public static boolean shouldUseProviderShareImage(IWXAPI wxapi, Context context) {
        return checkVersionValid(wxapi) && checkAndroidNotBelowN();
    }

    /**
     * Creates the directory on first use and returns only its path; callers write the image here
     * before asking for a URI.
     */
    public static String getProviderShareDirPath(Context context) {
        String path = context.getExternalFilesDir(null) + File.separator + "shareData";
        FileUtils.createOrExistsDir(path);
        return path;
    }

    @Nullable
    public static String getProviderShareFileUri(Context context, File file) {
        // A null or missing file gives null instead of a URI, so callers can fall back to another
        // way of sharing.
        if (file == null || !file.exists()) {
            return null;
        }

        // The authority comes from a string resource and must match a provider declared for the
        // app, or FileProvider throws.
        Uri uri = FileProvider.getUriForFile(context, context.getString(R.string.FileProvider), file);
        // The URI travels as a string rather than on an Intent, so read access is granted to the
        // WeChat package directly.
        context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri.toString();
    }

    private static boolean checkVersionValid(IWXAPI wxapi) {
        // Clients whose SDK-reported support level is below this minimum get false.
        return wxapi.getWXAppSupportAPI() >= 654314752;
    }

    private static boolean checkAndroidNotBelowN() {
        // From Android N, file URIs shared across apps are rejected.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

}
