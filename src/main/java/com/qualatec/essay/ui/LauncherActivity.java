/*
 * Splash screen that runs the inherited update check, then waits one second, fades out its start
 * layout and moves on. When the fade ends it opens the welcome screen on first launch or the web
 * activity otherwise, and then finishes itself. Connectivity events from EventBus dismiss the
 * update dialog when the network drops and run the check again when it returns.
 */
package com.qualatec.essay.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.qualatec.essay.MainApplication;
import com.qualatec.essay.R;
import com.qualatec.essay.event.EventNetState;
import com.qualatec.essay.jsbridge.WebActivity;
import com.qualatec.essay.ui.base.BaseActivity;

public class LauncherActivity extends BaseActivity {

    private static final String TAG = LauncherActivity.class.getSimpleName();


    private ViewGroup appStartLayout;
    private Animation animation;

    /**
     * Pause in milliseconds between the end of the version check and the start of the fade.
     */
    private int DELAY = 1000;

    private void startFadeOutAnimationDelay() {
        // A Handler built with no arguments is bound to the calling thread's looper, so the fade
        // starts on the UI thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                appStartLayout.clearAnimation();
                appStartLayout.startAnimation(animation);
            }
        }, DELAY);
    }

    @Override
    public void onInitView() {
        appStartLayout = findViewById(R.id.appStartLayout);

        animation = AnimationUtils.loadAnimation(this, R.anim.appstart_fade_out);

        // With zero repeats onAnimationEnd fires once, so startMain runs once per fade.
        animation.setRepeatCount(0);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding the layout stops it from snapping back to full opacity once the animation
                // has ended.
                appStartLayout.setVisibility(View.GONE);
                startMain();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        checkVersion();
    }

    @Override
    public void onInitData(Bundle savedInstanceState) {
    }

    @Override
    public int getContentView() {
        return R.layout.launcher_activity;
    }


    private void startMain() {
        boolean isFirst = MainApplication.setting.isFirst();
        if (isFirst) {
            Intent intent = new Intent(LauncherActivity.this, WelcomeActivity.class);
            startActivity(intent);
        } else {
            WebActivity.startWebActivity(this, "http://portal.example/hnedu/ssologin_h5_lsmb?userMobile=&name=%E6%B5%8B%E8%AF%95%E8%80%81%E5%B8%889");
        }
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }


    @Override
    protected void onCheckVersionComplete() {
        startFadeOutAnimationDelay();
    }

    @Override
    public boolean hasEventBus() {
        return true;
    }

    /**
     * This is delivered only because hasEventBus returns true; after a reconnect the check runs
     * again, and its completion starts the fade.
     */
    public void onEventMainThread(EventNetState event) {

        if (!event.isConnect) {
            if (dialog != null && dialog.isVisible()) {
                dialog.dismiss();
            }
        } else {
            checkVersion();
        }
    }
}
