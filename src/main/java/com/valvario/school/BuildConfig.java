package com.valvario.school;

public final class BuildConfig {

    /**
     * 此变量用于标识 是否是自动化测试 Apk。
     */
    public static final Boolean AT_TEST = Boolean.FALSE;

}
