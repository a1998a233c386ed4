/*
 * Keeps the application instance and the "setting" store in static fields, and turns every
 * connectivity change into an EventNetState on the default EventBus. The event carries whether an
 * active network is connected.
 */
package com.qualatec.essay;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qualatec.essay.event.EventNetState;

import de.greenrobot.event.EventBus;

public class MainApplication extends Application {

    /**
     * Set in onCreate, so getApplication returns null to any code that runs before the application
     * is created.
     */
    private static MainApplication application;

    /** 应用设置 */
    public static UserDataUtil setting;

    public static MainApplication getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        setting = new UserDataUtil(this, "setting");
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 只通知网络变化，注册时已有的状态不发
                if (isInitialStickyBroadcast()) {
                    return;
                }
                // No active network gives null info, which is reported as disconnected, the same
                // as a network that exists but is not connected.
                ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();
                EventBus.getDefault().post(new EventNetState(info != null && info.isConnected()));
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
