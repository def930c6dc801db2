/*
 * Base for interstitial ad helpers that hold back a caller's action around an ad, plus a shared
 * broadcast listener for playback state. show stores the action and, depending on the ActionTiming
 * constant returned by getState, runs it before displayAd, right after it, or later when a
 * subclass calls onDismissed or finishAction; those paths report to AdLoader.onInterstitialDone.
 * The static receiver is set up by registerReceiver and torn down by unregisterReceiver. While
 * awaitingItem is set, it copies the current item out of a Paused broadcast.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    static Context appContext;
    static AudioItem currentItem;
    static boolean awaitingItem;
    boolean enabled = true;
    static boolean stateChanged;
    private Runnable pendingAction;
    private static AudioServiceReceiver stateReceiver;

    /**
     * Only one receiver exists at a time; calling again while it is registered does nothing.
     */
    static void registerReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter stateChangeFilter = new IntentFilter("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.STATE_CHANGED");
            stateChangeFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, stateChangeFilter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Cleared even if unregistering threw, so the next registerReceiver builds a fresh
            // receiver.
            stateReceiver = null;
        }
    }

    protected abstract int getState();

    protected abstract boolean isAvailable(Activity activity);

    /**
     * Example: with ON_DISMISS and displayAd returning true, neither branch runs, so the action
     * waits for onDismissed. If displayAd returns false, the action runs here at once.
     */
    public final boolean show(final Activity activity, Runnable action) {
        pendingAction = action;
        // The action may run before the ad is displayed
        if (getState() == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
            AdLoader.onInterstitialDone();
        }
        boolean shown = displayAd(activity);

        // No ad shown, or the action does not wait for the ad to close
        if (!shown || getState() == ActionTiming.AFTER_SHOW) {
            runPendingAction();
            AdLoader.onInterstitialDone();
        }
        return shown;
    }

    protected abstract boolean isLoaded();

    protected abstract boolean displayAd(Activity activity);

    protected void onPrepare(Activity activity) {

    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after running, so the same stored action never runs twice.
            pendingAction = null;
        }
    }

    protected final void onDismissed() {
        if (getState() == ActionTiming.ON_DISMISS) {
            runPendingAction();
        }
        AdLoader.onInterstitialDone();
    }

    protected final void finishAction() {
        if (getState() == ActionTiming.ON_FINISH || getState() == ActionTiming.ON_DISMISS) {
            runPendingAction();
        }
        AdLoader.onInterstitialDone();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null && "com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateStr = intent.getStringExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.STATE");

                // The STATE extra must be the exact name of a PlaybackState constant, or valueOf
                // throws.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Paused:
                        // Only the first Paused broadcast after awaitingItem is set fills
                        // currentItem; later ones are ignored until the flag is set again.
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
