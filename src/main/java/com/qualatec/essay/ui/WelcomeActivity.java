/*
 * First-run screen whose enter button clears the first-run flag and moves on to the web page.
 */
package com.qualatec.essay.ui;

import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.view.annotation.event.OnClick;
import com.qualatec.essay.Constant;
import com.qualatec.essay.MainApplication;
import com.qualatec.essay.R;
import com.qualatec.essay.jsbridge.WebActivity;
import com.qualatec.essay.ui.base.BaseActivity;

/**
 * 首次启动的欢迎页，进入后不再显示
 */
public class WelcomeActivity extends BaseActivity {

    @Override
    public void onInitView() {
    }

    @Override
    public void onInitData(Bundle savedInstanceState) {
    }

    @Override
    public int getContentView() {
        return R.layout.welcome_activity;
    }

    @OnClick(R.id.btnEnter)
    public void enter(View view) {
        // Cleared before leaving, so the next launch skips this screen and opens the web page
        // directly.
        MainApplication.setting.setIsFirst(false);
        WebActivity.startWebActivity(this, Constant.MIAOBI_JUMP_URL);
        // Finished so that Back from the web page does not return here.
        finish();
    }
}
