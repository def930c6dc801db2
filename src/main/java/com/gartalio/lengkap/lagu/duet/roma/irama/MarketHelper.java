/*
 * Static helpers for store links. The store checks give fixed answers (no Amazon, no alternate
 * store, empty id, null link). openMarket tries the main URL, then the alternate one, and shows a
 * toast if neither can be opened.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Opens store pages; this build targets Google Play, so the other stores' answers are "none". */
public final class MarketHelper {
    private MarketHelper() {
    }

    public static boolean isAmazon() {
        return false;
    }

    public static boolean isAlternateStore() {
        return false;
    }

    public static String getAmazonId(String link) {
        return "";
    }

    public static String getAlternateStoreLink(Context context, String link) {
        return null;
    }

    /** Opens url, else alternateUrl; a toast when neither can be opened. */
    public static void openMarket(Context context, String url, String alternateUrl) {
        try {
            context.startActivity(viewIntent(context, url));
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException leads to the fallback; any other exception from the
            // first attempt propagates to the caller.
            try {
                context.startActivity(viewIntent(context, alternateUrl));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static Intent viewIntent(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity, such as a service, needs
        // FLAG_ACTIVITY_NEW_TASK, or Android refuses the launch.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
