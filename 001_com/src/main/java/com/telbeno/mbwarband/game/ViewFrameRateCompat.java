/*
 * Clears a view's requested frame rate preference on API 35 and above, and does nothing on older
 * versions, which lack the method.
 */
package com.telbeno.mbwarband.game;

import android.os.Build;
import android.view.View;

public abstract class ViewFrameRateCompat {
    public static void clearRequestedFrameRate(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            view.setRequestedFrameRate(View.REQUESTED_FRAME_RATE_CATEGORY_NO_PREFERENCE);
        }
    }
}
