/*
 * Enum singleton that keeps one system notification for an application package download.
 * setVersion must be given a non-null version first; until then updateNotificationProgress and
 * onNotificationDownloadFinish do nothing. The builder is created lazily on first use and then
 * reused, so each call rewrites the same notification, identified by the tag "VersionManager" and
 * NOTIFICATION_ID. removeNotification cancels it. On finish the notification's tap intent becomes
 * the install intent for the downloaded file.
 */
package com.valvario.school.upgrade;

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

import com.valvario.school.MainApplication;
import com.valvario.school.R;
import com.valvario.school.upgrade.utils.APKUtil;
import com.valvario.school.vcs.VcsVersion;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.util.UUID;

public enum UpgradeManager {

    INSTANCE;

    /**
     * Random per process but fixed within it, so successive updates replace one notification
     * instead of stacking. A notification left by an earlier process has a different id, so
     * removeNotification does not clear it.
     */
    private static final int NOTIFICATION_ID = UUID.randomUUID().hashCode();
    private NotificationManager mNotificationManager;
    /**
     * Shared by the progress and finish calls. Anything set once, such as the ongoing flag or the
     * large icon, carries over into every later build.
     */
    private NotificationCompat.Builder builder;

    private VcsVersion.Application mVersion;

    /**
     * Looks up the service lazily from the application context, and only the first time.
     */
    private void checkNotificationManager() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) MainApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    public void setVersion(VcsVersion.Application version) {
        this.mVersion = version;
    }

    /**
     * The progress is drawn against a maximum of 100, so 40 shows a bar at 40 percent. Nothing is
     * posted while mVersion is null.
     */
    public void updateNotificationProgress(int progress) {
        checkNotificationManager();
        initNotification();
        if (mVersion != null) {
            builder.setContentTitle(String.format("%1$s(%2$s)正在下载", getAppName(), mVersion.getAppVersion()))
                    .setProgress(100, progress, false);

            Context context = MainApplication.getContext();
            Intent intent = new Intent();
            // The hook calls before and after getActivity report the intent and PendingIntent to
            // analytics. The PendingIntent itself comes only from the getActivity line.
            PushAutoTrackHelper.hookIntentGetActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Wraps an empty Intent. Request code 0 with FLAG_UPDATE_CURRENT means this call and
            // the finish call share one PendingIntent slot, and the latest extras win.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            PushAutoTrackHelper.hookPendingIntentGetActivity(contentIntent, context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);

            Notification notification = builder.build();
            mNotificationManager.notify("VersionManager", NOTIFICATION_ID, notification);
            PushAutoTrackHelper.onNotify(mNotificationManager, "VersionManager", NOTIFICATION_ID, notification);
        }
    }

    public void removeNotification() {
        checkNotificationManager();
        mNotificationManager.cancel("VersionManager", NOTIFICATION_ID);
    }

    /**
     * Requires both a version and a non-empty path. It sets the bar full, adds tap-to-install text
     * and enables auto-cancel so the notification goes away when tapped.
     */
    public void onNotificationDownloadFinish(String path) {
        checkNotificationManager();
        initNotification();
        if (mVersion != null && !TextUtils.isEmpty(path)) {
            builder.setContentTitle(String.format("%1$s(%2$s)下载完成", MainApplication.getContext().getResources().getString(R.string.app_name), mVersion.getAppVersion()))
                    .setProgress(100, 100, false)
                    .setContentText("点击安装")
                    .setAutoCancel(true);
            Context context = MainApplication.getContext();
            // Builds the intent from the given file path; this PendingIntent replaces the empty
            // one set during progress.
            Intent installIntent = APKUtil.getInstallAPKIntent(path);

            PushAutoTrackHelper.hookIntentGetActivity(context, 0, installIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, installIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            PushAutoTrackHelper.hookPendingIntentGetActivity(contentIntent, context, 0, installIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);

            Notification notification = builder.build();
            mNotificationManager.notify("VersionManager", NOTIFICATION_ID, notification);
            PushAutoTrackHelper.onNotify(mNotificationManager, "VersionManager", NOTIFICATION_ID, notification);
        }
    }

    /**
     * Returns without a builder when no version is set. Callers check mVersion again afterwards,
     * so they never use a null builder.
     */
    private void initNotification() {
        if (mVersion == null) {
            return;
        }
        if (builder == null) {
            builder = new NotificationCompat
                    .Builder(MainApplication.getContext(), "VersionManager");
            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker(getAppName() + "版本更新")
                    .setOngoing(true)
                    .setWhen(System.currentTimeMillis());

            // The launcher icon is rendered into a bitmap because setLargeIcon takes a Bitmap
            // here, not a Drawable.
            final Drawable icon = MainApplication.getContext().getResources().getDrawable(R.mipmap.ic_launcher);
            if (icon != null) {
                Bitmap bitmap = drawableToBitmap(icon);
                if (bitmap != null) {
                    builder.setLargeIcon(bitmap);
                }
            }
        }
    }

    private String getAppName() {
        return MainApplication.getContext().getResources().getString(R.string.app_name);
    }

    /**
     * Draws the drawable at its intrinsic size. A translucent drawable uses ARGB_8888 to keep
     * alpha, and an opaque one uses RGB_565 at half the memory. For a 192x192 icon that is 147,456
     * bytes against 73,728.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable
                .setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

}
