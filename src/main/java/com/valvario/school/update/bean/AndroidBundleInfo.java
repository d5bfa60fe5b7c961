/*
 * Holds the description of one Android bundle: platform, version and code, the MD5 of its zip, the
 * minimum app version, a change description, packer time and the bundle versions it can patch.
 * Only bundleVersion, bundleCode and bundleZipMD5 have accessors here, and toString prints every
 * field.
 */
package com.valvario.school.update.bean;

import java.util.List;

public class AndroidBundleInfo {
    private String platform;
    private String bundleVersion;
    /**
     * Kept as a string; VersionManager.isNewBundleCode compares such codes as integers.
     */
    private String bundleCode;
    private String bundleZipMD5;
    private String minSupportAppVersion;
    private String changeDescription;
    private String packerTime;
    private List<String> supportPatchBundleVersions;

    public String getBundleVersion() {
        return bundleVersion;
    }

    public void setBundleVersion(String bundleVersion) {
        this.bundleVersion = bundleVersion;
    }

    public String getBundleCode() {
        return bundleCode;
    }

    public void setBundleZipMD5(String bundleZipMD5) {
        this.bundleZipMD5 = bundleZipMD5;
    }

    @Override
    public String toString() {
        return "AndroidBundleInfo{" +
                "platform='" + platform + '\'' +
                ", bundleVersion='" + bundleVersion + '\'' +
                ", bundleCode='" + bundleCode + '\'' +
                ", bundleZipMD5='" + bundleZipMD5 + '\'' +
                ", minSupportAppVersion='" + minSupportAppVersion + '\'' +
                ", supportPatchBundleVersions=" + supportPatchBundleVersions +
                ", changeDescription='" + changeDescription + '\'' +
                ", packerTime='" + packerTime + '\'' +
                '}';
    }
}
