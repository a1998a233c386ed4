/*
 * Enlarges a child's touch area by installing a TouchDelegate on its parent.
 */
package com.qualatec.essay.utils;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

public class ViewUtil {

    /**
     * 扩大 view 的点击区域，由父 view 的 TouchDelegate 转给它；在父 view 布局后计算
     */
    public static void expandViewTouchDelegate(final View view, final int top, final int bottom,
                                               final int left, final int right) {
        final View parent = (View) view.getParent();
        // Posted so the hit rectangle is read after the parent lays out; before that the bounds
        // are still empty.
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                view.getHitRect(bounds);
                // Each value pushes one edge outward by that many pixels in parent coordinates. A
                // parent holds one delegate, so a later call replaces it.
                bounds.top -= top;
                bounds.bottom += bottom;
                bounds.left -= left;
                bounds.right += right;
                parent.setTouchDelegate(new TouchDelegate(bounds, view));
            }
        });
    }
}
