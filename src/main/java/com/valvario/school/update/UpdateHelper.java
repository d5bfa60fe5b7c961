/*
 * Performs the file-level steps of a bundle update. It verifies the RSA signature of a downloaded
 * manifest and reads bundle manifests from assets or from a target folder. It copies the packaged
 * bundle and its drawable and raw resources into a target folder and applies a binary patch to the
 * base bundle. It also deletes target folders that are not newer than a given version. Paths come
 * from UpdateFiles and version comparison from UpdateUtils, and results are reported as false or
 * null rather than exceptions in most methods.
 */
package com.valvario.school.update;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.google.gson.stream.JsonReader;
import com.orhanobut.logger.Logger;
import com.valvario.school.update.bean.BaseBundleInfo;
import com.valvario.school.update.bean.SignEntity;
import com.valvario.school.update.bean.TargetBundleInfo;
import com.valvario.school.upgrade.utils.MD5Util;
import com.ywl5320.bspatchywl5320.BsPatchYwl5320Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class UpdateHelper {

    /*--------------------------------------------------------------------------------------------*/
    //  验证 RSA
    /*--------------------------------------------------------------------------------------------*/

    private static boolean verify(String value, String sign) {
        try {
            // Checks a Base64 SHA256withRSA signature over the UTF-8 bytes of value with the
            // public key embedded below; any error, such as a null argument or malformed Base64,
            // yields false.
            KeyFactory factory = KeyFactory.getInstance("RSA");
            byte[] rsaPublicKey = Base64.decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDdOZsQFligdiuWvMaBm5goGVB5dGOTHx4quVqqzsR3LfLQM3//1UiEBJkfy5TnyoiD9vrCUKqCGeJFpI5yh4KCadxtZc1eTAI4V2FJW4lmgVhYnkWPKdK0GFFxvm9G14kQBLK8IAwS5HRFaM72Ol7GWnqm8jPFVt5qhnDx3tqWSwIDAQAB",
                    Base64.DEFAULT);

            // X509EncodedKeySpec expects the key as a DER-encoded SubjectPublicKeyInfo, which is
            // how the embedded bytes are read.
            PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(rsaPublicKey));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            signature.update(value.getBytes("UTF-8"));

            return signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static SignEntity readSignEntity(File signFile) {
        try {
            // Returns null when the file is missing, is a directory, or cannot be read or parsed.
            if (!signFile.exists() || signFile.isDirectory()) return null;
            try (JsonReader jsonReader = new JsonReader(
                    new InputStreamReader(new FileInputStream(signFile), "UTF-8")
            )) {
                return GsonUtils.getGson().fromJson(jsonReader, SignEntity.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A folder passes only if android-bundle.json and sign.json both exist as files and the
     * signature in sign.json verifies over the MD5 string of android-bundle.json.
     */
    public static boolean checkSignOfHashFile(File hashFileRootDir) {
        if (!hashFileRootDir.exists() || !hashFileRootDir.isDirectory()) {
            return false;
        }

        File hashFile = new File(hashFileRootDir, "android-bundle.json");
        if (!hashFile.exists() || hashFile.isDirectory()) {
            return false;
        }
        File signFile = new File(hashFileRootDir, "sign.json");
        if (!signFile.exists() || signFile.isDirectory()) {
            return false;
        }

        // The signed value is this hash string, not the file bytes, so any change to the manifest
        // changes the hash and fails verification.
        String hashFileHash = MD5Util.getFileMD5(hashFile);
        SignEntity signEntity = readSignEntity(signFile);

        if (signEntity == null) {
            return false;
        }
        // A null signature value or a null hash throws inside verify's try block and so gives
        // false.
        return UpdateHelper.verify(hashFileHash, signEntity.getValue());
    }

    /*--------------------------------------------------------------------------------------------*/
    //  版本更新 BundleInfo 基础能力
    /*--------------------------------------------------------------------------------------------*/

    /* 解析 assets://android-bundle.json，转为 BaseBundleInfo */
    public static BaseBundleInfo parseAssetsBundleInfo(Context context) {
        // Reads the manifest packaged in the APK assets; any failure, such as a missing asset or
        // bad JSON, is logged and gives null.
        try (InputStream input = context.getAssets().open("android-bundle.json");
             JsonReader jsonReader = new JsonReader(new InputStreamReader(input, "UTF-8"))) {
            return GsonUtils.getGson().fromJson(jsonReader, BaseBundleInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.t("UpdateHelper").e("getAssetsBundleInfo", e);
        }
        return null;
    }

    /* 从 assets://android-bundle.json 得到 bundleVersion */
    public static String getAssetsBundleVersion(Context context) {
        BaseBundleInfo bundleInfo = parseAssetsBundleInfo(context);
        // Gives an empty string rather than null when the manifest cannot be read.
        return bundleInfo == null ? "" : bundleInfo.getBundleVersion();
    }

    /*--------------------------------------------------------------------------------------------*/
    //  差分更新 TargetBundleInfo 基础能力
    /*--------------------------------------------------------------------------------------------*/

    /* 解析 xxx/targetDir/android-bundle.json */
    public static TargetBundleInfo parseTargetBundleInfo(File infoFile) {
        try {
            // A missing file is logged at info level and gives null without an exception.
            if (infoFile != null && infoFile.exists() && !infoFile.isDirectory()) {
                try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(infoFile.getAbsolutePath()), "UTF-8"))) {
                    return GsonUtils.getGson().fromJson(reader, TargetBundleInfo.class);
                }
            } else {
                Logger.t("UpdateHelper").i("最新目标 BundleInfo 文件不存在");
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.t("UpdateHelper").e("getLocalBundleInfo", e);
        }
        return null;
    }

    /* 解析 xxx/targetDir/bundleVersion.bundleCode/android-bundle.json */
    public static TargetBundleInfo parseTargetBundleInfo(Context context,
                                                         String bundleVersion, String bundleCode) {
        // Resolving this path creates target/<version>.<code> if it is not there yet.
        File bundleInfoFile = UpdateFiles.getTargetBundleInfoFile(context,
                bundleVersion, bundleCode);
        return parseTargetBundleInfo(bundleInfoFile);
    }

    /* 拷贝 assets://android.jsbundle 至 @param toBundleDir 的 android.jsbundle */
    public static boolean copyBundleFileToDir(Context context, File toBundleDir) {
        // The destination is toBundleDir/android.jsbundle, and a file already there is kept and
        // counts as success.
        if (!UpdateFiles.isValidDir(toBundleDir))
            return false;

        String toFilePath = toBundleDir.getAbsolutePath() + File.separator + "android.jsbundle";
        return UpdateFiles.copyFileFromAssets(
                context,
                "android.jsbundle",
                toFilePath
        );
    }

    /**
     * 拷贝 bundle 引用的 drawable/raw 资源至 target 资源目录
     */
    @SuppressLint("DiscouragedApi")
    public static boolean copyBundleAssetsToTarget(
            Context context,
            String bundleVersion,
            String bundleCode,
            TargetBundleInfo targetBundleInfo
    ) {
        // This check also creates the version folder if it does not exist yet, so in practice it
        // fails only when the folder cannot be made or no manifest is given.
        if (!UpdateFiles.isValidDir(UpdateFiles.getTargetBundleDir(context,
                bundleVersion, bundleCode))
                || targetBundleInfo == null) {
            Log.i("UpdateHelper", "copyBundleAssetsToTarget both dir and bundleInfo empty");
            return false;
        }

        Resources resources = context.getResources();

        // Each listed asset is matched to a packaged resource by folder and name. The loop returns
        // false at the first asset that cannot be handled, and files copied before it stay on
        // disk.
        for (TargetBundleInfo.ItemMeta assetMeta : targetBundleInfo.getBundleAssetMetas()) {
            TargetBundleInfo.ItemMetaDetails assetDetails = assetMeta.getDetails();
            if (assetDetails == null) {
                Log.i("UpdateHelper", "copyBundleAssetsToTarget details null");
                return false; // bundle 私有异常，立即终止
            }

            int resourceID = 0;
            // Any dirName starting with drawable, such as drawable-mdpi, is looked up as a
            // drawable and only an exact "raw" as raw. Other names are logged and keep id 0, so
            // they are skipped below.
            if (assetDetails.dirName.startsWith("drawable")) {
                resourceID = resources.getIdentifier(assetDetails.resName,
                        "drawable",
                        context.getPackageName());
            } else if (assetDetails.dirName.equals("raw")) {
                resourceID = resources.getIdentifier(assetDetails.resName,
                        "raw",
                        context.getPackageName());
            } else {
                Log.w("UpdateHelper", "Unknown or wrong dirName: " + assetDetails.path);
            }
            // getIdentifier returns 0 when no resource matches, so assets that are not packaged in
            // the APK are skipped without failing.
            if (resourceID == 0) {
                continue; // 资源不存在，忽略
            }

            File resSubDir = UpdateFiles.getTargetBundleResDir(context,
                    bundleVersion, bundleCode, assetDetails.dirName);
            if (!UpdateFiles.isValidDir(resSubDir)) {
                return false; // bundle 私有异常，立即终止
            }

            // Existing files are kept, so running this again after a partial failure copies only
            // what is missing.
            boolean success = UpdateFiles.copyRawResourceIfFileNotExists(
                    context,
                    resourceID, resSubDir,
                    assetDetails.fileName);
            if (!success) {
                Log.i("UpdateHelper", "copyBundleAssetsToTarget failed: " + assetDetails.path);
                return false; // bundle 私有异常，立即终止
            }
        }

        return true;
    }

    /* 合并 base/android.jsbundle 与 targetDir/jsbundle.patch 至 targetDir/android.jsbundle */
    public static boolean patchBundleFileToTarget(Context context,
                                                  String baseVersion, String baseCode,
                                                  String targetVersion, String targetCode) {
        File baseBundleFile = UpdateFiles.getBaseFile(context, baseVersion, baseCode);
        // The base bundle and the patch must both exist as plain files before patching starts.
        if (!UpdateFiles.isValidFile(baseBundleFile))
            return false;

        File patchFile = UpdateFiles.getTargetBundlePatchJSFile(context,
                targetVersion, targetCode);
        if (!UpdateFiles.isValidFile(patchFile))
            return false;

        File targetBundleFile = UpdateFiles.getTargetBundleFile(context,
                targetVersion, targetCode);

        // If a merged bundle already exists, the merge is not run and false is returned, so a
        // patch is never applied over an earlier result.
        if (UpdateFiles.isValidFile(targetBundleFile)) {
            return false;
        } else if (targetBundleFile != null) {
            // Arguments are the base bundle, the output path and the patch; a result of 0 counts
            // as success and any other value as failure.
            int mergeResult = BsPatchYwl5320Util.getInstance()
                    .bsPatch(
                            baseBundleFile.getAbsolutePath(),
                            targetBundleFile.getAbsolutePath(),
                            patchFile.getAbsolutePath()
                    );
            return mergeResult == 0;
        } else {
            return false;
        }
    }

    /**
     * 删除被最新Target替换掉过时的target目录
     */
    public static void removeOutDateTargetBundles(Context context, String bundleVersion, String bundleCode) {
        if (TextUtils.isEmpty(bundleVersion) || TextUtils.isEmpty(bundleCode)) {
            return;
        }
        String targetVersionAndCode = bundleVersion + "." + bundleCode;
        if (targetVersionAndCode.length() != 7) {
            return;
        }
        try {
            File targetDir = UpdateFiles.getTargetDir(context);
            if (!UpdateFiles.isValidDir(targetDir)) {
                return;
            }
            // listFiles gives null on an IO error, which ends the cleanup without deleting
            // anything.
            File[] targetDirFiles = targetDir.listFiles();
            if (targetDirFiles == null) {
                return;
            }
            for (File targetDirFile : targetDirFiles) {
                if (UpdateFiles.isValidDir(targetDirFile)) {
                    String targetDirFileName = targetDirFile.getName();
                    // A subdirectory whose name is not 7 characters is skipped.
                    if (targetDirFileName.length() != 7) {
                        continue;
                    }
                    // A name that does not parse as dot-separated numbers compares as not bigger,
                    // so it is deleted too.
                    if (!UpdateUtils.isBiggerBundleVersion(targetDirFileName, targetVersionAndCode)) {
                        // target目录文件名组成 => targetDirFileName: version + "." + code (7)
                        boolean delResult = FileUtils.delete(targetDirFile);
                        Log.i("UpdateHelper",
                                "remove out-date target ("
                                        + targetDirFileName + ") success ? "
                                        + delResult);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
