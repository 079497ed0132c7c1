package com.pelnotra.tgsdklib.utils;

import android.content.Context;

public class DensityUtils {

    /**
     * dp to pixels by the display density, rounded.
     */
    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
