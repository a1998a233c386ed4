package com.qualatec.appframework.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the maker's own library (not served by any registry): facts about the installed app.
 */
public class ApkUtils {

    /**
     * The installed versionCode of this app, 0 when the package manager does not know it.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
