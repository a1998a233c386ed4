/*
 * Converts dp to pixels with the running application's display density.
 */
package com.qualatec.essay.utils;

import com.qualatec.essay.MainApplication;

public class DisplayUtils {

    /** dp 转 px */
    public static int dip2px(int dip) {
        float density = MainApplication.getApplication().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
        // + 0.5 = 5.0, so 5 px.
        return (int) (dip * density + 0.5f);
    }
}
