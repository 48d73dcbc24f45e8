/*
 * Drives the home screen of a started MainActivity. It reads the fragment's item list by
 * reflection, waits until every source has added something, then checks the merged date order and
 * that tapping each kind opens the expected dialog or screen. Further checks cover refresh and the
 * Today action. The other tests check the no-connection toast on refresh and on two drawer feeds,
 * and that a row rebound from an album to a video keeps the video's thumbnail.
 */
package hk.edu.lorsatix.home;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import hk.edu.lorsatix.Drawer;
import hk.edu.lorsatix.MainActivity;
import hk.edu.lorsatix.R;
import hk.edu.lorsatix.ServerTest;
import hk.edu.lorsatix.calendar.Day;
import hk.edu.lorsatix.circulars.Circular;
import hk.edu.lorsatix.dbsandroidlibrary.timetable.Timetable;
import hk.edu.lorsatix.dbsandroidlibrary.tools.DateItem;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.news.News;
import hk.edu.lorsatix.pv.Album;
import hk.edu.lorsatix.pv.PAlbumDetailActivity;
import hk.edu.lorsatix.pv.Video;
import hk.edu.lorsatix.tools.ListItemRecycler;

import static hk.edu.lorsatix.home.Feeds.indexOf;
import static hk.edu.lorsatix.home.Feeds.row;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home feed from the stand-in, merged by date; each kind's tap. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest extends ServerTest {
	/**
	 * indexOf compares exact classes, so an item of a subclass of one of these would not count.
	 * Both the wait and the first assertions need one item of every listed kind.
	 */
	private static final Class<?>[] KINDS = { Circular.class, News.class, HomepageItem.class, Video.class, Album.class, Day.class, Timetable.class };

	@Test
	public void feedMergesEverySourceByDateAndEachTapOpensItsScreen() throws Exception {
		// Written before Feeds.start, so the class is already stored when the activity builds and
		// the feed first loads.
		SettingsUtil.getSharedPreference(RuntimeEnvironment.getApplication()).edit().putString("eclass.class", "G10D").commit();
		MainActivity activity = Feeds.start();
		final HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.view_content);
		// The waits below re-check this same reference on every poll, so they see whatever the
		// fragment adds to it.
		final List<DateItem> items = ReflectionHelpers.getField(home, "listData");
		idleUntil(() -> {
			for (Class<?> kind : KINDS)
				if (indexOf(items, kind) < 0) return false;
			return true;
		});
		for (Class<?> kind : KINDS) assertTrue(kind.getSimpleName(), indexOf(items, kind) >= 0);
		// Newest first: a date may equal the one before it but never be after it, so items from
		// different sources with the same date pass.
		for (int i = 1; i < items.size(); i++)
			assertTrue("newest first at " + i, !items.get(i).getDate().after(items.get(i - 1).getDate()));
		RecyclerView list = home.getRecyclerView();
		// The adapter count matches the merged list, so list indices can be passed to row() as
		// adapter positions.
		assertEquals(items.size(), list.getAdapter().getItemCount());

		News news = (News) items.get(indexOf(items, News.class));
		row(list, items.indexOf(news)).itemView.performClick();
		// The news tap shows a dialog whose message text is the item's popsub.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(news.getPopsub(), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

		row(list, indexOf(items, Circular.class)).itemView.performClick();
		// A circular tap first asks whether to download, so the latest dialog's title is the
		// download string.
		assertEquals(activity.getString(R.string.download), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());

		HomepageItem article = (HomepageItem) items.get(indexOf(items, HomepageItem.class));
		row(list, items.indexOf(article)).itemView.performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomepageDetailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(article.getTitle(), ((HomepageItem) started.getParcelableExtra(HomepageDetailActivity.EXTRA_ITEM)).getTitle());

		Video video = (Video) items.get(indexOf(items, Video.class));
		row(list, items.indexOf(video)).itemView.performClick();
		// A video tap starts a view intent on the YouTube watch address built from the video id.
		assertEquals("http://www.youtube.com/watch?v=" + video.getId(), shadowOf(activity).getNextStartedActivity().getDataString());

		row(list, indexOf(items, Album.class)).itemView.performClick();
		assertEquals(PAlbumDetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Refresh empties the network sources and fills them again.
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		// Checked right after the click, before the looper runs, so the click alone must already
		// have removed the circulars.
		assertEquals(-1, indexOf(items, Circular.class));
		idleUntil(() -> indexOf(items, Circular.class) >= 0 && indexOf(items, News.class) >= 0);
		assertTrue(indexOf(items, News.class) >= 0);

		// "Today" scrolls to the newest item not later than five days ahead.
		long target = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(5);
		// Steps past items dated more than five days ahead. Because the list is newest first,
		// today stops at the first item at or before the target; if only the first two items lie
		// beyond it, today is 2.
		int today = 0;
		while (items.get(today).getDate().getTime() > target) today++;
		// Scrolls to the bottom first, so the target row is off screen and only the menu action
		// can bring it back.
		row(list, items.size() - 1);
		shadowOf(activity).clickMenuItem(R.id.menu_today);
		// Two seconds of looper time let the scroll finish before the holder is looked up.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNotNull(list.findViewHolderForAdapterPosition(today));
	}

	@Test
	public void offlineRefreshAndTheOtherFeedsShowTheNoConnectionToast() {
		MainActivity activity = Feeds.start();
		// The connection is dropped after start, so the initial load is unaffected and only the
		// later actions find no network.
		Feeds.online(activity, false);
		String none = activity.getString(R.string.no_internet);
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		assertEquals(none, ShadowToast.getTextOfLatestToast());
		for (int nav : new int[] { R.id.nav_drawer_pv, R.id.nav_drawer_teachers }) {
			// Cleared for each drawer item, so a toast left from the previous step cannot satisfy
			// the check.
			ShadowToast.reset();
			Drawer.pick(activity, nav);
			assertEquals(none, ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void lateAlbumThumbnailLeavesARowRecycledForAVideo() throws Exception {
		HomeFragment home = (HomeFragment) Feeds.start().getSupportFragmentManager().findFragmentById(R.id.view_content);
		final List<DateItem> items = ReflectionHelpers.getField(home, "listData");
		idleUntil(() -> indexOf(items, Album.class) >= 0 && indexOf(items, Video.class) >= 0);
		RecyclerView list = home.getRecyclerView();
		ListItemRecycler holder = Feeds.albumRowRecycledForVideo(list, items);
		// mUrl on the row background is the address it last loaded. It must be the video's
		// thumbnail, so the album lookup answering after the rebind did not overwrite it.
		assertEquals(((Video) items.get(indexOf(items, Video.class))).getThumbnail(), ReflectionHelpers.getField(holder.getBackground(), "mUrl"));
	}
}
