/*
 * Checks that the circulars list shows cached data offline, refreshes online, and downloads a
 * tapped item's link. Feeds helpers start the app, switch connectivity, find rows and accept the
 * download. The first test depends on order: the home feed must fill Volley's cache first, so that
 * the circulars screen opened offline can list the cached items. The second test removes the HTTP
 * proxy host so a refresh fails, and restores it in a finally block.
 */
package hk.edu.lorsatix.circulars;

import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import hk.edu.lorsatix.Drawer;
import hk.edu.lorsatix.MainActivity;
import hk.edu.lorsatix.R;
import hk.edu.lorsatix.ServerTest;
import hk.edu.lorsatix.dbsandroidlibrary.tools.DateItem;
import hk.edu.lorsatix.home.Feeds;

import static hk.edu.lorsatix.home.Feeds.indexOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Circulars from the cache first, then refreshed; a tap downloads the file that the link names. */
@RunWith(RobolectricTestRunner.class)
public class CircularsTest extends ServerTest {
	@Test
	public void cachedListFirstThenRefreshAndTapDownloadsTheDecodedLink() throws Exception {
		MainActivity activity = Feeds.start();
		// The home feed fetches the circulars and leaves them in Volley's cache.
		final List<DateItem> home = ReflectionHelpers.getField(activity.getSupportFragmentManager().findFragmentById(R.id.view_content), "listData");
		// idleUntil keeps running the main looper until a Circular appears among the home feed's
		// items.
		idleUntil(() -> indexOf(home, Circular.class) >= 0);
		assertTrue(indexOf(home, Circular.class) >= 0);

		Feeds.online(activity, false);
		CircularsFragment circulars = (CircularsFragment) Drawer.pick(activity, R.id.nav_drawer_circulars);
		// Opening the screen while offline shows the no-internet toast, yet the list is still
		// filled from the cache.
		assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		final List<Circular> items = ReflectionHelpers.getField(circulars, "listData");
		idleUntil(() -> !items.isEmpty());
		// The first cached circular must equal the one the home feed showed.
		assertEquals(home.get(indexOf(home, Circular.class)), items.get(0));
		// The toast is reset so that the next assertion sees only the toast raised by the tap.
		ShadowToast.reset();
		Feeds.row(circulars.getRecyclerView(), 0).itemView.performClick();
		assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());

		Feeds.online(activity, true);
		MenuItem refresh = ReflectionHelpers.getField(circulars, "refreshMenu");
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		// The refresh menu item carries an action view only while its spinner is showing; it
		// returns to null when the load ends.
		assertNotNull(refresh.getActionView());
		idleUntil(() -> refresh.getActionView() == null);
		assertEquals(null, refresh.getActionView());

		Circular first = items.get(0);
		Feeds.row(circulars.getRecyclerView(), 0).itemView.performClick();
		String url = Feeds.acceptDownload();
		assertEquals(first.getLink(), url);
		// The URL is expected to be already decoded: no query wrapper, no percent-encoded slash,
		// and no plus sign.
		assertFalse(url, url.contains("?url=") || url.contains("%2F") || url.contains("+"));
		assertTrue(url, url.startsWith("http://www.school.example/circulars/files/") && url.endsWith(".pdf"));
		assertEquals(200, Feeds.status(url));
	}

	@Test
	public void failedRefreshStopsTheSpinnerAndKeepsTheList() throws Exception {
		MainActivity activity = Feeds.start();
		CircularsFragment circulars = (CircularsFragment) Drawer.pick(activity, R.id.nav_drawer_circulars);
		final List<Circular> items = ReflectionHelpers.getField(circulars, "listData");
		MenuItem refresh = ReflectionHelpers.getField(circulars, "refreshMenu");
		// The test waits for both the filled list and the end of the first refresh, so the count
		// taken next is not captured in the middle of a load.
		idleUntil(() -> !items.isEmpty() && refresh.getActionView() == null);
		int shown = items.size();
		// clearProperty returns the old value, which the finally block puts back.
		String proxy = System.clearProperty("http.proxyHost"); // the school's server cannot be reached
		try {
			shadowOf(activity).clickMenuItem(R.id.menu_refresh);
			idleUntil(() -> refresh.getActionView() == null);
		} finally {
			System.setProperty("http.proxyHost", proxy);
		}
		assertNull(refresh.getActionView());
		// After the failed refresh, the list keeps the same number of items.
		assertEquals(shown, items.size());
	}
}
