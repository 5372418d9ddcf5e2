/*
 * Hosts the podcast settings screen: onCreate inflates a layout, places a
 * PodcastPreferencesFragment in its content container, and makes the toolbar an action bar whose
 * up button closes the activity. getDefaultPlayMode reads, from the default shared preferences,
 * the DEFAULT_PLAY_MODE key that the fragment's list preference edits.
 */
package net.obdevia.quranmp3;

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

    /**
     * Falls back to STREAM when nothing is stored; a stored value that is not a PlayerType name
     * makes valueOf throw IllegalArgumentException.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType mode = PlayerType.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            final String playModeName = prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
            mode = PlayerType.valueOf(playModeName);
        }
        return mode;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Display the fragment as the main content.
        setContentView(R.layout.podcast_preferences_layout);
		// replace removes any fragment already in the container, so recreation ends with a single
		// preferences fragment.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
				.commit();
		toolbar = findViewById(R.id.toolbar);
		// The toolbar becomes the action bar only if the layout has one; without an action bar the
		// settings below are skipped.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
        ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.invalidateOptionsMenu();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes the screen, and the item is still passed to super.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
        // AdLoader2 is told each time this screen stops.
        AdLoader2.onActivityStopped(this);
	}
}
