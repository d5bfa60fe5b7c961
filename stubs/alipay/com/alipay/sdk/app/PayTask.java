/*
 * Stand-in for the Alipay SDK (billing: no payment may be made from here). payV2 answers as Alipay does
 * when the user leaves the cashier without paying (resultStatus "6001"), unless a test has set another
 * answer with setAnswerForTest.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile Map<String, String> sAnswer = null;

    /** @param activity the activity the cashier would be shown over */
    public PayTask(Activity activity) {
    }

    /**
     * FOR TESTS ONLY: the answer that payV2 gives from now on (keys resultStatus, result, memo);
     * null restores the default answer, "6001" user cancelled.
     */
    public static void setAnswerForTest(Map<String, String> answer) {
        sAnswer = answer == null ? null : new HashMap<>(answer);
    }

    /**
     * The real call blocks until the cashier closes, so callers run it off the main thread; here
     * the answer comes at once.
     *
     * @param orderInfo        the signed order string from the app's server
     * @param isShowPayLoading whether to show a loading screen meanwhile
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        // This stub ignores orderInfo and shows nothing, whereas Alipay's payV2 opens its cashier
        // for the order.
        Map<String, String> answer = sAnswer;
        if (answer != null) {
            return new HashMap<>(answer);
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户取消");
        return result;
    }
}
