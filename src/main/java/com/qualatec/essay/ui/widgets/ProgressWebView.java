/*
 * Adds a 3 dp horizontal progress bar across the top of a BridgeWebView. It never updates the bar
 * itself, so callers drive it through getProgressBar.
 */
package com.qualatec.essay.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.qualatec.essay.jsbridge.BridgeWebView;
import com.qualatec.essay.utils.DisplayUtils;

/**
 * 顶部带细进度条的 BridgeWebView
 */
public class ProgressWebView extends BridgeWebView {

    private final ProgressBar progressBar;

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // WebView lays out children as an absolute layout, so these params place the bar at x 0, y
        // 0, full width.
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dip2px(3), 0, 0));
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }
}
