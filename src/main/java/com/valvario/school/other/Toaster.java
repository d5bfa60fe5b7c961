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
        // Toasts must be made and shown on the main looper, so other threads post both there.
        Runnable toast = () -> Toast.makeText(MainApplication.getContext(), message,
                longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        if (Looper.getMainLooper() == Looper.myLooper()) {
            toast.run();
        } else {
            new Handler(Looper.getMainLooper()).post(toast);
        }
    }
}
