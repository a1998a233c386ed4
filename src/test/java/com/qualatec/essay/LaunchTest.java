package com.qualatec.essay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.qualatec.essay.data.ApkInfo;
import com.qualatec.essay.ui.LauncherActivity;
import com.qualatec.essay.ui.WelcomeActivity;
import com.qualatec.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void firstRunOpensWelcome() throws Exception {
        ApkInfo info = new ApkInfo();
        info.versionCode = 1;
        UpdateServer server = new UpdateServer(info, new byte[0]);
        server.useAsHttpProxy();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constant.PERMISSIONS);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        server.stop();
    }
}
