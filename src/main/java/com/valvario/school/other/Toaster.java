package com.valvario.school.other;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.valvario.school.MainApplication;

/**
 * Shows a toast from any thread using the application context.
 */
public class Toaster {
    public static void show(String message, boolean longDuration) {
        Toast toast = Toast.makeText(MainApplication.getContext(), message,
                longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        // Toasts must be shown on the main looper, so other threads post the show there.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            toast.show();
        } else {
            new Handler(Looper.getMainLooper()).post(toast::show);
        }
    }
}
