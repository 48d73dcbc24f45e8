/*
 * Drives the photo-and-video screen against the test server from ServerTest. Each test reaches the
 * fragment through Drawer.pick and reads its "listData" field by reflection. Rows arrive
 * asynchronously, so each test first idles until the list holds at least one Album and one Video
 * (the third test waits only for an Album). The first test then checks ordering, album thumbnails
 * and the three kinds of tap, the second checks a recycled row, and the third leaves the screen
 * and comes back.
 */
package hk.edu.lorsatix.pv;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import hk.edu.lorsatix.Drawer;
import hk.edu.lorsatix.MainActivity;
import hk.edu.lorsatix.R;
import hk.edu.lorsatix.ServerTest;
import hk.edu.lorsatix.home.Feeds;
import hk.edu.lorsatix.tools.ListItemRecycler;

import static hk.edu.lorsatix.home.Feeds.indexOf;
import static hk.edu.lorsatix.home.Feeds.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Videos and albums merged; album thumbnails (one answers with a redirect) load; album, photo and video taps. */
@RunWith(RobolectricTestRunner.class)
public class PVTest extends ServerTest {
	@Test
	public void videosAndAlbumsLoadAndOpenTheirScreens() throws Exception {
		MainActivity activity = Feeds.start();
		PVFragment pv = (PVFragment) Drawer.pick(activity, R.id.nav_drawer_pv);
		// The test keeps the list object the field refers to now, so the idle loops below see rows
		// as the fragment adds them.
		final List<Video> items = ReflectionHelpers.getField(pv, "listData");
		idleUntil(() -> indexOf(items, Album.class) >= 0 && indexOf(items, Video.class) >= 0);
		// Each date must be no later than the one before it, so the merged list runs newest first;
		// equal dates pass because after() is negated.
		for (int i = 1; i < items.size(); i++) assertTrue(!items.get(i).getDate().after(items.get(i - 1).getDate()));

		RecyclerView list = pv.getRecyclerView();
		for (int i = 0; i < items.size(); i++) {
			if (!(items.get(i) instanceof Album)) continue;
			// row(list, i) gives the holder at adapter position i; on an album row its background
			// image view carries the thumbnail.
			final ImageView thumb = ((ListItemRecycler) row(list, i)).getBackground();
			Feeds.idleForUntil(() -> thumb.getDrawable() instanceof BitmapDrawable);
			assertTrue(items.get(i).getTitle(), thumb.getDrawable() instanceof BitmapDrawable);
		}

		Album album = (Album) items.get(indexOf(items, Album.class));
		// The first album's row is clicked, and the intent it started is used to build the real
		// detail activity.
		row(list, items.indexOf(album)).itemView.performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		PAlbumDetailActivity detail = Robolectric.buildActivity(PAlbumDetailActivity.class, open).setup().get();
		assertEquals(album.getTitle(), detail.getTitle().toString());
		final RecyclerView photos = detail.findViewById(R.id.view_list);
		idleUntil(() -> photos.getAdapter().getItemCount() > 0);
		// The photo list must hold exactly as many rows as the album's count.
		assertEquals(album.getCount(), photos.getAdapter().getItemCount());
		// Row 1 must open the image viewer on a link ending in "/1.png".
		row(photos, 1).itemView.performClick();
		open = shadowOf(detail).getNextStartedActivity();
		assertTrue(open.getStringExtra(ImageViewActivity.EXTRA_IMAGE_LINK).endsWith("/1.png"));
		ImageViewActivity photo = Robolectric.buildActivity(ImageViewActivity.class, open).setup().get();
		final ImageView image = photo.findViewById(R.id.view_image);
		Feeds.idleForUntil(() -> image.getDrawable() instanceof BitmapDrawable);
		assertTrue(image.getDrawable() instanceof BitmapDrawable);

		Video video = (Video) items.get(indexOf(items, Video.class));
		row(list, items.indexOf(video)).itemView.performClick();
		open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// A video tap opens no screen of the app; it starts an ACTION_VIEW intent whose data is a
		// watch address built from the video's id.
		assertEquals("http://www.youtube.com/watch?v=" + video.getId(), open.getDataString());
	}

	@Test
	public void lateAlbumThumbnailLeavesARowRecycledForAVideo() throws Exception {
		PVFragment pv = (PVFragment) Drawer.pick(Feeds.start(), R.id.nav_drawer_pv);
		final List<Video> items = ReflectionHelpers.getField(pv, "listData");
		idleUntil(() -> indexOf(items, Album.class) >= 0 && indexOf(items, Video.class) >= 0);
		RecyclerView list = pv.getRecyclerView();
		// The holder returned by Feeds.albumRowRecycledForVideo must hold the first video's
		// thumbnail in its image view's mUrl field. A late album thumbnail must not replace that
		// request.
		ListItemRecycler holder = Feeds.albumRowRecycledForVideo(list, items);
		assertEquals(items.get(indexOf(items, Video.class)).getThumbnail(), ReflectionHelpers.getField(holder.getBackground(), "mUrl"));
	}

	@Test
	public void albumsLoadAgainWhenTheUserComesBack() throws Exception {
		MainActivity activity = Feeds.start();
		// The list from the first visit is kept only to wait until albums have loaded once.
		List<Video> first = ReflectionHelpers.getField(Drawer.pick(activity, R.id.nav_drawer_pv), "listData");
		idleUntil(() -> indexOf(first, Album.class) >= 0);
		Drawer.pick(activity, R.id.nav_drawer_home);
		// Picking the screen again after Home gives a fresh list, which must fill with albums a
		// second time.
		final List<Video> items = ReflectionHelpers.getField(Drawer.pick(activity, R.id.nav_drawer_pv), "listData");
		idleUntil(() -> indexOf(items, Album.class) >= 0);
		assertTrue(indexOf(items, Album.class) >= 0);
	}
}
