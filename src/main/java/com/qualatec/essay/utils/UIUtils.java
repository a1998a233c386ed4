/*
 * Shows a short toast through the application context, so callers need no activity.
 */
package com.qualatec.essay.utils;

import android.widget.Toast;

import com.qualatec.essay.MainApplication;

public class UIUtils {

    public static void showToast(String message) {
        Toast.makeText(MainApplication.getApplication(), message, Toast.LENGTH_SHORT).show();
    }
}
