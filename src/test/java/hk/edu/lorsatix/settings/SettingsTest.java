/*
 * Opens Settings from the drawer and checks the preference fragment against the keys the app
 * reads. Every listed key must exist as a CheckBoxPreference with the expected starting value.
 * Ticking "isboarder" through the list view must change the canteen number that SettingsUtil works
 * out from the stored class. A second test runs the wear sync with an image loader whose cache
 * records each URL it stores, with the plain-http proxy turned off.
 */
package hk.edu.lorsatix.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;


import hk.edu.lorsatix.Drawer;
import hk.edu.lorsatix.MainActivity;
import hk.edu.lorsatix.R;
import hk.edu.lorsatix.ServerTest;
import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's Settings item opens a preference for each key the code reads; a tap changes what it reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ServerTest {
	/**
	 * Finds the preference's row by identity in the list adapter and clicks it with a freshly made
	 * view; if no row matches, nothing is clicked.
	 */
	private static void tap(ListView list, CheckBoxPreference preference) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == preference) list.performItemClick(adapter.getView(i, null, list), i, i);
	}

	@Test
	public void everyKeyHasItsPreferenceAndATapIsWhatTheCodeReads() {
		MainActivity main = Drawer.open(R.id.nav_drawer_settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.view_content);

		String[] keys = {"prefs_home_circulars", "prefs_home_calendar", "prefs_home_videos", "prefs_home_photos",
				"prefs_home_dbs", "prefs_home_mail", "prefs_forum_msg_show_img", "prefs_other_showhead", "prefs_other_circular", "isboarder"};
		// The first seven keys take their defaults from these resources at the same index; the
		// remaining keys have no entry here.
		int[] defaults = {R.bool.prefs_home_circulars_default, R.bool.prefs_home_canteen_default, R.bool.prefs_home_videos_default,
				R.bool.prefs_home_photos_default, R.bool.prefs_home_dbs_default, R.bool.prefs_home_mail_default,
				R.bool.prefs_forum_msg_show_img_default};
		SharedPreferences prefs = SettingsUtil.getSharedPreference(activity);
		for (int i = 0; i < keys.length; i++) {
			CheckBoxPreference preference = (CheckBoxPreference) fragment.findPreference(keys[i]);
			// For the last three keys the expected value is true, except "isboarder", which must
			// start unticked.
			boolean expected = i < defaults.length ? activity.getResources().getBoolean(defaults[i]) : !keys[i].equals("isboarder");
			assertEquals(keys[i], expected, preference.isChecked());
		}

		// A student of G10D who is not a boarder gets canteen 3; ticking "boarder" makes it 0.
		prefs.edit().putString("eclass.sid", "dbs180001").putString("eclass.class", "G10D").commit();
		assertEquals(3, SettingsUtil.getCanteenNumber(activity));
		ListView list = fragment.getView().findViewById(android.R.id.list);
		// The tap turns "isboarder" from false to true, and the canteen number must then drop to
		// 0.
		tap(list, (CheckBoxPreference) fragment.findPreference("isboarder"));
		assertTrue(prefs.getBoolean("isboarder", false));
		assertEquals(0, SettingsUtil.getCanteenNumber(activity));
		tap(list, (CheckBoxPreference) fragment.findPreference("prefs_home_calendar"));
		// The default false-safe read proves the tap stored false rather than leaving the key
		// absent.
		assertFalse(prefs.getBoolean("prefs_home_calendar", true));
	}

	@Test
	public void wearSyncLoadsThePhotoOverHttps() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		SettingsUtil.getSharedPreference(app).edit().putString("eclass.sid", "dbs180001").commit();
		final List<String> loaded = new ArrayList<>();
		// getBitmap always answers null, so every image goes to the network, and putBitmap records
		// each URL that loaded.
		ImageLoader loader = new ImageLoader(AppController.getInstance().getRequestQueue(), new ImageLoader.ImageCache() {
			public Bitmap getBitmap(String url) {
				return null;
			}

			public void putBitmap(String url, Bitmap bitmap) {
				loaded.add(url);
			}
		});
		// The property is put back in finally so later tests still reach the server over plain
		// http.
		String proxy = System.clearProperty("http.proxyHost"); // plain http no longer reaches the server
		try {
			SettingsUtil.syncPrefsToWear(loader, new GoogleApiClient.Builder(app).addApi(Wearable.API).build(), app);
			idleUntil(() -> !loaded.isEmpty());
		} finally {
			System.setProperty("http.proxyHost", proxy);
		}
		// The sync must load exactly one image.
		assertEquals(1, loaded.size());
	}
}
