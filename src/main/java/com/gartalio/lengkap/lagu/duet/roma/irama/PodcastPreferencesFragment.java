/*
 * Preference screen built from an XML resource that shows each list preference's chosen entry as
 * its summary. The listener is registered in onResume and removed in onPause, so summaries update
 * only while the fragment is visible. onResume also refreshes the play-mode summary to catch
 * changes made elsewhere.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    public PodcastPreferencesFragment() {

    }

    @Override
    public void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // The resource must contain a ListPreference keyed DEFAULT_PLAY_MODE, because onResume
        // uses it without a null check.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // getEntry gives the label shown for the stored value, so the stored value must match one
        // of the list's values.
        final CharSequence value = playModePreference.getEntry();
        playModePreference.setSummary(value.toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = findPreference(key);
        // Other preference types keep their summary unchanged.
        if (pref instanceof ListPreference) {
            final CharSequence value = ((ListPreference)pref).getEntry();
            pref.setSummary(value);
        }
    }
}
