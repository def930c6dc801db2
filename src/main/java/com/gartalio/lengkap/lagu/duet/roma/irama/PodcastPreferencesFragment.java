package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Listens for shared preference changes only between onResume and onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    public PodcastPreferencesFragment() {

    }

    @Override
    public final void a() {
        if (a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen nps = a_4.a(d_3, a_4.c);
        final PreferenceScreen prev = a_4.c;
        // Only a different screen replaces the stored one, and the old one gets l() first.
        if (nps != prev) {
            if (a_4.c != null) {
                a_4.c.l();
            }
            a_4.c = nps;
        }
        boolean bu = (nps != null) && (nps != prev);
        if (bu) {
            b = true;
            // Message 1 is posted only if it is not already queued, so repeated calls do not stack
            // it.
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // onResume uses this field without a null check, so the screen must contain
        // DEFAULT_PLAY_MODE.
        playModePreference = (ListPreference)a_4.c.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Pairs with the registration in onResume, so no callbacks arrive while paused.
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final CharSequence value = playModePreference.f();
        playModePreference.a((CharSequence) value.toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = a(key);
        // Only list preferences are refreshed. Other keys are ignored.
        if (pref instanceof ListPreference) {
            final CharSequence value = ((ListPreference)pref).f();
            pref.a(value);
        }
    }
}
