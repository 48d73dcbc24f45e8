/*
 * Robolectric tests for the staff list, run against the server that ServerTest sets up. Each test
 * opens the teachers fragment from the drawer, reads its private searchData list by reflection,
 * waits with idleUntil until the list fills, and then types into the toolbar SearchView. The
 * second test also pauses and resumes the activity while a query is active and counts the rows the
 * adapter reports as inserted.
 */
package hk.edu.lorsatix.teachers;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import hk.edu.lorsatix.Drawer;
import hk.edu.lorsatix.MainActivity;
import hk.edu.lorsatix.R;
import hk.edu.lorsatix.ServerTest;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.home.Feeds;
import hk.edu.lorsatix.tools.ListItemRecycler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The staff list, its search by name or initial, the e-mail button. */
@RunWith(RobolectricTestRunner.class)
public class TeacherTest extends ServerTest {
	@Test
	public void staffListSearchesByNameOrInitialAndMailsATeacher() throws Exception {
		MainActivity activity = Feeds.start();
		TeacherFragment teachers = (TeacherFragment) Drawer.pick(activity, R.id.nav_drawer_teachers);
		// The field is read once, so the asserts below only hold if the fragment filters this same
		// list in place instead of replacing it.
		final List<Teacher> shown = ReflectionHelpers.getField(teachers, "searchData");
		idleUntil(() -> !shown.isEmpty());
		// Copied before searching, because each query changes shown.
		List<Teacher> all = new ArrayList<>(shown);
		assertTrue(all.size() > 2);
		for (Teacher t : all) assertTrue(t.getName(), !t.getName().contains("(") && !t.getInit().isEmpty());
		// a name without a bracketed part is listed whole
		assertEquals("Ms BROWN Anne", all.get(all.size() - 1).getName());

		SearchView search = (SearchView) MenuItemCompat.getActionView(
				((Toolbar) activity.findViewById(R.id.view_toolbar)).getMenu().findItem(R.id.menu_search));
		Teacher second = all.get(1);
		// The query is the second word of the name in lower case, so "Ms BROWN Anne" would give
		// "brown"; exactly one match is expected.
		search.setQuery(second.getName().split(" ")[1].toLowerCase(), false);
		assertEquals(1, shown.size());
		assertEquals(second, shown.get(0));
		assertEquals(1, teachers.getRecyclerAdapter().getItemCount());
		// Only the first match is checked, since an initial may match more than one teacher.
		search.setQuery(all.get(0).getInit().toLowerCase(), false);
		assertEquals(all.get(0), shown.get(0));
		// An empty query must restore the full list in its first order.
		search.setQuery("", false);
		assertEquals(all, shown);

		((ListItemRecycler) Feeds.row(teachers.getRecyclerView(), 0)).getSecondaryBtn().performClick();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The address is built from the lower-cased initial of row 0.
		assertEquals("mailto:staff" + all.get(0).getInit().toLowerCase() + "@school.example", mail.getDataString());
	}

	@Test
	public void staffListLoadedWhileASearchShowsReportsTheAddedRows() throws Exception {
		SettingsUtil.getSharedPreference(RuntimeEnvironment.getApplication()).edit().putBoolean("prefs_new_2", true).commit();
		// This test builds its own controller because it needs pause() and resume().
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = c.get();
		TeacherFragment teachers = (TeacherFragment) Drawer.pick(activity, R.id.nav_drawer_teachers);
		final List<Teacher> shown = ReflectionHelpers.getField(teachers, "searchData");
		idleUntil(() -> !shown.isEmpty());
		int all = shown.size();
		((SearchView) MenuItemCompat.getActionView(((Toolbar) activity.findViewById(R.id.view_toolbar)).getMenu().findItem(R.id.menu_search)))
				.setQuery("cheung", false);
		assertEquals(1, shown.size());
		// A one-element array, so the anonymous observer can change the count.
		final int[] inserted = { 0 };
		teachers.getRecyclerAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onItemRangeInserted(int start, int count) {
				inserted[0] += count;
			}
		});
		// back to the app: the list is fetched again
		c.pause().resume();
		idleUntil(() -> shown.size() == all);
		// The one row that was still shown is kept and the rest are inserted: with 10 teachers, 9
		// insertions.
		assertEquals(all - 1, inserted[0]);
	}
}
