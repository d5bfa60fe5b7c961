/*
 * Offers the same update check as a JobIntentService. Each queued intent is handed to a helper
 * that is built in onCreate and released in onDestroy.
 */
package com.valvario.school.update.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.valvario.school.MainApplication;

public class UpdateJobIntentService extends JobIntentService {

    private UpdateServiceHelper mServiceHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        mServiceHelper = UpdateServiceHelper.getInstance(getBaseContext());
    }

    @Override
    protected void onHandleWork(Intent intent) {
        mServiceHelper.onHandle(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mServiceHelper.onDestroy();
    }

    private static void enqueueWork(Context context, Intent work) {
        // Uses a fixed job ID of 1000; JobIntentService expects all work enqueued for one service
        // class to use the same ID.
        JobIntentService.enqueueWork(context, UpdateJobIntentService.class, 1000, work);
    }

    public static void check(String versionInfo) {
        // The intent has no target component because enqueueWork routes it to this class, so only
        // the action and extra are set here.
        Intent intent = new Intent();
        intent.setAction("com.puyifund.planner.ACTION_UPDATE_DOWNLOAD");
        intent.putExtra("com.puyifund.planner.EXTRA_VERSION_INFO", versionInfo);
        enqueueWork(MainApplication.getContext(), intent);
    }
}
