/*
 * Runs update checks through an IntentService. check starts the service with the download action
 * and the version info JSON, and each intent is handed to a helper created in onCreate. onDestroy
 * releases that helper, which also clears its checking flag.
 */
package com.valvario.school.update.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class UpdateIntentService extends IntentService {

    private UpdateServiceHelper mServiceHelper;

    public UpdateIntentService() {
        super("UpdateIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mServiceHelper = UpdateServiceHelper.getInstance(getBaseContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mServiceHelper.onHandle(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mServiceHelper.onDestroy();
    }

    public static void check(Context context, String versionInfo) {
        Intent intent = new Intent(context, UpdateIntentService.class);
        intent.setAction("com.puyifund.planner.ACTION_UPDATE_DOWNLOAD");
        intent.putExtra("com.puyifund.planner.EXTRA_VERSION_INFO", versionInfo);
        context.startService(intent);
    }
}
