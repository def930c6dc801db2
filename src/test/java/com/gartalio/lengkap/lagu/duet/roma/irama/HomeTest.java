/*
 * Drives the Home000 screen: helpers read the home list's rows as strings and click a row by its
 * title, returning the intent that the click started. One test checks the row order, the action
 * bar title and the market link. The other makes intent resolution strict and registers an http
 * browser activity, showing the link falling back to the web page and then to a toast.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static List<String> entries(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // String.valueOf turns each adapter item into its text, so a null item reads as "null"
            // instead of throwing.
            titles.add(String.valueOf(list.getItemAtPosition(i)));
        }
        return titles;
    }

    private static int indexOf(ListView list, String title) {
        return entries(list).indexOf(title);
    }

    static Intent tap(Home000 home, String title) {
        ListView list = home.findViewById(R.id.home_list);
        int position = indexOf(list, title);
        // The child at index position is that row only while the list shows its first row at the
        // top; the id argument is the position too.
        list.performItemClick(list.getChildAt(position), position, position);
        // The shadow hands back and removes the next started intent, or gives null when the click
        // started nothing.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void homeListsTheStoreLinkLastAndOpensTheStorePage() {
        Home000 home = Robolectric.buildActivity(Home000.class).setup().get();
        ListView list = home.findViewById(R.id.home_list);
        List<String> titles = entries(list);
        assertEquals("Rate this app", titles.get(titles.size() - 1));
        assertEquals(Arrays.asList(home.getResources().getStringArray(R.array.activity_000_entry_titles)), titles);
        assertEquals("Duet Songs", home.getSupportActionBar().getTitle().toString());

        Intent store = tap(home, "Rate this app");
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.gartalio.lengkap.lagu.duet.roma.irama", store.getDataString());
    }

    @Test
    public void storeLinkFallsBackToTheWebPageThenToAMessage() {
        Application app = RuntimeEnvironment.getApplication();
        // With activity checking on, an intent that nothing resolves throws instead of being
        // recorded, so the market link fails and the http fallback needs the browser registered
        // below.
        shadowOf(app).checkActivities(true);
        Home000 home = Robolectric.buildActivity(Home000.class).setup().get();
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);

        Intent opened = tap(home, "Rate this app");
        assertEquals("http://play.google.com/store/apps/details?id=com.gartalio.lengkap.lagu.duet.roma.irama",
                opened.getDataString());

        // With the browser gone neither link resolves, so tap returns null and the screen shows a
        // toast.
        shadowOf(app.getPackageManager()).removeActivity(browser);
        assertNull(tap(home, "Rate this app"));
        assertEquals("Unable to open the store", ShadowToast.getTextOfLatestToast());
    }
}
