/*
 * Shows the app's preference screen inside the shared fragment-container layout. onCreate inflates
 * activity_frag, hides its floating action button, sets the title and, only on a fresh start,
 * places a SettingsFragment that inflates the preference XML; the home button closes the screen.
 */
package hk.edu.lorsatix.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.app.BaseActivity;

/**
 * The preference screen (R.xml.preferences). Values go to the default shared preferences, the
 * ones SettingsUtil.getSharedPreference reads.
 */
public class SettingsActivity extends BaseActivity {

	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frag);
		setTitle(R.string.app_settings);
		// The shared layout carries a floating button that this screen has no use for.
		findViewById(R.id.view_fab).setVisibility(View.GONE);
		// On recreation the fragment manager restores the earlier SettingsFragment itself, so
		// adding one here would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(R.id.view_content, new SettingsFragment())
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
