/*
 * Holds app-wide constants: the runtime permissions requested, a version-check endpoint, the
 * folder name for downloaded APKs, and a preset jump URL.
 */
package com.qualatec.essay;

import android.Manifest;

public class Constant {

    public static final String[] PERMISSIONS = { Manifest.permission.CAMERA ,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    public static final String CHECK_VERSION_URL = "http://updates.example/apkVersion/getVersionInfo";
    public static final String FOLDER_APK_DOWNLOAD = "apk_download";

    public static final String MIAOBI_JUMP_URL = "http://sso.example/hnedu/ssologin_h5_lsmb?userMobile=&name=%E6%B5%8B%E8%AF%95%E8%80%81%E5%B8%889";

}
