/*
 * Downloads an APK on OkHttp's background thread and writes it to the download folder on external
 * storage. Back on the main thread, it opens the system package installer on the file and posts
 * EventInstallNewApk. A connection failure or a non-success status shows the network-error toast
 * instead.
 */
package com.qualatec.essay.manger;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.qualatec.essay.Constant;
import com.qualatec.essay.R;
import com.qualatec.essay.event.EventInstallNewApk;
import com.qualatec.essay.utils.UIUtils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import de.greenrobot.event.EventBus;

/**
 * 下载新版本 APK 并打开系统安装界面
 */
public class ApkDownloadManager {

    public static void download(final Context context, String url) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final File folder = new File(Environment.getExternalStorageDirectory(), Constant.FOLDER_APK_DOWNLOAD);
        // The file takes the URL's last path segment as its name, so a URL ending in
        // /apk/essay.apk saves as essay.apk, replacing any earlier file of that name.
        final File apkFile = new File(folder, Uri.parse(url).getLastPathSegment());
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.showToast(context.getString(R.string.error_net));
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // A non-success status closes the body and goes through onFailure, so the user
                // sees the same toast as for a connection error and no file is written.
                if (!response.isSuccessful()) {
                    response.body().close();
                    onFailure(response.request(), new IOException("HTTP " + response.code()));
                    return;
                }
                folder.mkdirs();
                FileOutputStream out = new FileOutputStream(apkFile);
                try {
                    out.write(response.body().bytes());
                } finally {
                    // The stream is closed even when the write throws, and the install step is
                    // posted only after a complete write.
                    out.close();
                }
                // Both the toast and the install go through the main looper, because these
                // callbacks run on an OkHttp thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        install(context, apkFile);
                    }
                });
            }
        });
    }

    private static void install(Context context, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        // NEW_TASK lets the installer start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        EventBus.getDefault().post(new EventInstallNewApk());
    }
}
