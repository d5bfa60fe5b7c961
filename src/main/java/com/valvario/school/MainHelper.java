/*
 * Process-wide holder for an auth flag string; getAuthFlag returns an empty string when the flag
 * is unset or empty.
 */
package com.valvario.school;

import android.text.TextUtils;

public class MainHelper {

  /** Auth 标识 */
  private static String sAuthFlag;

  public static void setAuthFlag(String authFlag) {
    MainHelper.sAuthFlag = authFlag;
  }

  public static String getAuthFlag() {
    if (TextUtils.isEmpty(sAuthFlag)) {
      return "";
    }
    return sAuthFlag;
  }
}
