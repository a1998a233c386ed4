/*
 * Builds the stub update server for a given version, and steps Robolectric's main looper while
 * real background threads such as HTTP calls finish.
 */
package com.qualatec.essay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.qualatec.essay.data.ApkInfo;
import com.qualatec.stubs.UpdateServer;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests and AppStart share: the stub update server and running the main looper. */
public class Hosting {

    public static final String APK_URL = "http://update-server.example/apk/essay.apk";

    /** Starts the stub update server offering the given version and points the app's HTTP at it. */
    public static UpdateServer startUpdateServer(int versionCode, String updateInfo, byte[] apk) throws Exception {
        ApkInfo info = new ApkInfo();
        info.versionCode = versionCode;
        // The name follows the code, so code 2 is offered as "2.0".
        info.versionName = versionCode + ".0";
        info.updateInfo = updateInfo;
        info.appUpdateUrl = APK_URL;
        UpdateServer server = new UpdateServer(info, apk);
        server.useAsHttpProxy();
        return server;
    }

    /** Runs the main looper, clock included, until the condition holds; false after 10 s. */
    public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            // Each round advances the looper clock 50 ms, then sleeps 20 ms of real time for other
            // threads. Over 500 rounds that is 25 s of looper time and about 10 s of real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** The next activity the app starts, waiting for it; null when none comes. */
    public static Intent awaitStartedActivity() throws InterruptedException {
        final Intent[] next = new Intent[1];
        // The array lets the lambda keep the intent it found. getNextStartedActivity removes that
        // intent from the queue, so each call returns a different one.
        runUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }
}
