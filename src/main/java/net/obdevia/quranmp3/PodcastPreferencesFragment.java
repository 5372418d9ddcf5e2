package net.obdevia.quranmp3;

import android.content.SharedPreferences;
import android.os.Bundle;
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
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        if (getPreferenceManager() == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }

        PreferenceScreen p = getPreferenceManager().inflateFromResource(getContext(), R.xml.podcast_preferences, getPreferenceScreen());
        PreferenceManager manager = getPreferenceManager();

        boolean result = false;
        // If the inflated screen is the same object as the current one, nothing is replaced and no
        // message is posted.
        if (p != manager.getPreferenceScreen()) {
            if (manager.getPreferenceScreen() != null) {
                manager.getPreferenceScreen().onDetached();
            }
            setPreferenceScreen(p);
            result = true;
        }

        final PreferenceScreen prefScreen = result ? p : null;

        if (prefScreen != null) {
            // Mended: setPreferenceScreen above marks the screen present and posts the one bind
            // message itself (the library keeps those fields private):
            // b = true;
            // if (c) {
                // The check for an already queued message 1 means repeated calls post at most one.
                // if (!e.hasMessages(1)) {
                    // e.obtainMessage(1).sendToTarget();
                // }
            // }
        }

        // This uses the same key that PodcastPreferences.getDefaultPlayMode reads. onResume
        // dereferences it, so it must be set before then.
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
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
		playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPref != null)
			sharedPref.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
	                                      String key) {
		Preference changedPreference = findPreference(key);
		// Set summary to be the user-description for the selected value.
		if (changedPreference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) changedPreference;
			changedPreference.setSummary(listPreference.getEntry());
		}
	}
}
