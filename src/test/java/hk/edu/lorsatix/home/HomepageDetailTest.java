/*
 * Loads homepage items through HomepageJSONHandler, picks one with an image and several
 * attachments, and opens HomepageDetailActivity with it the way the feed does. The test checks the
 * title, the HTML body handed to the WebView, and that the image ends up as a bitmap. It then
 * checks that tapping an attachment queues a download from an address the server answers, and that
 * the same tap shows the no-connection toast once offline.
 */
package hk.edu.lorsatix.home;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.ServerTest;
import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A homepage article as the home feed opens it: image, HTML body, attachments that download. */
@RunWith(RobolectricTestRunner.class)
public class HomepageDetailTest extends ServerTest {
	@Test
	public void articleShowsImageBodyAndAttachmentsThatDownload() throws Exception {
		final List<HomepageItem> items = new ArrayList<>();
		new HomepageJSONHandler(new XMLHandlerVolley.DoneListener<HomepageItem>() {
			@Override
			public void xmlDoneHandling(ArrayList<HomepageItem> datas) {
				items.addAll(datas);
			}
		}, false, false);
		idleUntil(() -> !items.isEmpty());
		HomepageItem item = null;
		// Keeps the last matching item. More than one attachment is needed because position 1 is
		// the one tapped below.
		for (HomepageItem i : items)
			if (i.getAttachments().size() > 1 && !i.getImage().isEmpty()) item = i;
		HomepageDetailActivity activity = Robolectric.buildActivity(HomepageDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), HomepageDetailActivity.class).putExtra(HomepageDetailActivity.EXTRA_ITEM, item)).setup().get();

		assertEquals(item.getTitle(), activity.getTitle().toString());
		assertEquals(item.getContent(), shadowOf((WebView) activity.findViewById(R.id.view_web)).getLastLoadDataWithBaseURL().data);
		final NetworkImageView image = activity.findViewById(R.id.image1);
		// Uses Feeds.idleForUntil because the image arrives only after the looper clock has moved
		// on.
		Feeds.idleForUntil(() -> image.getDrawable() instanceof BitmapDrawable);
		assertTrue(image.getDrawable() instanceof BitmapDrawable);

		ListView attachments = activity.findViewById(R.id.view_list);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.view_card_1).getVisibility());
		assertEquals(item.getAttachments().size(), attachments.getAdapter().getCount());
		// Builds the view for position 1 straight from the adapter; the click below passes 1 as
		// both position and id.
		View first = attachments.getAdapter().getView(1, null, attachments);
		assertEquals(item.getAttachments().get(1), ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
		attachments.performItemClick(first, 1, 1);
		String url = Feeds.acceptDownload();
		// The address must end in /id/name with spaces percent-encoded, so an attachment named a
		// b.pdf gives .../a%20b.pdf.
		assertTrue(url, url.endsWith("/" + item.getId() + "/" + item.getAttachments().get(1).replace(" ", "%20")));
		assertEquals(200, Feeds.status(url));

		// Only the connection is taken away; the same attachment row is tapped again and must
		// toast instead of asking.
		Feeds.online(activity, false);
		attachments.performItemClick(first, 1, 1);
		assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
	}
}
