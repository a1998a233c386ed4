/*
 * Gives one fixed file in the public DCIM folder for camera captures, so each capture replaces the
 * last.
 */
package com.qualatec.essay.utils;

import android.os.Environment;

import java.io.File;

public class FileUtils {

    /** 相机拍照写入的文件 */
    public static File getCaptureFile() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "capture.jpg");
    }
}
