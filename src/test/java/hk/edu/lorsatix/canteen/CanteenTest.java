/*
 * Exercises the canteen feature reached from MainActivity's drawer. start() sets the prefs_new_2
 * flag before the activity is built, and firstTab() opens the three-tab pager and uses idleUntil
 * to wait until the first tab's RecyclerView has days. The phone test follows a tapped day into
 * CanteenDetailActivity's pager, and the tablet test, run with the sw600dp qualifier, expects a
 * dialog instead of a new activity. Two further tests check how Day reads both title forms and
 * survives a parcel round trip, and that CanteenXMLHandler drops feed items without food when the
 * feed is read from Volley's cache.
 */
package hk.edu.lorsatix.canteen;

import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.volley.Cache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import hk.edu.lorsatix.Drawer;
import hk.edu.lorsatix.MainActivity;
import hk.edu.lorsatix.R;
import hk.edu.lorsatix.ServerTest;
import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Canteen menus from the drawer, and how the feed's days are read. */
@RunWith(RobolectricTestRunner.class)
public class CanteenTest extends ServerTest {
	/** Opens the canteen from the drawer and waits for the first tab's days. */
	private static RecyclerView firstTab(MainActivity a) throws Exception {
		Drawer.pick(a, R.id.nav_drawer_canteen);
		CanteenFragment f = (CanteenFragment) a.getSupportFragmentManager().findFragmentById(R.id.view_content);
		// The pager is expected to hold exactly three tabs.
		assertEquals(3, ((ViewPager) f.getView().findViewById(R.id.view_pager)).getAdapter().getCount());
		// The first tab is found by its EXTRA_POSITION argument, not by its place in the child
		// fragment list.
		for (Fragment c : f.getChildFragmentManager().getFragments())
			if (c.getArguments().getInt(CanteenFragment.EXTRA_POSITION) == 0) {
				final RecyclerView list = ((CanteenFragment.CanteenListFragment) c).getRecyclerView();
				idleUntil(() -> list.getAdapter().getItemCount() > 0);
				return list;
			}
		// Reached only if no child fragment has position 0.
		throw new AssertionError("no first tab");
	}

	private static MainActivity start() {
		// commit() makes the flag visible to the activity's onCreate, which runs inside setup() on
		// the next line.
		SettingsUtil.getSharedPreference(RuntimeEnvironment.getApplication()).edit().putBoolean("prefs_new_2", true).commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void dayOpensDetailPagerOfAllDays() throws Exception {
		MainActivity a = start();
		RecyclerView list = firstTab(a);
		assertEquals(5, list.getAdapter().getItemCount());
		// The refresh kept the feed in Volley's cache, where the next start reads it first.
		assertNotNull(AppController.getInstance().getRequestQueue().getCache().get(CanteenXMLHandler.url + "0.xml"));
		// The row's text is read before the click so it can be compared with the detail pager's
		// page title.
		String row = ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(android.R.id.text1)).getText().toString();
		list.findViewHolderForAdapterPosition(1).itemView.performClick();

		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("Canteen", i.getStringExtra(CanteenDetailActivity.EXTRA_TITLE));
		CanteenDetailActivity d = Robolectric.buildActivity(CanteenDetailActivity.class, i).setup().get();
		shadowOf(getMainLooper()).idle();
		ViewPager vp = d.findViewById(R.id.view_pager);
		assertEquals(5, vp.getAdapter().getCount());
		// Tapping position 1 opens the pager on page 1, with all five days still available to
		// swipe through.
		assertEquals(1, vp.getCurrentItem());
		assertEquals(row, vp.getAdapter().getPageTitle(1));
		// Every fragment in the detail activity is cast to CanteenDetailFragment, and each one
		// lists three foods.
		for (Fragment f : d.getSupportFragmentManager().getFragments())
			assertEquals(3, ((CanteenDetailFragment) f).getRecyclerView().getAdapter().getItemCount());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void onTabletDayShowsDialogOfFoods() throws Exception {
		MainActivity a = start();
		firstTab(a).findViewHolderForAdapterPosition(0).itemView.performClick();
		// A null result means the tap started no activity on a tablet.
		assertNull(shadowOf(a).getNextStartedActivity());
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(3, dialog.getListView().getAdapter().getCount());
	}

	@Test
	public void titlesInBothFormsGetThisYear() {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		Day day = new Day();
		day.setTitle("17-Dec");
		Day boarder = new Day();
		boarder.setTitle("3月5日");
		Calendar c = Calendar.getInstance();
		c.setTime(day.getDate());
		// The date is packed as year*10000 + month*100 + day, with 1 added to Calendar's
		// zero-based month. For example, the title 17-Dec in year Y must give Y1217.
		assertEquals(year * 10000 + 1217, c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH));
		c.setTime(boarder.getDate());
		assertEquals(year * 10000 + 305, c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH));
		assertEquals("3月5日", boarder.getTitle());
		// A boarders' day travels to the detail screen in a parcel.
		Parcel p = Parcel.obtain();
		boarder.writeToParcel(p, 0);
		// The read position is rewound to 0 so that CREATOR reads the fields from the start of the
		// parcel.
		p.setDataPosition(0);
		assertEquals(boarder.getDate(), Day.CREATOR.createFromParcel(p).getDate());
	}

	@Test
	public void itemsWithoutFoodAreDropped() throws Exception {
		Cache.Entry e = new Cache.Entry();
		// The first item has no food entries and the second has one food heading and one food, so
		// one day with two foods should survive.
		e.data = ("<canteen><item><title>1-Dec</title><subtitle>Monday</subtitle></item>"
				+ "<item><title>2-Dec</title><subtitle>Tuesday</subtitle><stitle>Lunch</stitle><s>Rice</s></item></canteen>").getBytes(StandardCharsets.UTF_8);
		// The cache is initialized before put; the key ends in 9.xml to match the index 9 given to
		// the handler below.
		AppController.getInstance().getRequestQueue().getCache().initialize();
		AppController.getInstance().getRequestQueue().getCache().put(CanteenXMLHandler.url + "9.xml", e);
		final List<Day> got = new ArrayList<>();
		// Constructing the handler starts the load, and the listener collects the parsed days.
		new CanteenXMLHandler(new XMLHandlerVolley.DoneListener<Day>() {
			public void xmlDoneHandling(ArrayList<Day> items) {
				got.addAll(items);
			}
		}, true, false, 9);
		idleUntil(() -> !got.isEmpty());
		assertEquals(1, got.size());
		// The full title joins the title and the subtitle, with the subtitle in parentheses.
		assertEquals("2-Dec (Tuesday)", got.get(0).getFullTitle());
		assertEquals(2, got.get(0).getFoods().size());
	}
}
