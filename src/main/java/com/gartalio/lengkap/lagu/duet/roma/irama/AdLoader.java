package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: there is no ad SDK in this build, so no ad is ever loaded or shown.
 * The screens' banner area is hidden and the other calls do nothing.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void onInterstitialDone() {
    }
}
