/*
 * Compares dot-separated numeric bundle versions for the update code.
 */
package com.valvario.school.update;

import android.text.TextUtils;

import com.orhanobut.logger.Logger;

public class UpdateUtils {

  /*
   * 按 "." 分段逐段比较数字，newVersion 更大时返回 true
   */
  public static boolean isBiggerBundleVersion(String newVersion, String priVersion) {
    Logger.t("UpdateUtils").i(
        "isBiggerBundleVersion: newVersion = %s, newVersion = %s",
        newVersion, priVersion
    );

    // An empty new version is never bigger, while any non-empty version beats an empty previous
    // one.
    if (TextUtils.isEmpty(newVersion)) {
      return false;
    } else if (TextUtils.isEmpty(priVersion)) {
      return true;
    }

    try {
      String[] newVersions = newVersion.split("\\.");
      String[] priVersions = priVersion.split("\\.");
      int commonLength = Math.min(newVersions.length, priVersions.length);
      for (int i = 0; i < commonLength; i++) {
        // Segments compare as numbers, so "1.10" beats "1.9". A non-numeric or overflowing segment
        // throws, and that is caught below and gives false.
        int newNum = Integer.parseInt(newVersions[i]);
        int priNum = Integer.parseInt(priVersions[i]);
        if (newNum != priNum) {
          return newNum > priNum;
        }
      }
      return newVersions.length > commonLength;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

}
