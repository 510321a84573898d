package com.telbeno.mbwarband.game;

import android.view.View;

public abstract class ViewFrameRateCompat {
    /**
     * setRequestedFrameRate exists only on newer Android versions, so check the API level first.
     */
    public static void clearRequestedFrameRate(View view) {
        view.setRequestedFrameRate(-1f);
    }
}
