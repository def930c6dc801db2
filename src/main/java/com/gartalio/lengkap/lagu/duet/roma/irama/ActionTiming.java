package com.gartalio.lengkap.lagu.duet.roma.irama;

/** When an interstitial helper runs its action: before, after or on dismissal of the ad, or on finish. */
public final class ActionTiming {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_DISMISS = 2;
    public static final int ON_FINISH = 3;

    private ActionTiming() {
    }
}
