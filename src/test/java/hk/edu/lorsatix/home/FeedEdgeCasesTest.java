/*
 * Runs under Robolectric on the ServerTest base and checks four things: how the three feed
 * handlers fill items whose fields are missing, that a failed homepage request still reaches its
 * listener, which change notices RecyclerFragment.updateRecyclerAdapter sends for given old and
 * new lists, and the relative-time text from DateItem. Each handler reports through a listener
 * that appends the delivered list to one shared list. The network tests then wait with idleUntil
 * until the expected number of lists has arrived.
 */
package hk.edu.lorsatix.home;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.ServerTest;
import hk.edu.lorsatix.app.RecyclerFragment;
import hk.edu.lorsatix.dbsandroidlibrary.tools.DateItem;
import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;
import hk.edu.lorsatix.news.News;
import hk.edu.lorsatix.news.NewsXMLHandler;
import hk.edu.lorsatix.pv.VJSONHandler;
import hk.edu.lorsatix.pv.Video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules under the feeds: items with missing fields, the list's change notices, the "ago" text. */
@RunWith(RobolectricTestRunner.class)
public class FeedEdgeCasesTest extends ServerTest {
	/**
	 * Builds a listener that appends each delivered list to got, so one list can collect the feeds
	 * of all three item types; the type argument E only makes it match each handler's listener
	 * type.
	 */
	private static <E> XMLHandlerVolley.DoneListener<E> into(final List<List<?>> got) {
		return new XMLHandlerVolley.DoneListener<E>() {
			@Override
			public void xmlDoneHandling(ArrayList<E> items) {
				got.add(items);
			}
		};
	}

	@Test
	public void itemsWithMissingFieldsKeepTheirDefaults() throws Exception {
		final List<List<?>> got = new ArrayList<>();
		new HomepageJSONHandler(FeedEdgeCasesTest.<HomepageItem>into(got), false, false);
		new NewsXMLHandler(FeedEdgeCasesTest.<News>into(got), false, false);
		new VJSONHandler(FeedEdgeCasesTest.<Video>into(got), false, false);
		// The handlers start from their constructors, and the three answers may arrive in any
		// order, so the counts below are summed over every feed instead of relying on its
		// position.
		idleUntil(() -> got.size() == 3);
		assertEquals(3, got.size());
		int noImage = 0, noAttachments = 0, noSub = 0, highThumb = 0;
		for (List<?> feed : got)
			for (Object o : feed) {
				if (o instanceof HomepageItem && ((HomepageItem) o).getImage().isEmpty()) noImage++;
				if (o instanceof HomepageItem && ((HomepageItem) o).getAttachments().isEmpty()) noAttachments++;
				if (o instanceof News && ((News) o).getSub().isEmpty() && !((News) o).getPopsub().isEmpty()) noSub++;
				if (o instanceof Video && ((Video) o).getThumbnail().endsWith("/high.jpg")) highThumb++;
				// Every video seen before the one with a "high" thumbnail must end in
				// standard.jpg; once highThumb is counted, later videos are not checked.
				if (o instanceof Video && highThumb == 0) assertTrue(((Video) o).getThumbnail().endsWith("/standard.jpg"));
			}
		// school.json: one article without image, two without attachments (null and []), one news without sub,
		// one video whose largest thumbnail is "high".
		assertEquals(Arrays.asList(1, 2, 1, 1), Arrays.asList(noImage, noAttachments, noSub, highThumb));
	}

	@Test
	public void failedHomepageRequestStillAnswersTheListener() throws Exception {
		final List<List<?>> got = new ArrayList<>();
		String url = HomepageJSONHandler.url;
		HomepageJSONHandler.url = "http://www.school.example/gone.php"; // answered 404
		// The finally block restores the static url even if the wait fails, so later tests in the
		// same run use the usual address.
		try {
			new HomepageJSONHandler(FeedEdgeCasesTest.<HomepageItem>into(got), false, false);
			idleUntil(() -> got.size() == 1);
		} finally {
			HomepageJSONHandler.url = url;
		}
		// "[[]]" means exactly one delivery, and that it was an empty list.
		assertEquals("[[]]", got.toString());
	}

	@Test
	public void updateRecyclerAdapterNotifiesInsertsAndRemovals() {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		RecyclerFragment fragment = new RecyclerFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		final List<String> calls = new ArrayList<>();
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
				return new RecyclerView.ViewHolder(new View(parent.getContext())) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				// Zero items, because only the change notices are observed and nothing is ever
				// bound.
				return 0;
			}
		};
		adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				calls.add("all");
			}

			@Override
			public void onItemRangeInserted(int start, int count) {
				// A notice is written as "+start", or "+startxcount" for more than one item;
				// inserting two items at 0 gives "+0x2".
				calls.add("+" + start + (count > 1 ? "x" + count : ""));
			}

			@Override
			public void onItemRangeRemoved(int start, int count) {
				calls.add("-" + start + (count > 1 ? "x" + count : ""));
			}
		});
		fragment.setRecyclerAdapter(adapter);
		// In "A" -> "ABC", B is inserted at 1 and then C at 2, each at its index in the growing
		// list. In "ABCD" -> "BD", A is removed at 0 and then C, which has moved to 1. A reorder
		// such as "AB" -> "BA" gives only a whole-list change.
		String[][] cases = { // old, new, notices
				{ "", "AB", "[+0x2]" }, { "AB", "", "[-0x2]" }, { "AC", "ABC", "[+1]" }, { "A", "ABC", "[+1, +2]" },
				{ "BC", "ABCD", "[+0, +3]" }, { "ABC", "AC", "[-1]" }, { "ABCD", "BD", "[-0, -1]" }, { "AB", "BA", "[all]" } };
		for (String[] c : cases) {
			calls.clear();
			fragment.updateRecyclerAdapter(chars(c[0]), chars(c[1]), true, false);
			assertEquals(c[0] + " -> " + c[1], c[2], calls.toString());
		}
		calls.clear();
		// With the third argument false, the same single insert produces only a whole-list change,
		// and the recycler then reports itself visible.
		fragment.updateRecyclerAdapter(chars("A"), chars("AB"), false, false);
		assertEquals("[all]", calls.toString());
		assertTrue(fragment.getRecyclerVisibility());
	}

	private static ArrayList<String> chars(String s) {
		ArrayList<String> list = new ArrayList<>();
		for (char c : s.toCharArray()) list.add(String.valueOf(c));
		return list;
	}

	@Test
	public void timeDifferenceShowsTheLargestUnitAgo() {
		// Worked cases: 90061 s is 1 day, 1 hour, 1 minute and 1 second, shown as "1 day ago". 45
		// days gives "1 month ago" and 800 days "2 years ago". Both -3600 (an hour ahead) and 5
		// give "Just now".
		long[] secondsAgo = { -3600, 5, 61, 2 * 3600 + 300, 90061, 2 * 86400 + 60, 45 * 86400, 400 * 86400, 800 * 86400 };
		String[] expected = { "Just now", "Just now", "1 minute ago", "2 hours ago", "1 day ago", "2 days ago", "1 month ago", "1 year ago", "2 years ago" };
		for (int i = 0; i < secondsAgo.length; i++)
			assertEquals(expected[i], ago(secondsAgo[i]));
		// This allows 30 or 31, since the clock keeps running between setting the date and
		// building the text.
		assertTrue(ago(30).matches("3[01] seconds ago"));
	}

	private static String ago(long seconds) {
		DateItem item = new DateItem("yyyy");
		// The date is set to the current time minus the given seconds, so the text reflects how
		// long ago that was.
		item.setDate(System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(seconds));
		return item.getTimeDifferenceString(RuntimeEnvironment.getApplication());
	}
}
