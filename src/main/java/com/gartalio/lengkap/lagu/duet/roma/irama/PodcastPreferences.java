/*
 * Settings screen that hosts the podcast preferences fragment under a toolbar with an up button,
 * plus a static reader for the default play mode. onCreate sets the layout and swaps the fragment
 * into its container. It then installs the toolbar as the action bar before configuring it, and
 * onStop reports to AdLoader.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    public PodcastPreferences() {

    }

    /**
     * Falls back to STREAM when no preferences are returned or the key is unset.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType defaultPlayMode = PlayerType.STREAM;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null) {
            String playMode = sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());

            // The stored string must be a PlayerType constant name; valueOf throws on anything
            // else.
            defaultPlayMode = PlayerType.valueOf(playMode);
        }

        return defaultPlayMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // The action bar is configured below only if one exists, whether from this toolbar or from
        // the theme.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        AdLoader.onActivityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            // finish closes the screen; the item still goes on to the superclass handler.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
