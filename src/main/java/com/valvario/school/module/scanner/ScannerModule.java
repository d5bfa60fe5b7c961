package com.valvario.school.module.scanner;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Biometric authentication for JS. The module name and the error codes of AuthCallback are those
 * of the react-native-fingerprint-scanner JS API: success resolves true, an error rejects with the
 * code.
 */
public class ScannerModule extends ReactContextBaseJavaModule {

    public ScannerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // The JS library looks up this module by this name, so the name must stay as it is.
        return "ReactNativeFingerprintScanner";
    }

    @ReactMethod
    public void authenticate(final String title, final String subtitle, final String description,
                             final String cancelButton, final Promise promise) {
        // The cast relies on the current activity being a FragmentActivity, which BiometricPrompt
        // needs; ReactActivity is one.
        final FragmentActivity activity = (FragmentActivity) getCurrentActivity();
        if (activity == null) {
            // This is the same unknown-error code that AuthCallback uses for the JS API.
            promise.reject("FingerprintScannerUnknownError", "The current activity is null.");
            return;
        }
        // The prompt shows a fragment, so it is started on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When device credentials are not allowed, the builder requires negative button
                // text; a null or empty cancelButton makes build throw.
                BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(title)
                        .setSubtitle(subtitle)
                        .setDescription(description)
                        .setNegativeButtonText(cancelButton)
                        .build();
                BiometricPrompt biometricPrompt = new BiometricPrompt(activity,
                        ContextCompat.getMainExecutor(activity), new AuthCallback(promise));
                biometricPrompt.authenticate(promptInfo);
            }
        });
    }
}
