/*
 * Runs the same user jobs against six audio screens, with one parameter row per screen and
 * ScreenDevice playing the device around it. Every test gets a fresh device in setUp and opens the
 * screen. It then drives views, menus, context items and dialogs through helpers that settle the
 * device after each step, and asserts on both the views and device.service. Where the screens
 * differ, a Screen row holds the expected behaviour as a short string, which expected() formats
 * and outcome() reads back in the same form. Toasts and the latest dialog are global Robolectric
 * records, so tests reset toasts before steps whose toast text or count they check.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The user jobs of the audio screens, run through each screen's own buttons,
 * menus, context items and dialogs while ScreenDevice plays the device. One row per screen, with what
 * it does where the six differ; -Dscreen=Audio188967 runs that row only.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /** A screen and what it does where the six differ. */
    static final class Screen {
        final Class<? extends Activity> type;
        /** The time label blinks while a track plays; else only while it is paused. */
        final boolean blinksWhilePlaying;
        /** The order of a track's details in its share text, as "artist, album, year". */
        final String shareDetails;
        /** Track info shows the tags (artist, album, year) the file carries. */
        final boolean infoShowsTags;
        /**
         * What track info comes to when the asset cannot be opened, the track cannot be read, the stream's
         * status cannot be fetched: "info" (the dialog with title and description), "toast NAME" or
         * "dialog NAME" (the string resource shown, of the track title or of a third word: "dialog NAME missing.wav").
         */
        final String assetNotOpened;
        /**
         * Same string form as assetNotOpened, for the case where the metadata retriever throws on
         * the track.
         */
        final String readError;
        /**
         * Same string form, for a live track whose status page cannot be fetched.
         */
        final String fetchError;
        /** What the progress dialog, restored with no track pending, comes to: "" (it just goes), "toast NAME", "dialog NAME". */
        final String noPendingItem;

        Screen(Class<? extends Activity> type, boolean blinksWhilePlaying, String shareDetails, boolean infoShowsTags,
               String assetNotOpened, String readError, String fetchError, String noPendingItem) {
            this.type = type;
            this.blinksWhilePlaying = blinksWhilePlaying;
            this.shareDetails = shareDetails;
            this.infoShowsTags = infoShowsTags;
            this.assetNotOpened = assetNotOpened;
            this.readError = readError;
            this.fetchError = fetchError;
            this.noPendingItem = noPendingItem;
        }

        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Columns in constructor order: screen class, blinksWhilePlaying, shareDetails,
        // infoShowsTags, then assetNotOpened, readError, fetchError and noPendingItem.
        List<Screen> all = Arrays.asList(
                new Screen(Audio188659.class, true, "artist, album, year", false, "toast error_asset", "info", "info",
                        "toast error_could_not_get_selected_item"),
                new Screen(Audio188967.class, true, "artist, album, year", false, "info", "info", "info", ""),
                new Screen(Audio188969.class, true, "artist, album, year", false, "info", "info", "info", ""),
                new Screen(Audio188970.class, false, "album, artist, year", false, "toast error_could_not_get_track_info",
                        "info", "info", "toast no_current_track_to_get_info_for"),
                new Screen(Audio188971.class, false, "album, artist, year", false, "dialog asset_not_found missing.wav",
                        "dialog report_error_fetching_metadata", "dialog report_error_fetching_metadata",
                        "dialog internal_error_track_not_available"),
                new Screen(Audio190199.class, false, "artist, album, year", true, "toast error_could_not_get_selected_item",
                        "info", "info", "toast error_could_not_get_selected_item"));
        List<Object[]> rows = new ArrayList<>();
        // An unset or empty property keeps all six rows; any other value keeps only the row whose
        // simple name equals it, and a value that matches none leaves no rows to run.
        String only = System.getProperty("screen");
        for (Screen screen : all) {
            if (only == null || only.isEmpty() || only.equals(screen.toString())) {
                // Each row is a one-element array, the form in which the parameterized runner
                // hands a Screen to the constructor.
                rows.add(new Object[] {screen});
            }
        }
        return rows;
    }

    private final Screen screen;
    private ScreenDevice device;
    /**
     * Holds the current screen instance; tests reassign it after device.rotate because rotation
     * destroys the old instance and builds a new one.
     */
    private Activity activity;

    public ScreenJobsTest(Screen screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws IOException {
        // A new ScreenDevice for each test starts from mounted storage, no write-settings access,
        // a GSM phone, and the tone assets registered with their header durations.
        device = new ScreenDevice(screen.type);
    }

    private void open() {
        activity = device.open();
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private boolean shown(int viewId) {
        return activity.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    /** Pause is offered (playing), not play. */
    private boolean offersPause() {
        return shown(R.id.pause) && !shown(R.id.play);
    }

    private String string(String name, Object... args) {
        // Looks a string up by its resource name so that Screen rows and per-screen keys can name
        // strings as text; args fill the string's format placeholders.
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()), args);
    }

    private static Bitmap image(Drawable drawable) {
        // Drawables are compared through their Bitmap, so assertSame on two results holds only
        // when both drawables share one Bitmap instance.
        return ((BitmapDrawable) drawable).getBitmap();
    }

    private Bitmap image(int drawableId) {
        return image(activity.getResources().getDrawable(drawableId));
    }

    /** The row's play or pause marker, null when it shows none. */
    private Bitmap marker(int position) {
        ImageView state = (ImageView) device.row(position).findViewById(R.id.playlist_item_state);
        // An invisible marker reads as null, so a row that is neither playing nor paused compares
        // as null rather than as a leftover image.
        return state.getVisibility() == View.VISIBLE ? image(state.getDrawable()) : null;
    }

    /** The options menu of the toolbar, prepared as when the user opens it. */
    private Menu menu() {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // onPrepareOptionsMenu is run by hand, so whatever the screen changes on prepare, such as
        // checked or hidden items, is applied before items are looked up.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void choose(int itemId) {
        MenuItem item = menu().findItem(itemId);
        assertNotNull(item);
        // Calling the handler directly skips the menu UI; settle then runs whatever the choice
        // started, such as services, background tasks and posted messages.
        activity.onOptionsItemSelected(item);
        device.settle();
    }

    /** Long-presses the row and picks its context item of the group; false when none is offered. */
    private boolean chooseOnTrack(int position, int group) {
        // Group ids the tests use, as their assertions show: 1 ringtone, 2 notification sound, 3
        // alarm, 4 share, 6 track info.
        ContextMenu menu = device.longPress(position);
        for (int i = 0; i < menu.size(); i++) {
            // Only the first item of the group is selected; when the screen offers none, for
            // example ringtone on a phone-less device, nothing is selected and false comes back.
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                device.settle();
                return true;
            }
        }
        return false;
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing counts, so a dismissed latest dialog yields null,
        // which is how tests assert that nothing is open.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private String dialogText(int viewId) {
        return ((TextView) dialog().findViewById(viewId)).getText().toString();
    }

    private void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        device.settle();
    }

    private String sent() {
        Intent send = shadowOf(activity).getNextStartedActivity();
        // Joining action and type into one string lets a single failure message show both when the
        // started activity is not a plain-text send.
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** What track info came to: "info", "dialog TEXT", "toast TEXT" (since the last call), or "". */
    private String outcome() {
        Dialog dialog = dialog();
        String toast = ShadowToast.shownToastCount() > 0 ? ShadowToast.getTextOfLatestToast() : null;
        // Resetting here means the next outcome call sees only toasts raised after this one.
        ShadowToast.reset();
        if (dialog != null) {
            // A showing dialog takes precedence over a toast; one that has a title_text view is
            // the track-info dialog and reads as "info", and any other dialog reads as its message
            // text.
            return dialog.findViewById(R.id.title_text) != null ? "info" : "dialog " + dialogText(android.R.id.message);
        }
        return toast != null ? "toast " + toast : "";
    }

    /** The outcome a Screen field names, with its string's text (of the track title or of the third word). */
    private String expected(String outcome, String trackTitle) {
        String[] parts = outcome.split(" ");
        // Example: "dialog asset_not_found missing.wav" has three parts and becomes "dialog " plus
        // asset_not_found formatted with missing.wav; "toast error_asset" with title Tone 2
        // formats error_asset with Tone 2; "info" and "" have one part and come back unchanged.
        return parts.length == 1 ? outcome : parts[0] + " " + string(parts[1], parts.length > 2 ? parts[2] : trackTitle);
    }

    /** True when the time label turns visible or invisible within the next half second. */
    private boolean blinking() {
        int before = activity.findViewById(R.id.time_current).getVisibility();
        device.play(500);
        // Only the visibility before and after 500 ms of device time is compared, so an even
        // number of toggles in that span reads as not blinking.
        return activity.findViewById(R.id.time_current).getVisibility() != before;
    }

    /** The title of the media store row set as the default sound of the type, null when none is. */
    private String defaultSound(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(device.app, type);
        // The default URI's last segment is read as a 1-based index into the inserts the content
        // resolver recorded, so ".../3" yields the TITLE of the third insert.
        return uri == null ? null : shadowOf(device.app.getContentResolver()).getInsertStatements()
                .get(Integer.parseInt(uri.getLastPathSegment()) - 1).getContentValues().getAsString(MediaStore.MediaColumns.TITLE);
    }

    /** A track of the screen's list (the service holds the same list since the screen bound it). */
    private AudioItem track(int position) {
        return device.service.getPlaylist().getItem(position);
    }

    private void storage(boolean granted, boolean rationale) {
        if (granted) {
            shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        else {
            shadowOf(device.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Sets both the grant state and whether a rationale should be shown, the two
        // storage-permission inputs these tests vary.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, rationale);
    }

    /** The user leaves the system's write-settings screen, having allowed the app or not. */
    private void returnFromWriteSettings(boolean allowed) {
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        device.allowWriteSettings(allowed);
        // The result is RESULT_CANCELED with no data whatever the user chose, so only the app-ops
        // mode set just before tells the two cases apart.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        device.settle();
    }

    /** The screen's playlist manager is (or was left) loading the list. */
    private void managerIsLoading() {
        // The preferences file is named after the screen's playlist manager; LOADING there is the
        // status that refusesWhatNeedsAPlaylistWithoutOne expects to yield no list.
        device.app.getSharedPreferences("com.gartalio.lengkap.lagu.duet.roma.irama." + screen + ".PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
    }

    @Test
    public void showsTheTrackListAndGoesUpToHome() {
        open();
        // The title key is the screen's simple name plus _activity_title, for example
        // Audio188659_activity_title.
        assertEquals(string(screen + "_activity_title"), activity.getTitle().toString());
        assertEquals("Tone 2", ((TextView) device.row(1).findViewById(R.id.playlist_item_title)).getText().toString());
        assertTrue(marker(0) == null && marker(1) == null && !offersPause());
        assertFalse(shown(R.id.contentAdLayout));

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Clicks every ImageView child of the toolbar, the navigation icon among them; the screen
        // must answer with a CLEAR_TOP intent to Home000 and finish itself.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageView) {
                toolbar.getChildAt(i).performClick();
            }
        }
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Home000.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && activity.isFinishing());
    }

    @Test
    public void playsATappedTrack() {
        open();
        device.tap(1);
        assertTrue(device.service.isPlaying());
        assertEquals("Tone 2", device.service.getNowPlayingText());
        assertEquals("Tone 2", text(R.id.track_title));
        // 0:02 and the 2000 ms maximum follow from the duration ScreenDevice derived from the WAV
        // header: the data size times 1000, divided by the byte rate.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(2000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertSame(image(R.drawable.ic_play_arrow_black_24dp), marker(1));
        assertTrue(marker(0) == null && offersPause());
        // One second of looper time moves the current-time label to 0:01.
        device.play(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void playsPausesAndResumes() {
        open();
        device.click(R.id.play);
        assertTrue(device.service.isPlaying() && offersPause());
        assertEquals("Tone 1", text(R.id.track_title));
        // blinking() itself lets 500 ms of playback pass before the next steps.
        assertEquals(screen.blinksWhilePlaying, blinking());
        device.play(500);

        device.click(R.id.pause);
        assertTrue(device.service.isPaused() && !offersPause());
        assertSame(image(R.drawable.ic_pause_black_24dp), marker(0));
        int position = device.service.getPosition();
        // Comparing positions across blinking's 500 ms shows that paused playback does not
        // advance.
        assertEquals(!screen.blinksWhilePlaying, blinking());
        assertEquals(position, device.service.getPosition());

        device.click(R.id.play);
        assertTrue(device.service.isPlaying() && offersPause());
        // Resuming continues from the paused position, with less than 100 ms of drift allowed.
        assertTrue(device.service.getPosition() - position < 100);
        assertSame(image(R.drawable.ic_play_arrow_black_24dp), marker(0));
    }

    @Test
    public void goesToNextAndPreviousTrack() {
        open();
        device.tap(0);
        device.click(R.id.next);
        assertEquals("Tone 2", device.service.getCurrentItem().title);
        assertEquals("Tone 2", text(R.id.track_title));
        assertTrue(device.service.isPlaying() && marker(1) != null && marker(0) == null);
        device.click(R.id.prev);
        assertEquals("Tone 1", device.service.getCurrentItem().title);
        assertEquals("Tone 1", text(R.id.track_title));

        // While the service plays another screen's list, only this screen's highlighted row moves.
        Playlist other = new Playlist.PlaylistExpander(device.app).expand(new String[] {"x.wav"}, null, null, null).build();
        device.service.setPlaylist(other);
        device.click(R.id.next);
        // The foreign list stays on the service and its current item stays Tone 1, while the
        // screen still moves its own marker to row 1.
        assertSame(other, device.service.getPlaylist());
        assertEquals("Tone 1", device.service.getCurrentItem().title);
        assertTrue(marker(1) != null && marker(0) == null);
    }

    @Test
    public void seeksWhereTheBarIsDragged() {
        open();
        device.tap(0);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // x lies at 75% of the track width between the paddings; on a 2000 ms track that is 1500
        // ms, and the 1500 to 1600 window leaves room for playback during settle.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.75f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point act as a tap on the bar, which moves the thumb there.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        device.settle();
        assertTrue(device.service.getPosition() >= 1500 && device.service.getPosition() < 1600);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void turnsShuffleOnAndOff() {
        open();
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ImageView play = (ImageView) activity.findViewById(R.id.play);
        device.click(R.id.indicator_shuffle);
        assertEquals(string("audio_shuffle_is_on"), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, device.service.getShuffleMode());
        // The indicator takes the play button's color filter while shuffle is on and a different
        // one once it is off.
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        // Row 0 still reads Tone 1 after shuffling, so the shown list keeps its order.
        assertEquals("Tone 1", ((TextView) device.row(0).findViewById(R.id.playlist_item_title)).getText().toString());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());

        device.click(R.id.indicator_shuffle);
        assertEquals(string("audio_shuffle_is_off"), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, device.service.getShuffleMode());
        assertFalse(play.getColorFilter().equals(shuffle.getColorFilter()));

        // Reset so that the final count of zero proves that the menu items change the mode without
        // a toast, unlike the indicator.
        ShadowToast.reset();
        choose(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, device.service.getShuffleMode());
        // The mode is stored under PLAYLIST_MODE in the AudioActivity preferences file, which all
        // six screens are expected to use.
        assertEquals("SHUFFLE", activity.getSharedPreferences(
                "com.gartalio.lengkap.lagu.duet.roma.irama.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        choose(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, device.service.getShuffleMode());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void cyclesRepeat() {
        open();
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // On a fresh device each click steps the mode OFF, then ONE_TRACK, then ALL_TRACKS, then
        // back to OFF, as the three clicks below assert.
        device.click(R.id.indicator_repeat);
        assertEquals(string("repeating_current_song"), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, device.service.getRepeatMode());
        assertSame(image(R.drawable.ic_repeat_one_black_24dp), image(repeat.getDrawable()));
        device.tap(0);
        // 2500 ms runs past the end of the two-second track; with ONE_TRACK the current item is
        // still Tone 1 afterwards.
        device.play(2500);
        assertEquals("Tone 1", device.service.getCurrentItem().title);

        device.click(R.id.indicator_repeat);
        assertEquals(string("repeating_all_songs"), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.service.getRepeatMode());
        assertSame(image(R.drawable.ic_repeat_black_24dp), image(repeat.getDrawable()));
        device.click(R.id.indicator_repeat);
        assertEquals(string("repeat_is_off"), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, device.service.getRepeatMode());

        ShadowToast.reset();
        choose(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.service.getRepeatMode());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        choose(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, device.service.getRepeatMode());
        choose(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, device.service.getRepeatMode());
        assertEquals("OFF", activity.getSharedPreferences(
                "com.gartalio.lengkap.lagu.duet.roma.irama.AudioActivity", 0).getString("REPEAT_MODE", null));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void runsTheOptionsMenu() {
        open();
        // The prepared menu of these screens holds no refresh item.
        assertNull(menu().findItem(R.id.refresh));
        choose(R.id.share);
        // Before any track is chosen, the share text names the app; after row 1 is tapped, it
        // names Tone 2.
        assertEquals(string("listening_to", string("app_name")), sent());
        device.tap(1);
        choose(R.id.share);
        assertEquals(string("listening_to", "Tone 2"), sent());

        choose(R.id.goto_current_track);
        assertEquals(string("no_current_track"), ShadowToast.getTextOfLatestToast());

        choose(R.id.stop);
        // Stopping clears the title to no_track and the time to 0:00, and the screen offers play
        // again.
        assertTrue(device.service.isStopped() && !offersPause());
        assertEquals(string("no_track"), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));

        choose(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsTrackInfo() throws IOException {
        open();
        // Adds an artist tag to track_1's data source; infoShowsTags decides whether the dialog
        // shows it.
        ShadowMediaMetadataRetriever.addMetadata(device.tone("track_1.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ContextMenuBuilder menu = device.longPress(0);
        assertEquals("Tone 1", menu.getHeaderTitle().toString());
        MenuItem info = menu.findItem(0);
        assertEquals(6, info.getGroupId());
        activity.onContextItemSelected(info);
        // No settle has run yet, so the progress dialog is the one showing; the rotation below
        // settles and brings the result.
        assertEquals(string("getting_track_info"), shadowOf((ProgressDialog) dialog()).getMessage().toString());
        // Rotated while the progress shows: the new screen fetches again.
        activity = device.rotate();
        assertEquals("info", outcome());
        assertEquals(string("info"), dialogText(R.id.alertTitle));
        assertEquals("Tone 1", dialogText(R.id.title_text));
        assertEquals("Placeholder tone, 2 s", dialogText(R.id.description_text));
        assertEquals(screen.infoShowsTags, dialog().findViewById(R.id.artist_text).getVisibility() == View.VISIBLE);
        assertFalse(dialog().findViewById(R.id.shoutcast_text).getVisibility() == View.VISIBLE);
        // A second rotation must bring back the info dialog itself, with the same title.
        activity = device.rotate();
        assertEquals("Tone 1", dialogText(R.id.title_text));
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(dialog());

        // Back on the progress dialog cancels the fetch.
        activity.onContextItemSelected(info);
        // cancel() is what Back does on a dialog; once the device settles, no dialog may be left
        // showing.
        dialog().cancel();
        device.settle();
        assertNull(dialog());

        // The device cannot read the track.
        ShadowMediaMetadataRetriever.addException(device.tone("track_2.wav"), new IllegalArgumentException());
        // The retriever now throws for track_2, so the readError path of the Screen row applies,
        // formatted with Tone 2.
        chooseOnTrack(1, 6);
        assertEquals(expected(screen.readError, "Tone 2"), outcome());
        // Screens that report the error in a dialog need it closed before the next step; those
        // that use a toast leave nothing to close.
        if (dialog() != null) {
            press(DialogInterface.BUTTON_POSITIVE);
        }

        // Rotated while the progress shows and the playlist manager is still loading the list.
        activity.onContextItemSelected(info);
        // The status is written after the request but before the rotation; the rebuilt screen must
        // still finish the info for Tone 1.
        managerIsLoading();
        activity = device.rotate();
        assertEquals("Tone 1", dialogText(R.id.title_text));
    }

    @Test
    public void showsALiveStreamsStatus() throws IOException {
        open();
        // Binding to port 0 takes a free port; only /7.html is answered, while the track's uri
        // points at /stream on the same host and port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] page = "<html><body>3,1,9,100,5,128,Live Song</body></html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        server.start();
        // Track 0 of the service's list, which the screen shares, is turned into a live track
        // whose info is expected to include the status page.
        track(0).trackType = AudioItem.TrackType.LIVE;
        track(0).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try {
            chooseOnTrack(0, 6);
        }
        finally {
            // The server is stopped in finally, so the second request below finds no server and
            // takes the fetchError path.
            server.stop(0);
        }
        assertEquals("info", outcome());
        assertTrue(dialogText(R.id.title_text).endsWith("Live Song"));
        String status = dialogText(R.id.shoutcast_text);
        // The expectations take 3 and 5 for the listeners string and 128 for the bitrate out of
        // the page's comma-separated list.
        assertTrue(status, status.startsWith(string("metadata_status_online"))
                && status.contains(string("metadata_current_listeners", 3, 5)) && status.endsWith(string("metadata_bitrate", 128)));
        press(DialogInterface.BUTTON_POSITIVE);

        // The server is gone.
        chooseOnTrack(0, 6);
        assertEquals(expected(screen.fetchError, "Tone 1"), outcome());
    }

    @Test
    public void setsATrackAsEachSoundThroughThePermissionSteps() {
        open();
        // Ringtone, both permissions given before.
        device.allowWriteSettings(true);
        // With write-settings access and storage both granted, the ringtone is set at once, with
        // no dialog.
        storage(true, false);
        assertTrue(chooseOnTrack(1, 1));
        assertEquals("Tone 2", defaultSound(RingtoneManager.TYPE_RINGTONE));

        // Notification sound: the system's write-settings screen first, then the storage permission.
        device.allowWriteSettings(false);
        storage(false, false);
        // Without either permission, the screen first asks for write settings; the sound is still
        // unset after that step and is set only once storage is granted.
        chooseOnTrack(0, 2);
        assertEquals(string("write_settings_permission_request"), dialogText(android.R.id.message));
        press(DialogInterface.BUTTON_POSITIVE);
        returnFromWriteSettings(true);
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        device.answerPermission(true);
        assertEquals("Tone 1", defaultSound(RingtoneManager.TYPE_NOTIFICATION));

        // Alarm sound, after the storage permission's rationale.
        storage(false, true);
        // With a rationale due, the screen explains in a dialog before it requests storage.
        chooseOnTrack(1, 3);
        assertEquals(string("file_save_permission_request"), dialogText(android.R.id.message));
        press(DialogInterface.BUTTON_POSITIVE);
        device.answerPermission(true);
        assertEquals("Tone 2", defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void setsNoSoundWhenRefused() {
        open();
        chooseOnTrack(0, 2);
        press(DialogInterface.BUTTON_POSITIVE);
        returnFromWriteSettings(false);
        // Having returned without access, the next attempt asks again; refusing in that dialog
        // ends the job with no system screen and no permission request.
        chooseOnTrack(0, 2);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        device.allowWriteSettings(true);
        chooseOnTrack(0, 3);
        // Write settings are now allowed, so the screen requests storage straight away, and the
        // refusal sets nothing.
        device.answerPermission(false);
        storage(false, true);
        chooseOnTrack(0, 3);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));

        // No storage; a live stream; a device without a phone.
        storage(true, false);
        // Removed storage stops the job with a toast naming the sound type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        chooseOnTrack(0, 2);
        assertEquals(string("unable_to_set_no_external_storage", string("notification_sound")),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        track(0).trackType = AudioItem.TrackType.LIVE;
        chooseOnTrack(0, 3);
        assertEquals(string("unable_to_set_live_stream", string("alarm_sound")), ShadowToast.getTextOfLatestToast());
        shadowOf((TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(chooseOnTrack(1, 1));
        // started records every service intent of the whole test, so none of the refused or
        // impossible paths reached SetRingtoneService.
        assertFalse(device.started.toString().contains("SetRingtoneService"));
    }

    @Test
    public void sharesALongPressedTrack() {
        open();
        chooseOnTrack(1, 4);
        assertEquals(string("listening_to", "Tone 2"), sent());
        track(0).artist = "Ann";
        track(0).album = "Duets";
        track(0).year = "1990";
        chooseOnTrack(0, 4);
        // Example: for "artist, album, year" the expected text is Tone 1 (Ann, Duets, 1990), and
        // screens that put the album first give Tone 1 (Duets, Ann, 1990).
        String details = screen.shareDetails.replace("artist", "Ann").replace("album", "Duets").replace("year", "1990");
        assertEquals(string("listening_to", "Tone 1 (" + details + ")"), sent());
    }

    @Test
    public void keepsItsStateAcrossRotationAndWhenLeft() {
        open();
        device.tap(0);
        device.play(500);
        // 500 ms into Tone 1 when rotated; playback and the row marker must survive the new
        // instance, and one more second reads 0:01.
        activity = device.rotate();
        assertTrue(device.service.isPlaying() && offersPause());
        assertEquals("Tone 1", text(R.id.track_title));
        assertTrue(marker(0) != null && marker(1) == null);
        device.play(1000);
        assertEquals("0:01", text(R.id.time_current));

        device.leave();
        // Playback is 1500 ms into the two-second Tone 1, so one more second while the screen is
        // stopped moves it 500 ms into Tone 2.
        device.play(1000);
        assertEquals("Tone 2", device.service.getCurrentItem().title);
        device.comeBack();
        assertEquals("Tone 2", text(R.id.track_title));
        // Coming back shows Tone 2 playing at 500 ms, so one more second reads 0:01.
        assertTrue(marker(1) != null && marker(0) == null && offersPause());
        device.play(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void refusesWhatNeedsAPlaylistWithoutOne() {
        // The manager's status was left at LOADING (the app died while loading): no list comes.
        managerIsLoading();
        // The status is written before open so that the first load already finds it.
        open();
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
        device.click(R.id.next);
        assertEquals(string("error_no_playlist"), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        device.click(R.id.prev);
        assertEquals(string("error_no_playlist"), ShadowToast.getTextOfLatestToast());
        device.click(R.id.play);
        // Play with no list leaves the service stopped.
        assertTrue(device.service.isStopped());
    }

    @Test
    public void reportsATrackThatCannotBeOpened() {
        open();
        // A uri that names no asset: the tap must leave the service stopped and show
        // error_playing_track with the title.
        track(1).uri = "missing.wav";
        device.tap(1);
        assertTrue(device.service.isStopped() && !offersPause());
        assertEquals(string("error_playing_track", "Tone 2"), text(R.id.track_title));

        // Reset so that outcome sees only what the info request raises, not earlier toasts.
        ShadowToast.reset();
        chooseOnTrack(1, 6);
        assertEquals(expected(screen.assetNotOpened, "Tone 2"), outcome());
    }

    /** The progress dialog comes back, as Android restores it after a rotation, with no track pending any more. */
    @Test
    public void dropsTheProgressDialogWhenNoTrackIsPending() {
        open();
        ShadowToast.reset();
        // Shows the progress dialog directly, with no info request behind it, then settles so the
        // screen can react as it would on a restore.
        activity.showDialog(3);
        Dialog progress = ShadowDialog.getLatestDialog();
        device.settle();
        // noPendingItem is formatted with an empty title; for example, toast
        // error_could_not_get_selected_item is formatted with "".
        assertEquals(expected(screen.noPendingItem, ""), outcome());
        // A dialog outcome is closed through its positive button; in every case the progress
        // dialog itself must end up hidden.
        if (dialog() != null) {
            ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            device.settle();
        }
        assertFalse(progress.isShowing());
    }
}
