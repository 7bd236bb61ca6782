/*
 * Converts dp to pixels by delegating to DisplayUtil.dip2px, so the rounding is the same.
 */
package com.calsatro.phonetic.util;

import android.content.Context;

public class DensityUtil {
    public static int dp2px(Context context, float dp) {
        return DisplayUtil.dip2px(context, dp);
    }
}
