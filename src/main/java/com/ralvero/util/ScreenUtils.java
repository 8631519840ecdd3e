package com.ralvero.util;

import android.content.Context;

public class ScreenUtils {

    /** dp to pixels at the screen's density, rounded. */
    public static int dp2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds half up: 3 dp at density 1.5 is 4.5, and adding 0.5 gives 5.
        return (int) (dpValue * density + 0.5f);
    }
}
