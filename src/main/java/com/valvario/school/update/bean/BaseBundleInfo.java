/*
 * Holds a bundle's code, version, supported app version, patch bundle configs and a time. Only
 * code and version have getters; the other fields are read only through toString.
 */
package com.valvario.school.update.bean;

import java.util.List;

public class BaseBundleInfo {
    private String bundleCode;
    private String bundleVersion;
    private String supportAppVersion;
    private List<Object> supportPatchBundleConfigs;
    private String time;

    public String getBundleCode() {
        return bundleCode;
    }

    public String getBundleVersion() {
        return bundleVersion;
    }

    @Override
    public String toString() {
        return "AndroidBundleInfo{" +
                "bundleCode=" + bundleCode +
                ", bundleVersion='" + bundleVersion + '\'' +
                ", supportAppVersion='" + supportAppVersion + '\'' +
                ", supportPatchBundleConfigs=" + supportPatchBundleConfigs +
                ", time='" + time + '\'' +
                '}';
    }
}
