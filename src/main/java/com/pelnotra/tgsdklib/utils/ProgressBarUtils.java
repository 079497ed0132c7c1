package com.pelnotra.tgsdklib.utils;

import android.widget.ProgressBar;

import java.lang.reflect.Field;

/**
 * A ProgressBar made in code takes the default style, which is indeterminate only, so it ignores
 * setIndeterminate(false) and setProgress. apply lifts that.
 */
public class ProgressBarUtils {

    public static void apply(ProgressBar progressBar) {
        try {
            Field onlyIndeterminate = ProgressBar.class.getDeclaredField("mOnlyIndeterminate");
            onlyIndeterminate.setAccessible(true);
            onlyIndeterminate.setBoolean(progressBar, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
