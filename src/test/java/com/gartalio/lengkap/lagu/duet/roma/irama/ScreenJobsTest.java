package com.gartalio.lengkap.lagu.duet.roma.irama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * The user jobs of the audio screens (design jobs.md part 2), run through each screen as the app joins
 * it, one row per screen. -Dscreen=Audio188967 runs one screen's row only.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /** A screen and what it does where the six differ (jobs.md part 2, the table of differences). */
    static final class Screen {
        final Class<? extends Activity> type;

        Screen(Class<? extends Activity> type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Screen> all = Arrays.asList(
                new Screen(Audio188659.class),
                new Screen(Audio190199.class));
        List<Object[]> rows = new ArrayList<>();
        String only = System.getProperty("screen");
        for (Screen screen : all) {
            if (only == null || only.isEmpty() || only.equals(screen.toString())) {
                rows.add(new Object[] {screen});
            }
        }
        return rows;
    }

    private final Screen screen;
    private ScreenDevice device;
    private Activity activity;

    public ScreenJobsTest(Screen screen) {
        this.screen = screen;
    }

    @Before
    public void open() throws Exception {
        device = new ScreenDevice(screen.type);
        activity = device.open();
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private boolean shown(int viewId) {
        return activity.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    private String rowTitle(int position) {
        return ((TextView) device.row(position).findViewById(R.id.playlist_item_title)).getText().toString();
    }

    private boolean rowMarked(int position) {
        return device.row(position).findViewById(R.id.playlist_item_state).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsTheTrackListAndGoesUpToHome() {
        assertEquals(activity.getString(activity.getResources().getIdentifier(screen + "_activity_title", "string",
                activity.getPackageName())), activity.getTitle().toString());
        assertEquals("Tone 1", rowTitle(0));
        assertEquals("Tone 2", rowTitle(1));
        assertTrue(!rowMarked(0) && !rowMarked(1));
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        View up = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                up = toolbar.getChildAt(i);
            }
        }
        up.performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Home000.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playsATappedTrack() {
        device.tap(1);
        assertTrue(device.service.isPlaying());
        assertEquals("Tone 2", device.service.getNowPlayingText());
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(rowMarked(1) && !rowMarked(0));
        assertTrue(!shown(R.id.play) && shown(R.id.pause));
        device.play(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals(2000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
    }
}
