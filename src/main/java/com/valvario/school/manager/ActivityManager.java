/*
 * Keeps a process-wide static list of activities in the order they were added and treats the last
 * one as the top. Entries change only when callers invoke addActivity and removeActivity;
 * finishAll asks each activity to finish but does not clear the list. In test builds every add and
 * remove logs the current stack.
 */
package com.valvario.school.manager;

import android.app.Activity;

import com.valvario.school.BuildConfig;
import com.valvario.school.upgrade.utils.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class ActivityManager {

    /**
     * Duplicates are allowed, and remove drops only the first equal entry.
     */
    private static List<Activity> sActivities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        sActivities.add(activity);
        printActivityStackInfo();
    }

    public static void removeActivity(Activity activity) {
        sActivities.remove(activity);
        printActivityStackInfo();
    }

    /**
     * Returns null when no activity has been registered.
     */
    public static Activity getTopActivity() {
        if (sActivities.size() == 0) {
            return null;
        }
        return sActivities.get(sActivities.size() - 1);
    }

    public static void finishAll() {
        for (Activity activity : sActivities) {
            // Activities that are already finishing are skipped, so finish is not requested twice.
            if (!activity.isFinishing()) activity.finish();
        }
    }

    public static boolean isActivityExists(Class<? extends Activity> cls) {
        for (Activity activity : sActivities) {
            // Compares exact classes, so a subclass of cls does not count as a match.
            if (activity.getClass() == cls) return true;
        }
        return false;
    }

    /**
     * Test builds only; with two entries the log reads "Activity 栈信息：MainActivity, WebActivity".
     */
    private static void printActivityStackInfo() {
        if (!BuildConfig.AT_TEST) {
            return;
        }
        final int activityCount = sActivities.size();
        final StringBuilder sb = new StringBuilder("Activity 栈信息：");
        for (int i = 0; i < sActivities.size(); i++) {
            sb.append(sActivities.get(i).getClass().getSimpleName());
            if (i != activityCount - 1) {
                sb.append(", ");
            }
        }
        LogHelper.trace(ActivityManager.class.getSimpleName(), sb.toString());
    }

}
