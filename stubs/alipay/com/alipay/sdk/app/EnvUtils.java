/* Stand-in for the Alipay SDK (billing, not to be reached from here): which Alipay environment payments go to. */
package com.alipay.sdk.app;

public class EnvUtils {

    public enum EnvEnum {
        ONLINE,
        SANDBOX
    }

    private static volatile EnvEnum sEnv = EnvEnum.ONLINE;

    public static void setEnv(EnvEnum env) {
        sEnv = env;
    }

    public static EnvEnum getEnv() {
        return sEnv;
    }
}
