/*
 * Shows a web page in a bridge-enabled WebView, taking the address and optional title from intent
 * extras, and registers named handlers that answer page calls with small JSON strings. Loading
 * progress is kept on a 0–1000 scale: a timer adds fake progress until the WebView reports real
 * progress, and the larger of the two is shown. When the page asks for a file, one pending
 * callback is stored, an action sheet offers camera or gallery, and every path through
 * onActivityResult or a cancel answers and clears that callback. Back keys go through page history
 * first; with no history, a second back press within two seconds closes the activity.
 */
package com.qualatec.essay.jsbridge;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.qualatec.appframework.tools.Check;
import com.qualatec.essay.MainApplication;
import com.qualatec.essay.R;
import com.qualatec.essay.ui.TitleActivity;
import com.qualatec.essay.ui.widgets.ActionSheet;
import com.qualatec.essay.ui.widgets.ProgressWebView;
import com.qualatec.essay.utils.FileUtils;
import com.qualatec.essay.utils.RealPathUtil;
import com.qualatec.essay.utils.UIUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class WebActivity extends TitleActivity implements BridgeWebView.IWebViewCallback {
    private static final String TAG = WebActivity.class.getSimpleName();


    /**
     * Matches the progress bar maximum set in onInitView; onProgressChanged scales the WebView's
     * 0–100 by 10 onto this range.
     */
    public static final int MAX_PROGRESS = 1000;
    /**
     * Upper limit for the fake timer progress, so only a real report of 100% brings the bar to
     * MAX_PROGRESS and hides it.
     */
    public static final int MAX_LOADING_PROGRESS = 900;

    public static final String URL_KEY   = "URL";
    public static final String URL_TITLE = "TITLE";

    /**
     * Filled through the ViewInject annotation and used in onDestroy to detach the WebView before
     * it is destroyed.
     */
    @ViewInject(R.id.webView_container)
    FrameLayout mContainer;

    private ProgressWebView mWebView;
    /**
     * Set in onReceivedError so the retry button can load this address when the WebView has no
     * current URL to reload.
     */
    private String mFailingUrl;
    private LinearLayout mErrorView;

    /**
     * Request codes that let onActivityResult tell a camera result from a gallery result.
     */
    private static final int REQ_CAMERA = 2;
    private static final int REQ_CHOOSE = 3;

    /**
     * Single-URI callback from the openFileChooser path; uploadUriCallBack and afterChoosePic
     * serve this one before mFilePathCallback.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Photo target created in openCamera and kept until onActivityResult, which judges the
     * camera's success by whether imageFile exists.
     */
    private Uri cameraUri;
    private File imageFile;

    /**
     * URI-array callback from onShowFileChooser; it is set to null after each answer so the next
     * request can be stored.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    private ActionSheet mActionSheet;

    /**
     * Fake progress on the 0–1000 scale, raised by 2 for each timer tick and reset to 0 when the
     * bar reaches MAX_PROGRESS.
     */
    private int loadingProgress = 0;
    /**
     * One subscriber reused for every load; showProgress subscribes it on a progress of 0 and
     * unsubscribes it on any later value.
     */
    private Subscriber<Long> loadingSubscriber;

    /**
     * @param context 上下文
     * @param url     网页地址
     */
    public static void startWebActivity(Context context, String url) {
        // Without a title extra, onInitTitle falls back to the loading-title string resource.
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(URL_KEY, url);
        context.startActivity(intent);
    }

    /**
     * Holds the most recently created activity, until it is destroyed, so the static clearCache can
     * reach its WebView.
     */
    private static WebActivity instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }
    public static void clearCache(){

        // The true argument also clears the disk cache; nothing happens when no activity is live
        // or its WebView is not yet set.
        if(instance!=null && instance.mWebView!=null){
            instance.mWebView.clearCache(true);
        }
    }

    /**
     * @param context 上下文
     * @param url     网页地址
     * @param title   标题
     */
    public static void startWebActivity(Context context, String url, String title) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(URL_TITLE, title);
        context.startActivity(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onInitView() {
        super.onInitView();
        mWebView = findViewById(R.id.webView);
        initErrorView();

        if (mWebView != null) {
            // Runs only on API levels 11 through 16, above GINGERBREAD_MR1 and below
            // JELLY_BEAN_MR1, where fixWebView removes the built-in searchBoxJavaBridge_
            // interface.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                fixWebView();
            }
            mWebView.setDefaultHandler(new DefaultHandler());
            mWebView.setWebChromeClient(new CustomChromeClient());

            // Handlers are registered before loadUrl below, so they already exist when the page
            // starts to run.
            registerHandler();

            mWebView.getSettings().setUseWideViewPort(true); // 打开WebView的特性功能

            mWebView.getSettings().setLoadWithOverviewMode(true); // 设置WebView加载网页适应屏幕大小
            mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            mWebView.getSettings().setDomStorageEnabled(true);

            // 1024 * 1024 * 8 = 8,388,608 bytes of application cache, stored under the app's cache
            // directory set next.
            mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
            String     appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
            mWebView.getSettings().setAppCachePath(appCachePath);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setAppCacheEnabled(true);
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); // 缓冲模式

            loadUrl();
        }
        loadingSubscriber = new Subscriber<Long>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Long aLong) {
                // Each tick comes 20 ms after the last; starting at 0, the 450 ticks allowed by
                // take reach 900 after about 9 seconds, and min keeps any higher start at 900.
                loadingProgress = loadingProgress + 2;
                mWebView.getProgressBar().setProgress(Math.min(MAX_LOADING_PROGRESS, loadingProgress));
            }
        };
        // Gives the bar the same 0–1000 scale that showProgress and the timer use.
        mWebView.getProgressBar().setMax(MAX_PROGRESS);
    }

    private void initErrorView() {
        mErrorView = findViewById(R.id.webview_error_view);
        Button retryBtn = mErrorView.findViewById(R.id.webview_retry_btn);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When the WebView has no current URL, reload has nothing to repeat, so the failed
                // address is loaded directly.
                if (mWebView.getUrl() == null) {
                    mWebView.loadUrl(mFailingUrl);
                } else
                    mWebView.reload();

                // Hidden at once; onReceivedError shows it again if the retry fails too.
                mErrorView.setVisibility(View.GONE);
            }
        });
    }

    private void registerHandler() {

        // Each handler ignores the incoming data: getUserInfo replies {"ret":true}, getUserToken
        // and getQUA reply {"ret":true,"data":{}}, and setNavigationButtonsHidden replies
        // {"ret":true,"data":""}.
        mWebView.registerHandler("getUserInfo", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                JSONObject json = new JSONObject();
                try {
                    json.put("ret", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                function.onCallBack(json.toString());
            }

        });

        mWebView.registerHandler("getUserToken", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                JSONObject json = new JSONObject();
                try {
                    json.put("ret", true);

                    JSONObject dataJson = new JSONObject();
                    json.put("data", dataJson);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                function.onCallBack(json.toString());
            }

        });

        mWebView.registerHandler("getQUA", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                JSONObject json = new JSONObject();
                try {
                    json.put("ret", true);

                    JSONObject dataJson = new JSONObject();
                    json.put("data", dataJson);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                function.onCallBack(json.toString());
            }

        });


        mWebView.registerHandler("setNavigationButtonsHidden", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                JSONObject json = new JSONObject();
                try {
                    json.put("ret", true);
                    json.put("data", "");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                function.onCallBack(json.toString());
            }

        });

        // After the handlers are in place, the string "init finish" is sent to the page.
        mWebView.send("init finish");
        // Routes the page start, finish and error callbacks to the methods of this activity below.
        mWebView.setWebViewCallback(this);


    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void fixWebView() {
        mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that loadUrl, which reads getIntent, sees the new URL
        // rather than the one the activity started with.
        setIntent(intent);
        loadUrl();
    }

    private void loadUrl() {
        String url = getIntent().getStringExtra(URL_KEY);
        // A missing or empty URL extra loads nothing and leaves the current page in place.
        if (mWebView != null && Check.isNotEmpty(url))
            // 加载需要显示的网页
            mWebView.loadUrl(url);
    }

    @Override
    public int getContentView() {
        return R.layout.activity_web;
    }

    @Override
    public void onInitTitle() {
        String title = getIntent().getStringExtra(URL_TITLE);
        if (Check.isNotEmpty(title))
            setTitleText(title);
        else
            setTitleID(R.string.web_loading_title);
        // The back button starts hidden; updateTitleBackBtn shows it once the page has history,
        // while the close button stays on the left.
        hideBackBtn();
        setLeftCloseBtn(true);
    }

    @Override
    public void onPageStarted() {
        updateTitleBackBtn();
    }

    private void updateTitleBackBtn() {
        // Both branches need the WebView, so with none set the title buttons are left as they are.
        if (mWebView != null && mWebView.canGoBack()) {
            setBackBtn();
        } else if (mWebView != null && !mWebView.canGoBack()) {
            hideBackBtn();
        }
    }

    @Override
    public void onPageFinished() {
        updateTitleBackBtn();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Failures while stopping or clearing are ignored, so the error view below is always
        // shown.
        try {
            view.stopLoading();
        } catch (Exception e) {
        }
        try {
            /**
             *  clearView() should be called to remove the current WebView contents from the screen.
             */
            mWebView.clearView();
        } catch (Exception e) {
        }
        // Kept for the retry button, which loads this address when the WebView has no URL of its
        // own.
        mFailingUrl = failingUrl;
        mErrorView.setVisibility(View.VISIBLE);
        setTitleText("页面加载错误");
    }

    /**
     * Takes progress on the 0–1000 scale: 0 starts the fake timer, and any other value stops it so
     * real reports take over.
     */
    private void showProgress(int progress) {
        if(progress==0){
            // A subscriber that is still subscribed keeps its count; loadingProgress goes back to
            // 0 only when the last run was stopped.
            if (loadingSubscriber.isUnsubscribed()){
                loadingProgress = 0;
            }
            // observeOn moves ticks to the main thread because onNext changes the progress bar.
            Observable.interval(20, TimeUnit.MILLISECONDS)
                    .take(MAX_LOADING_PROGRESS/2)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(loadingSubscriber);

        }else{
            loadingSubscriber.onCompleted();
            loadingSubscriber.unsubscribe();
        }
        // Shows whichever is further along: real 300 (30%) with fake 120 shows 300, while real 50
        // with fake 180 shows 180.
        int shownProgress = Math.max(progress, loadingProgress);
        // Only real completion can reach 1000, since fake progress stops at 900; the bar is hidden
        // and fake progress reset for the next load.
        if (shownProgress == MAX_PROGRESS) {
            mWebView.getProgressBar().setVisibility(View.GONE);
            loadingProgress = 0;
        } else {
            // The bar may have been hidden by a previous load that finished, so it is shown again
            // before it is set.
            if (mWebView.getProgressBar().getVisibility() == View.GONE)
                mWebView.getProgressBar().setVisibility(View.VISIBLE);
            mWebView.getProgressBar().setProgress(shownProgress);
        }
    }

    @Override
    public void onLeftClick(View view) {
        // With page history the close-side button steps back and drops any error view; with none,
        // the title bar's default handling applies.
        if (mWebView != null && mWebView.canGoBack()) {
            if (mErrorView.getVisibility() == View.VISIBLE) {
                mErrorView.setVisibility(View.GONE);
            }
            mWebView.goBack();
        } else {
            super.onLeftClick(view);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the action sheet is showing, the key goes to default handling instead of moving
        // back in page history.
        if (mActionSheet != null && mActionSheet.isResumed()) {
            return super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            if (mErrorView.getVisibility() == View.VISIBLE) {
                mErrorView.setVisibility(View.GONE);
            }
            mWebView.goBack(); // goBack()表示返回WebView的上一页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 检查sdcard是否存在
    public final boolean checkSDcard() {
        // Storage counts as available only when its state is exactly MEDIA_MOUNTED; otherwise a
        // toast tells the user to insert a card.
        boolean flag = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!flag) {
            Toast.makeText(this, "请插入手机存储卡再使用本功能", Toast.LENGTH_SHORT).show();
        }
        return flag;
    }

    /**
     * The selection is offered only with mounted external storage. Without it the pending callback
     * gets null, so the page can ask again.
     */
    protected final void selectImage() {
        if (!checkSDcard()) {
            uploadUriCallBack(null);
            return;
        }
        // Sheet index 0 opens the camera and index 1 opens the picture chooser.
        String selectPicTypeStr[] = {"拍照", "选择相片"};
        mActionSheet = ActionSheet.createBuilder(MainApplication.getApplication(), WebActivity.this.getSupportFragmentManager())
                .setCancelBtn(true)
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles(selectPicTypeStr)
                .setTextColor(getResources().getColor(R.color.pagerTab_Indicator))
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                        // Only a cancel answers null here; a button choice leaves the callback
                        // pending until onActivityResult answers it.
                        if (isCancel)
                            uploadUriCallBack(null);
                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        switch (index) {
                            case 0://拍照
                                openCamera();
                                break;
                            case 1://选择图片
                                choosePic();
                            default:
                                break;

                        }
                    }

                }).show();

    }

    /**
     * 打开相机
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A leftover photo is deleted first, so an old file cannot pass the exists check in
        // onActivityResult; a missing folder is created so the camera can write there.
        imageFile = FileUtils.getCaptureFile();
        if (!imageFile.exists()) {
            File vDirPath = imageFile.getParentFile();
            vDirPath.mkdirs();
        } else {
            if (imageFile.exists())
                imageFile.delete();
        }
        // The same URI given to the camera is later handed to the page by afterTakePhoto.
        cameraUri = Uri.fromFile(imageFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        startActivityForResult(intent, REQ_CAMERA);
    }

    /**
     * 选择图片
     */
    private void choosePic() {
        try {
            Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT); // "android.intent.action.GET_CONTENT"
            String IMAGE_UNSPECIFIED = "image/*";
            innerIntent.setType(IMAGE_UNSPECIFIED); // 查看类型
            innerIntent.addCategory(Intent.CATEGORY_OPENABLE);

            // The chooser wraps the image GET_CONTENT request so the user picks among the apps
            // that can supply an image.
            Intent wrapperIntent = Intent.createChooser(innerIntent, "请选择图片来源");

            startActivityForResult(wrapperIntent, REQ_CHOOSE);
        } catch (Exception e) {

        }
    }

    /**
     * 检测选取图片是否正确
     */
    private Uri checkChoosePic(Intent data) {
        // Turns the returned content URI into the URI given to the single-URI callback;
        // afterChoosePic catches any exception and passes null.
        return RealPathUtil.getUriFromRealPath(WebActivity.this, data.getData());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // With no page request pending, the result is ignored and returns before the super call at
        // the end.
        if (mUploadMessage == null && mFilePathCallback == null)
            return;
        // A cancel from either the camera or the chooser answers the pending callback with null.
        if (resultCode == RESULT_CANCELED) {
            uploadUriCallBack(null);
            return;
        }
        if (requestCode == REQ_CAMERA && resultCode == Activity.RESULT_OK) {
            // Camera apps given EXTRA_OUTPUT may return no intent, or one without data. Only a
            // missing photo file counts as failure.
            if (!imageFile.exists()) {
                uploadUriCallBack(null);
                return;
            }
            afterTakePhoto();
        } else if (requestCode == REQ_CHOOSE && resultCode == Activity.RESULT_OK) {
            // The chooser needs a returned URI, so a result without an intent or data answers
            // null.
            if (intent == null || intent.getData() == null) {
                uploadUriCallBack(null);
                return;
            }
            afterChoosePic(intent);

        }
        // Only results that were not answered by an early return reach the superclass.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * 拍照后图片处理
     */
    private void afterTakePhoto() {
        // Hands the page the file URI saved in openCamera, or null when no photo file exists.
        if (imageFile.exists()) {
            uploadUriCallBack(cameraUri);
        } else {
            uploadUriCallBack(null);
        }
    }

    /**
     * 选择好照片后
     */
    private void afterChoosePic(Intent intent) {
        // The single-URI callback gets the URI converted by checkChoosePic, while the array
        // callback gets the returned data string parsed into a one-element array.
        if (mUploadMessage != null) {
            Uri uri = null;
            try {
                uri = checkChoosePic(intent);
            } catch (Exception e) {
                Log.e("test", e.toString());
            }
            mUploadMessage.onReceiveValue(uri);
            mUploadMessage = null;
        } else if (mFilePathCallback != null) {
            Uri[] dataUris = null;
            try {
                dataUris = new Uri[]{Uri.parse(intent.getDataString())};
            } catch (Exception e) {
            }
            mFilePathCallback.onReceiveValue(dataUris);
            mFilePathCallback = null;
        }
    }

    /**
     * 回调给html select file 的 uri 值
     */
    private void uploadUriCallBack(Uri uri) {
        // Answers exactly one callback, the single-URI one first, then clears it so the next
        // request is accepted; for the array callback a null URI becomes a null array, which the
        // WebView takes as a cancel.
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(uri);
            mUploadMessage = null;
        } else if (mFilePathCallback != null) {
            Uri[] uris = null;
            if (uri != null) {
                uris = new Uri[]{uri};
            }
            mFilePathCallback.onReceiveValue(uris);
            mFilePathCallback = null;
        }
    }

    private class SimpleWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);//使用当前的webView加载
            return true;
        }
    }


    public class CustomChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Maps the WebView's 0–100 onto the 0–1000 bar: 45 becomes 450.
            showProgress(newProgress * 10);

        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Each title the page reports replaces the title bar text, including the loading title
            // set in onInitTitle.
            setTitleText(title);
        }

        // 上传图片
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            // The one- and two-argument forms pass nulls down to the three-argument form, which
            // does the work.
            openFileChooser(uploadMsg, null);
        }

        // 上传图片
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            openFileChooser(uploadMsg, acceptType, null);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType, String capture) {
            // A request is stored only when none is pending, so the pending callback keeps its
            // place.
            if (mUploadMessage == null) {
                mUploadMessage = uploadMsg;
                selectImage(); // WebActivity方法，选择图片菜单
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Returning true means this app must later call filePathCallback, which
            // uploadUriCallBack and afterChoosePic do.
            if (mFilePathCallback == null) {
                mFilePathCallback = filePathCallback;
                selectImage();
            }
            // Returning true means this app must later call filePathCallback, which
            // uploadUriCallBack and afterChoosePic do.
            return true;
        }

    }


    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onResume() {
        super.onResume();
        // Resumes and pauses the WebView together with the activity.
        mWebView.onResume();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onPause() {
        super.onPause();
        mWebView.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            // The WebView is taken out of its container before destroy, and the timer subscriber
            // is unsubscribed so no later tick updates the destroyed view's bar.
            mContainer.removeView(mWebView);
            mWebView.removeAllViews();
            mWebView.destroy();
            loadingSubscriber.unsubscribe();
        }
        // A newer activity may already have replaced instance, so only this activity's own
        // reference is cleared.
        if (instance == this) {
            instance = null;
        }
    }


    /**
     * Tracks the two-second window in which a second back press closes the activity.
     */
    private Exit exit = new Exit();

    /**
     * 重写回退键功能，处理以下情况 :
     * 1. 第一次遇到退出事件时会弹出提示“再按一次退出程序”
     * 2. webview有跳转的链接
     */

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // dispatchKeyEvent runs before onKeyDown. While the page has history or the action sheet
        // shows, keys pass on so onKeyDown can go back or close the sheet.
        if ((mWebView!=null && mWebView.canGoBack()) || (mActionSheet != null && mActionSheet.isResumed())) {
            // 如果webview有跳转的链接
            return super.dispatchKeyEvent(event);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // First press at 0 s shows the toast and opens the window; a second press at 1.5 s
            // finishes, while one at 3 s shows the toast again.
            if (exit.isExit())
                finish();
            else {
                UIUtils.showToast("再按一次退出程序");
                exit.doExitInTwoSeconds();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private class Exit {
        /**
         * Set by doExitInTwoSeconds and cleared by task when the two seconds have passed.
         */
        private boolean isExit = false;
        private Runnable task = new Runnable() {

            @Override
            public void run() {
                isExit = false;
                // myLooper here is the looper of the handler thread that runs this task, so
                // quitting it ends that thread; each first press starts a new thread.
                Looper.myLooper().quit();
            }
        };

        /**
         * Sets the flag now and clears it 2000 ms later on a separate handler thread, which then ends.
         */
        public void doExitInTwoSeconds() {
            isExit = true;
            HandlerThread thread = new HandlerThread("doTask");
            thread.start();
            Handler handler = new Handler(thread.getLooper());
            handler.postDelayed(task, 2000);
        }

        public boolean isExit() {
            return isExit;
        }
    }

}
