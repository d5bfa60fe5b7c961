/*
 * Sets up Tencent Bugly crash reporting. init finds the current process name from /proc and limits
 * uploads to the main process. It then sets the install channel, attaches the React Native and
 * bundle versions as user data, and starts the SDK with the strategy and an app ID chosen by build
 * type. setUserId tags later reports with a user.
 */
package com.valvario.school.manager;

import android.app.Application;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.valvario.school.BuildConfig;
import com.valvario.school.PYSchoolUtils;
import com.valvario.school.sp.SPManager;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class BuglyManager {

    public static void init(Application application) {
        String packageName = application.getPackageName();
        String processName = getProcessName(android.os.Process.myPid());

        // 设置是否为上报进程
        // Settings whether report
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(application);
        // A process named like the package, or one whose name could not be read (null), uploads;
        // "com.valvario.school:push" would not.
        strategy.setUploadProcess(processName == null || processName.equals(packageName));

        // 设置渠道
        String channelValue = PYSchoolUtils.getChannelValue(application);
        CrashReport.setAppChannel(application, channelValue);
        Logger.t(BuglyManager.class.getSimpleName()).i("channel = %s", channelValue);

        String bundleVersion = SPManager.get().getBundleVersion();
        String bundleCode = SPManager.get().getBundleCode();

        // The React Native version is a fixed literal here, while both bundle values come from
        // SPManager.
        CrashReport.putUserData(application, "rnVersion", "0.64.2");
        CrashReport.putUserData(application, "bundleVersion", bundleVersion);
        CrashReport.putUserData(application, "bundleCode", bundleCode);

        // Marks this device as not a development device in Bugly's reports.
        CrashReport.setIsDevelopmentDevice(application, false);



        // 初始化 Bugly SDK
        // Initial Bugly SDK
        CrashReport.initCrashReport(
                application,
                BuildConfig.AT_TEST ? "YOUR_BUGLY_TEST_APP_ID" : "YOUR_BUGLY_APP_ID",
                false,
                strategy
        );
    }

    public static void setUserId(String userId) {
        CrashReport.setUserId(userId);
    }

    // 获取进程名
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        return null;
    }

}
