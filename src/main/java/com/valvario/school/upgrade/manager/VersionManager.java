/*
 * Posts a single app-update download notification and compares version strings. setVersion must be
 * called first, because both posting methods return without showing anything while mVersion is
 * null. updateNotificationProgress and onNotificationDownloadFinish share one lazily built builder
 * and post under the same tag and id. The finished notification therefore replaces the progress
 * one, and removeNotification cancels either. The static helpers compare dotted versions and
 * integer bundle codes.
 */
package com.valvario.school.upgrade.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.orhanobut.logger.Logger;
import com.valvario.school.MainApplication;
import com.valvario.school.vcs.VcsVersion;
import com.valvario.school.upgrade.utils.APKUtil;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;
import com.valvario.school.R;

import java.util.UUID;

public enum VersionManager {
    INSTANCE();
    /**
     * Drawn from a random UUID on each class load, so a notification posted by an earlier process
     * has a different id and is not replaced or cancelled here.
     */
    private static final int NOTIFICATION_ID = UUID.randomUUID().hashCode();

    /**
     * Serves as the builder's channel id, the tag for notify and cancel, and the logger tag.
     */
    private static final String CHANNEL_ID = "VersionManager";

    private NotificationManager mNotificationManager;
    /**
     * Created once by initNotification and reused, so the icon, ticker, ongoing flag and timestamp
     * set there carry into every later post.
     */
    private NotificationCompat.Builder builder;
    private VcsVersion.Application mVersion;

    private void checkNotificationManager() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) MainApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    public void setVersion(VcsVersion.Application version) {
        mVersion = version;
    }

    /**
     * Progress is on a 0 to 100 scale because setProgress gets max 100; for example, 40 fills the
     * bar to 40 percent.
     */
    public void updateNotificationProgress(int progress) {
        checkNotificationManager();

        initNotification();
        if (mVersion == null) {
            return;
        }
        // 修改进度
        builder.setContentTitle(String.format("%1$s(%2$s)正在下载", getAppName(), mVersion.getAppVersion()))
                .setProgress(100, progress, false);
        Context context = MainApplication.getContext();
        // The content intent wraps an empty Intent; the PushAutoTrackHelper calls around
        // getActivity and notify pass the same arguments to the analytics SDK.
        Intent notificationIntent = new Intent();
        PushAutoTrackHelper.hookIntentGetActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PushAutoTrackHelper.hookPendingIntentGetActivity(pendingIntent, context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent); // 执行intent
        Notification notification = builder.build();
        // Uses the same tag and id as onNotificationDownloadFinish and removeNotification, so each
        // call updates the one notification in place.
        mNotificationManager.notify(CHANNEL_ID, NOTIFICATION_ID, notification);
        PushAutoTrackHelper.onNotify(mNotificationManager, CHANNEL_ID, NOTIFICATION_ID, notification);
    }

    public void removeNotification() {
        checkNotificationManager();

        mNotificationManager.cancel(CHANNEL_ID, NOTIFICATION_ID);
    }

    public void onNotificationDownloadFinish(String apkPath) {
        checkNotificationManager();

        initNotification();
        if (mVersion == null || TextUtils.isEmpty(apkPath)) {
            return;
        }
        // 修改进度
        builder.setContentTitle(String.format("%1$s(%2$s)下载完成", MainApplication.getContext().getResources().getString(R.string.app_name), mVersion.getAppVersion()))
                .setProgress(100, 100, false)
                .setContentText("点击安装")
                .setAutoCancel(true);
        Context context = MainApplication.getContext();
        Intent notificationIntent = APKUtil.getInstallAPKIntent(apkPath);
        PushAutoTrackHelper.hookIntentGetActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PushAutoTrackHelper.hookPendingIntentGetActivity(pendingIntent, context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent); // 执行intent
        Notification notification = builder.build();
        mNotificationManager.notify(CHANNEL_ID, NOTIFICATION_ID, notification);
        PushAutoTrackHelper.onNotify(mNotificationManager, CHANNEL_ID, NOTIFICATION_ID, notification);
    }

    private void initNotification() {
        if (mVersion == null) {
            return;
        }
        // The builder is built only once; later calls skip this block, so the ticker and when keep
        // the values from the first post.
        if (builder == null) {
            builder = new NotificationCompat.Builder(MainApplication.getContext(), CHANNEL_ID);
            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker(String.format("%1$s版本更新", getAppName()))
                    .setOngoing(true)
                    .setWhen(System.currentTimeMillis());

            Drawable drawable = MainApplication.getContext().getResources().getDrawable(R.mipmap.ic_launcher);
            if (drawable != null) {
                Bitmap bitmap = drawableToBitmap(drawable);
                if (bitmap != null) {
                    builder.setLargeIcon(bitmap);
                }
            }
        }
    }

    private String getAppName() {
        return MainApplication.getContext().getResources().getString(R.string.app_name);
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        // Renders at the drawable's intrinsic size; a non-opaque drawable needs ARGB_8888 for
        // alpha, while an opaque one fits RGB_565.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth()
                , drawable.getIntrinsicHeight()
                , drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * An empty newVersion gives false and an empty nowVersion gives true. A non-numeric segment
     * makes Integer.parseInt throw NumberFormatException out of this method.
     */
    public static boolean isNewVersionBigger(String newVersion, String nowVersion) {
        Logger.t(CHANNEL_ID).i("isNewVersionBigger: newVersion = %s, newVersion = %s", newVersion, nowVersion);
        if (TextUtils.isEmpty(newVersion)) {
            return false;
        }
        if (TextUtils.isEmpty(nowVersion)) {
            return true;
        }
        String[] newVers = newVersion.split("\\.");
        String[] nowVers = nowVersion.split("\\.");
        int len = Math.min(newVers.length, nowVers.length);
        // compare segment by segment; the first differing segment decides
        for (int i = 0; i < len; i++) {
            // For 1.2.10 against 1.2.9, segments 1 and 2 match and 10 > 9 returns true; numeric
            // parsing avoids text order, which would put 10 before 9.
            int newVer = Integer.parseInt(newVers[i]);
            int nowVer = Integer.parseInt(nowVers[i]);
            if (newVer != nowVer) {
                return newVer > nowVer;
            }
        }
        // When all shared segments are equal, the new version wins only if it has more segments,
        // so 1.2.1 beats 1.2 but 1.2 against 1.2.0 gives false.
        return newVers.length > len;
    }

    public static boolean isNewBundleCode(String newCode, String nowCode) {
        Logger.t(CHANNEL_ID).i("isNewBundleCode: newCode = %s, nowCode = %s", newCode, nowCode);
        if (TextUtils.isEmpty(newCode) || TextUtils.isEmpty(nowCode)) {
            return false;
        }
        try {
            // Compared as integers, so 12 beats 9 although 12 sorts before 9 as text; a code that
            // does not parse is caught and ends in false.
            return Integer.parseInt(newCode) > Integer.parseInt(nowCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
