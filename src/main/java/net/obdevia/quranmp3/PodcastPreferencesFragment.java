/*
 * Shows the preferences inflated from the podcast_preferences XML and keeps list preference
 * summaries showing the label of the chosen entry. The play-mode summary is set on each resume.
 * While resumed, the fragment listens to the default shared preferences so any list preference
 * that changes gets a new summary, and onPause removes that listener.
 */
package net.obdevia.quranmp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

    /**
     * This must run after super.onCreate and throws while the preference manager is still null.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        if (getPreferenceManager() == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }

        // setPreferenceScreen replaces the current screen only when the inflated one differs.
        setPreferenceScreen(getPreferenceManager().inflateFromResource(getContext(),
                R.xml.podcast_preferences, getPreferenceScreen()));

        // The cast assumes the XML defines DEFAULT_PLAY_MODE as a ListPreference; onResume relies
        // on this field being set.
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
		// Needs the stored value to match one of the entries; otherwise getEntry returns null and
		// toString throws NullPointerException.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPref != null)
			sharedPref.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
	                                      String key) {
		// findPreference returns null for keys not on this screen, and instanceof is false for
		// null, so such changes are ignored.
		Preference changedPreference = findPreference(key);
		// Set summary to be the user-description for the selected value.
		if (changedPreference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) changedPreference;
			changedPreference.setSummary(listPreference.getEntry());
		}
	}
}
