/*
 * Shared base activity that builds each screen's layout, holds back view setup until runtime
 * permissions are granted, manages EventBus registration and runs an app update check. onCreate
 * inflates a titled or untitled frame, fills its content area with the subclass layout, then calls
 * onInitData and, if permissions are present, onInitView; otherwise onInitView waits for
 * onRequestPermissionsResult. checkVersion posts to the update server and ends in
 * onCheckVersionComplete: directly, after the update dialog is cancelled, or after an install
 * event followed by the next onResume.
 */
package com.qualatec.essay.ui.base;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lidroid.xutils.ViewUtils;
import com.qualatec.appframework.util.ApkUtils;
import com.qualatec.essay.Constant;
import com.qualatec.essay.PermissionsChecker;
import com.qualatec.essay.R;
import com.qualatec.essay.data.ApkInfo;
import com.qualatec.essay.event.EventInstallNewApk;
import com.qualatec.essay.manger.ApkDownloadManager;
import com.qualatec.essay.net.http.OkHttpStack;
import com.qualatec.essay.ui.widgets.ConfirmCheckVersionDialog;
import com.qualatec.essay.utils.UIUtils;

import de.greenrobot.event.EventBus;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Update dialog from the last check that found a newer version; it is null until then, and
     * subclasses read it to dismiss it.
     */
    public ConfirmCheckVersionDialog dialog;
    private static final String TAG = BaseActivity.class.getSimpleName();
    private View mRootView;

    /**
     * Hook called when the update flow is over; it is empty here and is overridden to carry on
     * with startup.
     */
    protected void onCheckVersionComplete(){}



    private PermissionsChecker mPermissionsChecker; // 权限检测器

    private static final int REQUEST_PERMISSION = 1; // 请求码
    /**
     * True while a permission request is pending; it stops onCreate from calling onInitView before
     * the grant.
     */
    private boolean lacksPermission = false;
    /**
     * Set by the install event and cleared the first time onResume sees it.
     */
    private boolean installNewApk = false;

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, Constant.PERMISSIONS, REQUEST_PERMISSION);
    }

    /**
     * A single denial fails the whole set, while an empty array passes because the loop never
     * runs.
     */
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    private static final String PACKAGE_URL_SCHEME = "package:"; // 方案

    // 启动应用的设置
    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse(PACKAGE_URL_SCHEME + getPackageName()));
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // On a grant the deferred onInitView runs now; anything else, including a different
        // request code, opens this app's system settings page and closes the screen.
        if (requestCode == REQUEST_PERMISSION && hasAllPermissionsGranted(grantResults)) {
            lacksPermission = false;
            onInitView();
        } else {
            startAppSettings();
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //检查是否有权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mPermissionsChecker = new PermissionsChecker(this);
            if (mPermissionsChecker.lacksPermissions(Constant.PERMISSIONS)) {
                lacksPermission = true;
                requestPermissions();
            }
        }
        if (hasTitle()) {
            mRootView = getLayoutInflater().inflate(R.layout.activity_base_title, null);
        } else {
            mRootView = getLayoutInflater().inflate(R.layout.activity_base_notitle, null);
        }

        final FrameLayout contentFrame = mRootView.findViewById(R.id.content);

        // If getContentView returns zero, the content frame is left empty.
        if (contentFrame != null && getContentView() != 0) {
            // Inflate child activity layout
            getLayoutInflater().inflate(getContentView(), contentFrame);
        }

        // Now inject the entire layout.
        setContentView(mRootView);
        // Injection comes after setContentView so that annotated view fields can be found in the
        // full view hierarchy.
        ViewUtils.inject(this);
        // onInitData always runs before onInitView, and onInitView is skipped here while
        // permissions are pending.
        onInitData(savedInstanceState);
        if (!lacksPermission) {
            onInitView();
        }
    }

    public abstract void onInitView();

    public abstract void onInitData(Bundle savedInstanceState);

    @Override
    protected void onResume() {
        super.onResume();
        if (hasEventBus()) {
            // The isRegistered check stops repeated resumes from registering twice, and because
            // unregistering happens only in onDestroy, events also arrive while the activity is
            // paused.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }

        // Example: the user confirms an update, an EventInstallNewApk arrives, and on return to
        // this screen the flag is cleared and startup goes on as if the check had finished.
        if (installNewApk) {
            installNewApk = false;
            onCheckVersionComplete();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mQueue != null) {
            // Stops the queue that checkVersion created on first use, ending its dispatching along
            // with the activity.
            mQueue.stop();
        }
        if (hasEventBus()) {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        }
    }

    /**
     * 配置完成时回调
     */
    public void onConfigFinished() {

    }

    /**
     * 是否有工具栏
     *
     * @return
     */
    public boolean hasTitle() {
        return false;
    }

    /**
     * 是否使用EventBus
     * @return
     */
    public boolean hasEventBus(){
        return false;
    }

    /**
     * 获取根节点View
     *
     * @return
     */
    public View getRootView() {
        return mRootView;
    }

    /**
     * 获取内容节点资源文件
     *
     * @return
     */
    public abstract int getContentView();

    /**
     * 是否需要设置状态栏
     *
     * @return
     */
    public boolean isEnableBarTint() {
        return false;
    }


    private RequestQueue mQueue;

    public void checkVersion() {

        // The queue is created on the first call and reused by later checks.
        if (mQueue == null)
            mQueue = Volley.newRequestQueue(this, new OkHttpStack());
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "http://update-server.example/apkVersion/getVersionInfo",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // An empty or unreadable reply counts as no newer version.
                        if (!TextUtils.isEmpty(response)) {
                            Gson gson = new Gson();
                            ApkInfo apkInfo = null;
                            try {
                                apkInfo = gson.fromJson(response, ApkInfo.class);
                            } catch (JsonParseException e) {
                            }
                            // Example: an installed version code of 5 against a server versionCode
                            // of 6 shows the dialog, while 6 or higher, or a reply Gson could not
                            // parse, completes the check.
                            int currentVersionCode = ApkUtils.getVersionCode(BaseActivity.this);
                            if (apkInfo != null && currentVersionCode < apkInfo.versionCode) {
                                showVersionConfirm(apkInfo.appUpdateUrl, apkInfo.updateInfo);
                            } else {
                                onCheckVersionComplete();
                            }
                        } else {
                            onCheckVersionComplete();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message = getString(R.string.error_net);
                UIUtils.showToast(message);
                // Offline, the next connect event checks again; online, the server itself failed.
                NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    onCheckVersionComplete();
                }
            }
        });
        mQueue.add(stringRequest);
    }

    private void showVersionConfirm(String versionUrl, String updateInfo) {

        dialog = ConfirmCheckVersionDialog.newInstance(versionUrl,
                updateInfo);

        dialog.listener = new ConfirmCheckVersionDialog.ConfirmCheckVersionDialogListener() {
            @Override
            public void onConfirm(String apkUrl) {
                // Confirming does not call onCheckVersionComplete; the flow carries on through
                // installNewApk in onResume.
                ApkDownloadManager.download(BaseActivity.this, apkUrl);
            }

            @Override
            public void onCancel() {
                //不升级，继续后续流程
                onCheckVersionComplete();
            }
        };
        dialog.show(getFragmentManager(), "updateconfirm");
    }

    public void onEventMainThread(EventInstallNewApk event) {
        // Delivered only when the subclass's hasEventBus returns true, since registration depends
        // on it.
        installNewApk = true;
    }
}
