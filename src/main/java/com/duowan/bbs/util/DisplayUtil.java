/*
 * Converts dp to pixels using the display density.
 */
package com.duowan.bbs.util;

import android.content.Context;

public class DisplayUtil {

    /**
     * dp to pixels at the screen's density, rounded: 35dp at density 3 gives 105.
     */
    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncation rounds positive results to nearest.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
