/*
 * Builds and checks the on-disk layout for React Native bundles under the app's internal files
 * directory. That layout is a react_native_bundles folder holding a base folder and a target
 * folder, and target holds one version.code folder per bundle. Folder getters chain through
 * getSubDir, which creates missing folders, so a null anywhere up the chain reaches every derived
 * path. The cause can be a missing parent, a failed mkdirs or a plain file in the way. File
 * getters only build paths and never create files. The copy helpers stream an asset or raw
 * resource into a file with Okio and report the result as a boolean instead of throwing.
 */
package com.valvario.school.update;

import android.content.Context;
import android.text.TextUtils;

import com.blankj.utilcode.util.FileUtils;
import com.orhanobut.logger.Logger;
import com.valvario.school.upgrade.utils.MD5Util;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class UpdateFiles {

  public static boolean isValidFile(File file) {
    return file != null && file.exists() && !file.isDirectory();
  }

  public static boolean isValidDir(File dir) {
    return dir != null && dir.exists() && dir.isDirectory();
  }

  /**
   * Returns the child folder, creating it and any missing parents; returns null when parent is
   * null, creation fails, or a non-directory already has that name.
   */
  private static File getSubDir(File parent, String subDirName) {
    if (parent == null) return null;
    File subDir = new File(parent, subDirName);
    if (!subDir.exists()) {
      return subDir.mkdirs() ? subDir : null;
    } else {
      return !subDir.isDirectory() ? null : subDir;
    }
  }

  private static File getSubDir(File parent, String subDirNamePre, String subDirNameAfter) {
    if (TextUtils.isEmpty(subDirNamePre) || TextUtils.isEmpty(subDirNameAfter)) return null;
    return getSubDir(parent, subDirNamePre + '.' + subDirNameAfter);
  }

  /**
   * Only builds the path; the file may or may not exist.
   */
  private static File getSubFile(File parent, String subFileName) {
    return parent == null ? null : new File(parent, subFileName);
  }

  private static File getBundlesDir(Context context) {
    // Root of the bundle tree; it is created on first use, so every folder getter below may create
    // folders as a side effect.
    return getSubDir(context.getApplicationContext().getFilesDir(), "react_native_bundles");
  }

  public static File getBaseDir(Context context) {
    return getSubDir(getBundlesDir(context), "base");
  }

  public static File getBaseFile(Context context, String bundleVersion, String bundleCode) {
    // Resolves to base/android.jsbundle, or null when the base folder cannot be obtained.
    return getSubFile(getBaseDir(context), "android.jsbundle");
  }

  public static File getTargetDir(Context context) {
    return getSubDir(getBundlesDir(context), "target");
  }

  public static File getTargetBundleDir(Context context,
      String bundleVersion, String bundleCode) {
    // Creates target/<version>.<code> on demand; null if either part is empty or the folder cannot
    // be made.
    return getSubDir(getTargetDir(context), bundleVersion, bundleCode);
  }

  public static File getTargetBundleFile(Context context,
      String bundleVersion, String bundleCode) {
    // Path of the merged bundle inside the version folder; null when that folder cannot be
    // obtained.
    return getSubFile(
        getTargetBundleDir(context, bundleVersion, bundleCode),
        "android.jsbundle"
    );
  }

  public static File getTargetBundleInfoFile(Context context,
      String bundleVersion, String bundleCode) {
    return getSubFile(
        getTargetBundleDir(context, bundleVersion, bundleCode),
        "android-bundle.json"
    );
  }

  public static File getTargetBundlePatchJSFile(Context context,
      String bundleVersion, String bundleCode) {
    return getSubFile(
        getTargetBundleDir(context, bundleVersion, bundleCode),
        "jsbundle.patch"
    );
  }

  public static File getTargetBundleResDir(Context context,
      String bundleVersion, String bundleCode, String bundleResDirName) {
    // Creates a resource folder such as raw inside the version folder, so copied resources keep
    // the folder names the bundle uses.
    return getSubDir(
        getTargetBundleDir(context, bundleVersion, bundleCode),
        bundleResDirName
    );
  }

  /**
   * 获取相对目录的相对文件
   */
  public static File getRelativeFile(File dir, String relativeFilePath) {
    // Requires an existing folder and a non-empty path; otherwise null.
    if (!isValidDir(dir)) return null;
    if (TextUtils.isEmpty(relativeFilePath)) return null;
    // Every "./" becomes "/", so "./img/a.png" gives "/img/a.png", and File resolves that leading
    // slash against dir, giving dir/img/a.png.
    return new File(dir, relativeFilePath.replace("./", "/"));
  }

  public static boolean isFileHashMatched(File file, String hash) {
    // An empty expected hash never matches, and the comparison with MD5Util's string is exact and
    // case-sensitive.
    if (TextUtils.isEmpty(hash)) return false;
    return hash.equals(MD5Util.getFileMD5(file));
  }

  public static File getClearDir(File dir) {
    if (dir == null || !dir.exists() || !dir.isDirectory()) {
      return null;
    }
    // Empties the folder but keeps it; returns null if any deletion fails, otherwise the same
    // folder.
    return !FileUtils.deleteAllInDir(dir) ? null : dir;
  }

  /**
   * 从 assets 的某 asset 复制到 toFilePath
   *
   * @param context 上下文
   * @param assetName asset 名，如 "android.jsbundle"
   * @param toFilePath 目标文件路径
   */
  public static boolean copyFileFromAssets(Context context,
      String assetName, String toFilePath) {
    BufferedSource source = null;
    BufferedSink sink = null;

    File toFile = new File(toFilePath);
    try {
      // An existing destination is kept as it is and counts as success, with only a log line.
      if (toFile.exists()) {
        Logger.t("UpdateFiles").i("Warn: toFile should not be exits. (" + toFile);
        return true;
      }

      // Any failure in opening the asset, creating the file or copying is caught below and turns
      // into false.
      source = Okio.buffer(Okio.source(context.getAssets().open(assetName)));

      sink = Okio.buffer(Okio.sink(toFile));
      source.readAll(sink);
      sink.close();
      source.close();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    } finally {
      // Runs on every path; on success the streams are already closed, so this mainly releases
      // them after an exception.
      try {
        if (source != null) source.close();
        if (sink != null) sink.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 如果 targetFileName 文件存在，不做处理；
   * 否则将 rawResId 资源 copy 至其中。
   *
   * @param context 上下文
   * @param rawResId 原始资源
   * @param targetDir 目标资源所在文件夹
   * @param targetFileName 目标资源文件名
   */
  public static boolean copyRawResourceIfFileNotExists(Context context,
      int rawResId, File targetDir, String targetFileName) {

    BufferedSource source = null;
    BufferedSink sink = null;

    File targetFile = new File(targetDir, targetFileName);
    // Only existence is checked, so the file's content is never compared with the resource.
    if (targetFile.exists()) return true;

    try {
      source = Okio.buffer(Okio.source(context.getResources().openRawResource(rawResId)));

      sink = Okio.buffer(Okio.sink(targetFile));
      source.readAll(sink);
      sink.close();
      source.close();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    } finally {
      try {
        if (source != null) source.close();
        if (sink != null) sink.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

}
