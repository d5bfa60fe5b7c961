/*
 * Turns the callbacks of one BiometricPrompt session into the outcome of a single React Native
 * promise. A successful authentication resolves it with true; an error rejects it with a string
 * code chosen by biometricPromptErrName and the fixed message "Biometrics". An attempt that is not
 * recognised settles nothing, so the prompt can keep trying and the promise waits for a later
 * success or error.
 */
package com.valvario.school.module.scanner;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;

import com.facebook.react.bridge.Promise;
import com.orhanobut.logger.Logger;

public class AuthCallback extends BiometricPrompt.AuthenticationCallback {

    private Promise mPromise;

    public AuthCallback(Promise promise) {
        mPromise = promise;
    }

    @Override
    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        Logger.t("AuthCallback").i("onAuthenticationError: errorCode = %s, errString = %s", errorCode, errString);
        // The first argument is the code and the second the message; for example ERROR_LOCKOUT
        // rejects with code "DeviceLocked".
        mPromise.reject(biometricPromptErrName(errorCode), "Biometrics");
    }

    @Override
    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        Logger.t("AuthCallback").i("onAuthenticationSucceeded");
        mPromise.resolve(true);
    }

    @Override
    public void onAuthenticationFailed() {
        // Called when a biometric was read but not recognised; the promise stays pending.
        super.onAuthenticationFailed();
    }

    private String biometricPromptErrName(int errorCode) {
        switch (errorCode) {
            case BiometricPrompt.ERROR_HW_UNAVAILABLE:
                return "FingerprintScannerNotAvailable";
            case BiometricPrompt.ERROR_CANCELED:
                return "SystemCancel";
            case BiometricPrompt.ERROR_TIMEOUT:
                return "AuthenticationTimeout";
            case BiometricPrompt.ERROR_NO_SPACE:
                return "DeviceOutOfMemory";
            case BiometricPrompt.ERROR_LOCKOUT:
                return "DeviceLocked";
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                return "DeviceLockedPermanent";
            // The system's user-cancel code maps to "UserFallback", while the negative button
            // below maps to "UserCancel".
            case BiometricPrompt.ERROR_USER_CANCELED:
                return "UserFallback";
            case BiometricPrompt.ERROR_NO_BIOMETRICS:
                return "FingerprintScannerNotEnrolled";
            case BiometricPrompt.ERROR_HW_NOT_PRESENT:
                return "FingerprintScannerNotSupported";
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                return "UserCancel";
            case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:
                return "PassCodeNotSet";
            case BiometricPrompt.ERROR_VENDOR:
                return "HardwareError";
            case BiometricPrompt.ERROR_UNABLE_TO_PROCESS:
                return "AuthenticationProcessFailed";
            // Any error code not listed above falls back to this generic name.
            default:
                return "FingerprintScannerUnknownError";
        }
    }
}
