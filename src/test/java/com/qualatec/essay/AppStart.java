/*
 * Runs the real activities in a loop under Robolectric. Each one is created, the main looper is
 * drained and its visible texts are printed. Then the screen-specific step runs, and the intent
 * that screen started becomes the next activity to build. Both launches use the same server and
 * settings, so the second shows what the first left behind.
 */
package com.qualatec.essay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.qualatec.essay.jsbridge.WebActivity;
import com.qualatec.essay.ui.LauncherActivity;
import com.qualatec.essay.ui.WelcomeActivity;
import com.qualatec.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/**
 * The app's start here (not a test: the README's start command runs it). Starts the stub update
 * server with the version data given as -Dversion.code and -Dupdate.info, launches LauncherActivity
 * the way Android does with the permissions granted, starts each activity the app asks for, plays
 * the user (Confirm on an update dialog, the welcome screen's button), launches a second time and
 * prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Integer.getInteger reads a system property and falls back to 1 when it is absent or not
        // a number.
        int versionCode = Integer.getInteger("version.code", 1);
        String updateInfo = System.getProperty("update.info", "");
        UpdateServer server = Hosting.startUpdateServer(versionCode, updateInfo, "APK".getBytes("UTF-8"));
        // Granted once before both launches, so the launcher starts as if the user had already
        // allowed them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constant.PERMISSIONS);
        try {
            for (int launch = 1; launch <= 2; launch++) {
                System.out.println("== launch " + launch + " (update server offers versionCode " + versionCode + ")");
                run(Robolectric.buildActivity(LauncherActivity.class));
            }
        } finally {
            // Stopped even when a launch throws.
            server.stop();
        }
    }

    private void run(ActivityController<? extends Activity> controller) throws Exception {
        // Ends when a screen returns instead of starting another: a launcher left open, or the web
        // activity.
        while (controller != null) {
            Activity activity = controller.setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            show(activity);
            if (activity instanceof LauncherActivity) {
                final LauncherActivity launcher = (LauncherActivity) activity;
                // Waits for whichever comes first: the launcher finishing, a toast, or the visible
                // update dialog. If runUntil gives up, the checks below see the state as it
                // stands.
                Hosting.runUntil(() -> launcher.isFinishing() || ShadowToast.shownToastCount() > 0
                        || launcher.dialog != null && launcher.dialog.isVisible());
                if (launcher.dialog != null && launcher.dialog.isVisible()) {
                    // Continuation lines are indented to line up under the first line's text.
                    System.out.println("  update dialog: " + launcher.dialog.tvUpdateInfo.getText().toString().replace("\n", "\n                 "));
                    System.out.println("  user presses " + launcher.dialog.btnConfirm.getText());
                    launcher.dialog.btnConfirm.performClick();
                    System.out.println("  system installer: " + Hosting.awaitStartedActivity());
                    System.out.println("  downloaded: " + Arrays.toString(new File(Environment.getExternalStorageDirectory(), Constant.FOLDER_APK_DOWNLOAD).list()));
                    System.out.println("  user comes back to the app");
                    // Pausing and resuming stands for the user coming back from the installer,
                    // after which the launcher is expected to finish.
                    controller.pause().resume();
                    Hosting.runUntil(launcher::isFinishing);
                }
                // A launcher still open ends this launch, after printing the latest toast text.
                if (!launcher.isFinishing()) {
                    System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
                    return;
                }
            } else if (activity instanceof WelcomeActivity) {
                System.out.println("  user presses the enter button");
                activity.findViewById(R.id.btnEnter).performClick();
            } else if (activity instanceof WebActivity) {
                System.out.println("  WebView loads " + shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
                return;
            }
            // The installer intent was already taken at the dialog step, so this is the next app
            // screen.
            Intent next = Hosting.awaitStartedActivity();
            System.out.println("  " + activity.getClass().getSimpleName() + " finishes and starts " + next);
            // Built from the class named in the intent's component and given the intent itself, so
            // extras such as the web URL reach it.
            controller = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
    }

    private void show(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("-> " + activity.getClass().getSimpleName() + " shows:" + texts);
    }

    private void collectTexts(View view, StringBuilder texts) {
        // A hidden view hides its whole subtree, so nothing below it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews, so their labels appear too; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
