package net.obdevia.quranmp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the preferences and keeps each list preference's summary matched to its chosen entry while
 * the fragment is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

    /**
     * This must run after super.onCreate and throws while a is still null.
     */
    @Override
    public final void a() {
        if (this.a == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }

        PreferenceScreen p = this.a.a(d_3, b());
        PreferenceManager manager = this.a;

        boolean result = false;
        // If the inflated screen is the same object as the current one, nothing is replaced and no
        // message is posted.
        if (p != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = p;
            result = true;
        }

        final PreferenceScreen prefScreen = result ? p : null;

        if (prefScreen != null) {
            b = true;
            if (c) {
                // The check for an already queued message 1 means repeated calls post at most one.
                if (!e.hasMessages(1)) {
                    e.obtainMessage(1).sendToTarget();
                }
            }
        }

        // This uses the same key that PodcastPreferences.getDefaultPlayMode reads. onResume
        // dereferences it, so it must be set before then.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPref != null)
			sharedPref.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Changes made while paused fire no listener, so the play-mode summary is refreshed here
		// on every resume.
		playModePreference.a((CharSequence) playModePreference.f().toString());
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPref != null)
			sharedPref.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
	                                      String key) {
		Preference changedPreference = a(key);
		// Set summary to be the user-description for the selected value.
		if (changedPreference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) changedPreference;
			changedPreference.a(listPreference.f());
		}
	}
}
