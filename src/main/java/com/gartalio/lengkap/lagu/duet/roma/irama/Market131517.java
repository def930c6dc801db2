/*
 * Opens a store page for a path read from a string resource. It picks the target by store: an
 * Amazon app id, an alternate store link, or a Google Play market URI with a web URL fallback,
 * each passed to MarketHelper.openMarket.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.content.Context;
import android.widget.Toast;

public class Market131517 {
    public Market131517() {
    }

    public void runIntent(Context context)
    {
        String link = context.getApplicationContext().getResources().getString(R.string.Market131517_sublink);

        if (MarketHelper.isAmazon()) {
            String realLink = MarketHelper.getAmazonId(link);
            // An empty Amazon id shows a toast instead of opening anything.
            if (realLink.length() > 0) {
                MarketHelper.openMarket(context, "amzn://apps/" + realLink,
                        "http://www.amazon.com/gp/mas/dl/" + realLink);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketHelper.isAlternateStore()) {
            String realLink = MarketHelper.getAlternateStoreLink(context, link);

            // A null or empty alternate link does nothing and shows no message.
            if (realLink != null && !realLink.equals("")) {
                MarketHelper.openMarket(context, realLink, realLink);
            }
        } else {
            String url = "market://" + link;
            String alternateUrl;

            // The web fallback depends on the path prefix: details and developer pages go under
            // the apps path over http, and dev pages over https.
            if ((link.startsWith("details?")) || (link.startsWith("developer?"))) {
                alternateUrl = "http://play.google.com/store/apps/" + link;
            } else if (link.startsWith("dev?")) {
                alternateUrl = "https://play.google.com/store/apps/" + link;
            } else {
                alternateUrl = "http://play.google.com/store/" + link;
            }

            MarketHelper.openMarket(context, url, alternateUrl);
        }
    }
}
