/*
 * Drives WebActivity under Robolectric. Each test opens it through startWebActivity from a plain
 * caller activity, then plays the WebView's part: it calls the shadow's WebViewClient and
 * WebChromeClient hooks directly and reads back what the activity loaded, evaluated or started.
 * The page side of the JS bridge is faked by calling the native object's postMessage and parsing
 * the last evaluated script. File-chooser tests open the action sheet, click its buttons by their
 * label and hand results back with receiveResult, and they collect what the page would get in
 * chosen.
 */
package com.qualatec.essay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualatec.essay.jsbridge.WebActivity;
import com.qualatec.essay.ui.widgets.ProgressWebView;
import com.qualatec.essay.utils.DisplayUtils;
import com.qualatec.essay.utils.FileUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private static final String URL = "http://portal.example/index.html";

    /**
     * The device's media store, which Robolectric lacks: Android 11+ has it scan a file:// camera
     * output (giving SCANNED), and it knows the real path of any picture.
     */
    public static class MediaProvider extends ContentProvider {
        static final String PATH = "/sdcard/DCIM/a.jpg";
        static final Uri SCANNED = Uri.parse("content://media/external/images/media/8");
        /**
         * Static so that a test can read it without a handle on the provider instance that
         * Robolectric creates.
         */
        static String scannedPath;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Whatever the method name, arg is recorded and SCANNED comes back under EXTRA_STREAM.
            scannedPath = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, SCANNED);
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query, whatever its uri, selection or order, gets one row holding PATH, under
            // the column names the caller asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{PATH});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Set by open(); a second open() in the same test replaces all three.
     */
    private WebActivity activity;
    private ProgressWebView webView;
    private ShadowWebView shadowWebView;
    /**
     * Each answer that the chrome client gives to a file request, in order; a cancel shows up as a
     * null entry.
     */
    private final List<Uri[]> chosen = new ArrayList<>();

    private void open(String title) {
        // The activity starts with every permission it lists already granted and with storage
        // mounted; withoutStorageTheToastShowsAndNoSheet unmounts storage only after this.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constant.PERMISSIONS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // A null title picks the two-argument starter, which the first test shows leaves the
        // loading title up.
        if (title == null) {
            WebActivity.startWebActivity(caller, URL);
        } else {
            WebActivity.startWebActivity(caller, URL, title);
        }
        // The activity is built from the intent that startWebActivity fired from the caller, so
        // its extras come through the real starter methods.
        activity = Robolectric.buildActivity(WebActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        webView = (ProgressWebView) activity.findViewById(R.id.webView);
        shadowWebView = shadowOf(webView);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly, or null; sheet
     * buttons are found by their label this way.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View sheetButton(String text) {
        // Runs the pending main-looper work first, so that a sheet shown or dismissed through
        // posted work is in its final state before the search.
        shadowOf(Looper.getMainLooper()).idle();
        return findText(activity.getWindow().getDecorView(), text);
    }

    /** What the page is sent last: the message given to WebViewJavascriptBridge._handleMessageFromNative. */
    private JSONObject lastMessageToPage() throws Exception {
        // Takes what lies between the first '(' and the last ')' of the last evaluated script, so
        // this expects a single call whose argument is a JSON object.
        String script = shadowWebView.getLastEvaluatedJavascript();
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    /** Calls the bridge's native object the way the page's script does. */
    private void pageCalls(String handlerName, String callbackId) throws Exception {
        // getMethod finds only public methods; setAccessible also lets the call through when the
        // object's class itself is not public.
        Object bridge = shadowWebView.getJavascriptInterface("WebViewJavascriptBridgeNative");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        // Sends {handlerName, data "{}", callbackId}; the reply is matched back through
        // responseId.
        postMessage.invoke(bridge, new JSONObject().put("handlerName", handlerName).put("data", "{}")
                .put("callbackId", callbackId).toString());
        // Lets a reply that was posted to the main thread be evaluated before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asks for a file the way a page's file input does, with no chooser params; the answer lands
     * in chosen.
     */
    private WebChromeClient requestFile() {
        WebChromeClient chrome = shadowWebView.getWebChromeClient();
        chrome.onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen.add(value);
            }
        }, null);
        return chrome;
    }

    @Test
    public void loadsUrlWithGivenOrLoadingTitleThenPageTitle() {
        // A given title shows until the page reports its own title; a later open without one shows
        // the loading title instead.
        open("作文");
        assertEquals(URL, shadowWebView.getLastLoadedUrl());
        assertEquals("作文", text(R.id.titleBar_title));
        // On a fresh load the close button shows and the back button stays hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.titleBar_left_close_btn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.titleBar_left_btn).getVisibility());
        shadowWebView.getWebChromeClient().onReceivedTitle(webView, "门户");
        assertEquals("门户", text(R.id.titleBar_title));

        open(null);
        assertEquals(activity.getString(R.string.web_loading_title), text(R.id.titleBar_title));
    }

    @Test
    public void loadErrorShowsErrorViewAndRetryReloads() {
        open(null);
        // A failed load shows the error view and the error title.
        shadowWebView.getWebViewClient().onReceivedError(webView, -2, "net::ERR", URL);
        View errorView = activity.findViewById(R.id.webview_error_view);
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals("页面加载错误", text(R.id.titleBar_title));
        // Retry hides the error view again and reloads exactly once.
        activity.findViewById(R.id.webview_retry_btn).performClick();
        assertEquals(View.GONE, errorView.getVisibility());
        assertEquals(1, shadowWebView.getReloadInvocations());
    }

    @Test
    public void bridgeDeliversInitFinishAfterLoadAndAnswersPageCalls() throws Exception {
        open(null);
        // Nothing is sent to the page until onPageFinished, which delivers the init finish
        // message.
        assertNull(shadowWebView.getLastEvaluatedJavascript());
        shadowWebView.getWebViewClient().onPageFinished(webView, URL);
        assertEquals("init finish", lastMessageToPage().getString("data"));

        pageCalls("getUserToken", "cb_1");
        JSONObject reply = lastMessageToPage();
        assertEquals("cb_1", reply.getString("responseId"));
        // A known handler replies with ret true and an empty data object, and an unknown handler
        // name is still answered, with ret false, so the page's callback gets a reply either way.
        assertEquals("{\"ret\":true,\"data\":{}}", reply.getString("responseData"));

        pageCalls("noSuchHandler", "cb_2");
        reply = lastMessageToPage();
        assertEquals("cb_2", reply.getString("responseId"));
        assertEquals("{\"ret\":false}", reply.getString("responseData"));
    }

    @Test
    public void progressIsSimulatedUntilThePageCompletes() throws Exception {
        open(null);
        final ProgressBar bar = webView.getProgressBar();
        // Reporting 0 starts simulated progress that advances by itself; runUntil should return
        // true once the bar moves, the bar stays at or below MAX_LOADING_PROGRESS, and a real 100
        // hides it.
        shadowWebView.getWebChromeClient().onProgressChanged(webView, 0);
        assertTrue(Hosting.runUntil(() -> bar.getProgress() > 0));
        assertTrue(bar.getProgress() <= WebActivity.MAX_LOADING_PROGRESS);
        assertEquals(WebActivity.MAX_PROGRESS, bar.getMax());
        shadowWebView.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void backWalksHistoryThenTwicePressedLeaves() {
        open(null);
        // With history, onPageStarted shows the back button; the hardware back key and that button
        // each call goBack once, hence 2.
        shadowWebView.setCanGoBack(true);
        shadowWebView.getWebViewClient().onPageStarted(webView, URL, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.titleBar_left_btn).getVisibility());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.findViewById(R.id.titleBar_left_btn).performClick();
        assertEquals(2, shadowWebView.getGoBackInvocations());

        // Without history, the first back press only shows the toast and a second press right
        // after finishes the activity.
        shadowWebView.setCanGoBack(false);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void titleBarWidensTextButtonAndCloseFinishes() {
        open(null);
        activity.setRightText("分享");
        View right = activity.findViewById(R.id.titleBar_right_text);
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.titleBar_right_btn).getVisibility());
        // Layout has to run before the view's bounds are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The touch area of the right text reaches 40dp past its left edge but not 48dp; the
        // parent's delegate returns true only for touches inside that area, and y is taken one
        // pixel inside the view's height.
        float y = right.getTop() + 1;
        float widened = right.getLeft() - DisplayUtils.dip2px(40);
        float outside = right.getLeft() - DisplayUtils.dip2px(48);
        assertTrue(((View) right.getParent()).getTouchDelegate().onTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, widened, y, 0)));
        assertFalse(((View) right.getParent()).getTouchDelegate().onTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, outside, y, 0)));

        activity.findViewById(R.id.titleBar_left_close_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearCacheClearsTheWebViewCache() {
        open(null);
        // clearCache is static, yet it clears the open activity's web view, disk files included.
        WebActivity.clearCache();
        assertTrue(shadowWebView.wasClearCacheCalled());
        assertTrue(shadowWebView.didClearCacheIncludeDiskFiles());
    }

    @Test
    public void cameraPhotoGoesToThePage() throws Exception {
        open(null);
        requestFile();
        // The sheet offers camera, gallery and cancel.
        assertNotNull(sheetButton("选择相片"));
        assertNotNull(sheetButton("取消"));
        sheetButton("拍照").performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(MediaProvider.SCANNED, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals(FileUtils.getCaptureFile().getAbsolutePath(), MediaProvider.scannedPath);
        // The capture file gets one byte before the result arrives, so there is a real, non-empty
        // file behind it.
        Files.write(FileUtils.getCaptureFile().toPath(), new byte[]{1});
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertArrayEquals(new Uri[]{Uri.fromFile(FileUtils.getCaptureFile())}, chosen.get(0));
    }

    @Test
    public void galleryPictureGoesToThePage() {
        open(null);
        requestFile();
        sheetButton("选择相片").performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The gallery goes through a chooser intent, and the picked content Uri reaches the page
        // unchanged.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
        assertArrayEquals(new Uri[]{picture}, chosen.get(0));
    }

    @Test
    public void olderFileChooserGetsThePicturesRealPath() {
        open(null);
        final Uri[] received = new Uri[1];
        ((WebActivity.CustomChromeClient) shadowWebView.getWebChromeClient()).openFileChooser(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                received[0] = value;
            }
        });
        sheetButton("选择相片").performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals(Uri.parse("file://" + MediaProvider.PATH), received[0]);
    }

    @Test
    public void cancelGivesNullAndAllowsANewRequest() {
        open(null);
        requestFile();
        // Cancel closes the sheet and answers the request with null; a new request afterwards
        // opens the sheet again.
        sheetButton("取消").performClick();
        assertNull(sheetButton("拍照"));
        assertEquals(1, chosen.size());
        assertNull(chosen.get(0));
        requestFile();
        assertNotNull(sheetButton("拍照"));
    }

    @Test
    public void withoutStorageTheToastShowsAndNoSheet() {
        open(null);
        // Storage is unmounted after start-up, so only the file request sees it missing: the
        // request ends in the toast and no sheet opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        requestFile();
        assertEquals("请插入手机存储卡再使用本功能", ShadowToast.getTextOfLatestToast());
        assertNull(sheetButton("拍照"));
    }
}
