/*
 * Checks LauncherActivity's start flow against the stub update server. It covers the permission
 * request and refusal, the version check for same, newer, empty and unreachable replies, and the
 * update dialog's cancel and confirm paths with the APK download. It also covers the reaction to
 * connectivity broadcasts. Each test launches through Robolectric and waits with Hosting for the
 * dialog, a toast or the next started activity.
 */
package com.qualatec.essay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.qualatec.essay.jsbridge.WebActivity;
import com.qualatec.essay.ui.LauncherActivity;
import com.qualatec.essay.ui.WelcomeActivity;
import com.qualatec.essay.ui.widgets.ConfirmCheckVersionDialog;
import com.qualatec.stubs.UpdateServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private UpdateServer server;
    private ActivityController<LauncherActivity> controller;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        if (controller != null && EventBus.getDefault().isRegistered(controller.get())) {
            EventBus.getDefault().unregister(controller.get());
        }
    }

    private LauncherActivity launch(boolean granted) {
        // Granted before setup, since the launcher checks permissions while starting.
        if (granted) {
            shadowOf(app).grantPermissions(Constant.PERMISSIONS);
        }
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        return controller.get();
    }

    private ConfirmCheckVersionDialog awaitDialog(final LauncherActivity launcher) throws Exception {
        assertTrue(Hosting.runUntil(() -> launcher.dialog != null && launcher.dialog.isVisible()));
        return launcher.dialog;
    }

    private static void assertStarted(Class<?> activity) throws Exception {
        Intent next = Hosting.awaitStartedActivity();
        assertEquals(activity.getName(), next.getComponent().getClassName());
    }

    @Test
    public void missingPermissionsAreAskedBeforeTheVersionCheck() throws Exception {
        server = Hosting.startUpdateServer(1, "", null);
        LauncherActivity launcher = launch(false);
        // Without permissions, the launcher requests exactly Constant.PERMISSIONS, which
        // Robolectric records as a started permission-request activity.
        assertArrayEquals(Constant.PERMISSIONS, shadowOf(launcher).getLastRequestedPermission().requestedPermissions);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        // Request code 1 with every result granted lets the flow go on. The version 1 server then
        // leads to the welcome screen on this first run.
        launcher.onRequestPermissionsResult(1, Constant.PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertStarted(WelcomeActivity.class);
    }

    @Test
    public void refusedPermissionOpensAppSettingsAndFinishes() {
        // No server is started: one denied result out of two must send the user to this app's
        // details settings and finish the launcher.
        LauncherActivity launcher = launch(false);
        launcher.onRequestPermissionsResult(1, Constant.PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.qualatec.essay", settings.getDataString());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void sameVersionFadesOutToWelcomeOnFirstRunAndToPortalAfterIt() throws Exception {
        server = Hosting.startUpdateServer(1, "", null);
        // The server offers version 1, which leaves nothing to update. The launcher hides its
        // start layout and finishes into the welcome screen.
        LauncherActivity launcher = launch(true);
        assertStarted(WelcomeActivity.class);
        assertEquals(View.GONE, launcher.findViewById(R.id.appStartLayout).getVisibility());
        assertTrue(launcher.isFinishing());

        // The welcome screen uses the same settings store, so tapping enter clears the first-run
        // flag the next launch reads.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.btnEnter).performClick();
        Intent web = Hosting.awaitStartedActivity();
        assertEquals(Constant.MIAOBI_JUMP_URL, web.getStringExtra(WebActivity.URL_KEY));
        assertTrue(welcome.isFinishing());

        // With the flag now false, the second launch skips the welcome screen and opens the web
        // activity on the portal address.
        launch(true);
        web = Hosting.awaitStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra(WebActivity.URL_KEY).startsWith("http://portal.example/"));
    }

    @Test
    public void unreachableServerShowsToastAndWaitsOfflineButGoesOnOnline() throws Exception {
        server = Hosting.startUpdateServer(1, "", null);
        // Stopping the server at once leaves the app's HTTP routed to nothing, so the version
        // request fails.
        server.stop();
        server = null;
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        // The connected info is kept for later; null makes the device look offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        LauncherActivity launcher = launch(true);
        assertTrue(Hosting.runUntil(() -> ShadowToast.shownToastCount() > 0));
        assertEquals(app.getString(R.string.error_net), ShadowToast.getTextOfLatestToast());
        // After three seconds of looper time offline, the launcher must still be waiting rather
        // than finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(launcher.isFinishing());

        shadowOf(manager).setActiveNetworkInfo(connected);
        // A plain broadcast is not sticky, so MainApplication posts EventNetState(true) and the
        // launcher retries, now moving on.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertStarted(WelcomeActivity.class);
    }

    @Test
    public void emptyOrMalformedReplyGoesOn() throws Exception {
        for (String reply : new String[]{"", "<html>"}) {
            // The raw body is served instead of version data. Both the empty body and the HTML
            // fragment must be treated as no update.
            server = new UpdateServer(reply, null, null);
            server.useAsHttpProxy();
            launch(true);
            assertStarted(WelcomeActivity.class);
            // Destroyed before the next round, because tearDown only sees the last controller.
            controller.destroy();
            server.stop();
        }
    }

    @Test
    public void newerVersionShowsUpdateTextAndCancelGoesOn() throws Exception {
        // '@' separates the items of the update text, and the dialog shows each on its own line.
        server = Hosting.startUpdateServer(2, "修复问题@新增功能", null);
        ConfirmCheckVersionDialog dialog = awaitDialog(launch(true));
        assertEquals("修复问题\n新增功能", dialog.tvUpdateInfo.getText().toString());
        assertEquals("取消", dialog.btnCancel.getText().toString());
        dialog.btnCancel.performClick();
        assertStarted(WelcomeActivity.class);
    }

    @Test
    public void confirmDownloadsApkOpensInstallerAndGoesOnAfterReturn() throws Exception {
        // The saved file is compared with these bytes one for one.
        byte[] apk = {'P', 'K', 3, 4};
        server = Hosting.startUpdateServer(2, "新版本", apk);
        awaitDialog(launch(true)).btnConfirm.performClick();
        Intent installer = Hosting.awaitStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer's file Uri gives the saved path, whose parent must be the APK download
        // folder on external storage.
        File file = new File(installer.getData().getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), Constant.FOLDER_APK_DOWNLOAD), file.getParentFile());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

        // Pausing and resuming stands for returning from the installer, after which the launcher
        // must go on to the welcome screen.
        controller.pause().resume();
        assertStarted(WelcomeActivity.class);
    }

    @Test
    public void failedDownloadShowsToastAndNoInstaller() throws Exception {
        // With no APK bytes given, the download must end in the network-error toast and start no
        // installer.
        server = Hosting.startUpdateServer(2, "新版本", null);
        awaitDialog(launch(true)).btnConfirm.performClick();
        assertTrue(Hosting.runUntil(() -> ShadowToast.shownToastCount() > 0));
        assertEquals(app.getString(R.string.error_net), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void connectivityChangesDismissAndRecheck() throws Exception {
        server = Hosting.startUpdateServer(2, "新版本", null);
        LauncherActivity launcher = launch(true);
        ConfirmCheckVersionDialog first = awaitDialog(launcher);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        NetworkInfo connected = manager.getActiveNetworkInfo();

        shadowOf(manager).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Going offline must take down the visible dialog.
        assertTrue(Hosting.runUntil(() -> !first.isVisible()));

        shadowOf(manager).setActiveNetworkInfo(connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Coming back online rechecks the version, which shows a new dialog instance rather than
        // the first one again.
        assertTrue(awaitDialog(launcher) != first);
    }
}
