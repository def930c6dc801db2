/*
 * Checks under Robolectric that the preferences screen titles its action bar "Preferences", shows
 * the play-mode list preference with its default of streaming, and finishes when Up is pressed.
 * Each test builds a fresh activity with setup(), which takes it through create, start and resume.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void showsThePlayModeAndStoresTheChoice() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals("Preferences", screen.getSupportActionBar().getTitle().toString());
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Default play mode", playMode.getTitle().toString());
        assertEquals("Stream", playMode.getSummary().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        // STREAM is already stored right after setup, so the default is written without the user
        // choosing anything.
        assertEquals("STREAM", prefs.getString("DEFAULT_PLAY_MODE", null));
        // The summary is blanked first so that the next assertion proves the removal restores
        // Stream, rather than the old summary simply staying.
        playMode.setSummary("");
        prefs.edit().remove("DEFAULT_PLAY_MODE").commit();
        assertEquals("Stream", playMode.getSummary().toString());
        // With the key removed, getDefaultPlayMode still yields STREAM, so a missing value falls
        // back to streaming.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
    }

    @Test
    public void upClosesThePreferencesScreen() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // android.R.id.home is the item id the action bar's Up button delivers.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }
}
