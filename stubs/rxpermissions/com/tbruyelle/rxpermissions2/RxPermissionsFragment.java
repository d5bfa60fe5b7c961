/*
 * Part of the stand-in for RxPermissions (not served by any Maven registry): the headless fragment that
 * asks the system for permissions and hands the answer back.
 */
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Checks which permissions are missing, asks the system only for those through the activity-result
 * API, and reports one Permission for the whole group, named by all the names joined with ", " and
 * granted only if every one is; the library's fragment instead reports each permission separately.
 */
public class RxPermissionsFragment extends Fragment {

    interface Callback {
        void onResult(Permission permission);
    }

    private final ActivityResultLauncher<String[]> launcher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> result) {
                    onPermissionsResult(result);
                }
            });

    private String[] pendingPermissions;
    private Callback pendingCallback;

    void request(String[] permissions, Callback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onResult(new Permission(join(permissions), true, false));
            return;
        }
        pendingPermissions = permissions;
        pendingCallback = callback;
        launcher.launch(missing.toArray(new String[0]));
    }

    private void onPermissionsResult(Map<String, Boolean> result) {
        String[] permissions = pendingPermissions;
        Callback callback = pendingCallback;
        pendingPermissions = null;
        pendingCallback = null;
        if (callback == null) {
            return;
        }
        boolean granted = true;
        boolean rationale = false;
        for (String permission : permissions) {
            if (Boolean.TRUE.equals(result.get(permission)) || isGranted(permission)) {
                continue;
            }
            granted = false;
            if (shouldShowRequestPermissionRationale(permission)) {
                rationale = true;
            }
        }
        callback.onResult(new Permission(join(permissions), granted, rationale));
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static String join(String[] permissions) {
        StringBuilder sb = new StringBuilder();
        for (String permission : permissions) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(permission);
        }
        return sb.toString();
    }
}
