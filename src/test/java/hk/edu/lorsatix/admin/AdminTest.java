/*
 * Drives a teacher's Admin drawer item against the school server started by the base class.
 * admin(which) stores a teacher's sign-in preferences, opens MainActivity, picks Admin and taps
 * chooser entry which: 0 leads to EARS events, 1 to EARS class, 2 to room booking. Network answers
 * arrive asynchronously, so each test waits with idleUntil before reading a list. tap() follows a
 * list row into the activity it starts, building that activity from the same intent. The last test
 * builds the two EARS feed handlers directly and checks what their callbacks receive.
 */
package hk.edu.lorsatix.admin;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.CalendarView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import hk.edu.lorsatix.Drawer;
import hk.edu.lorsatix.MainActivity;
import hk.edu.lorsatix.R;
import hk.edu.lorsatix.ServerTest;
import hk.edu.lorsatix.admin.booking.BookingDetailActivity;
import hk.edu.lorsatix.admin.booking.BookingLocationActivity;
import hk.edu.lorsatix.admin.ears.EARSClassDetailActivity;
import hk.edu.lorsatix.admin.ears.EARSClassPeriodActivity;
import hk.edu.lorsatix.admin.ears.EARSClassStudent;
import hk.edu.lorsatix.admin.ears.EARSClassXMLHandler;
import hk.edu.lorsatix.admin.ears.EARSEvent;
import hk.edu.lorsatix.admin.ears.EARSEventFragment;
import hk.edu.lorsatix.admin.ears.EARSEventXMLHandler;
import hk.edu.lorsatix.app.RecyclerFragment;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A teacher's Admin item and its chooser: EARS events, EARS class, room booking, each from its feed. */
@RunWith(RobolectricTestRunner.class)
public class AdminTest extends ServerTest {
	/** A signed-in teacher picks the Admin drawer item, then one entry of its chooser. */
	private static ActivityController<MainActivity> controller;

	/**
	 * Also sets the static controller, which the rotation test uses to recreate the same activity.
	 */
	private static MainActivity admin(int which) {
		SettingsUtil.getSharedPreference(RuntimeEnvironment.getApplication()).edit().putBoolean("prefs_new_2", true).putBoolean("agreed", true)
				.putString("eclass.sid", "ltw").putString("eclass.class", "").putBoolean("eclass.teacher", true).commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		Drawer.pick(main, R.id.nav_drawer_admin);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
		// Lets the work posted by the chooser's choice run, so the chosen content is in place on
		// return.
		shadowOf(getMainLooper()).idle();
		return main;
	}

	private static Fragment content(AppCompatActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.view_content);
	}

	/** Taps row pos of a RecyclerFragment's list and opens the activity it starts. */
	private static <T extends AppCompatActivity> T tap(AppCompatActivity a, int pos, Class<T> next) {
		RecyclerView rv = ((RecyclerFragment) content(a)).getRecyclerView();
		// A row has a view holder only once it is laid out, so the list is scrolled to it and the
		// looper idled before the lookup.
		rv.scrollToPosition(pos);
		shadowOf(getMainLooper()).idle();
		rv.findViewHolderForAdapterPosition(pos).itemView.performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		// Checks that the tap started the expected class before building that activity.
		assertEquals(next.getName(), intent.getComponent().getClassName());
		// Building from the started intent passes its extras to the next screen, as a real launch
		// would.
		return Robolectric.buildActivity(next, intent).setup().get();
	}

	private static List<String> titles(RecyclerView rv) {
		List<String> out = new ArrayList<>();
		// Reads each row's text1; this assumes every row is laid out, since rows off screen have
		// no holder.
		for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
			out.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(android.R.id.text1)).getText().toString());
		return out;
	}

	private static List<String> eventTitles(ListAdapter adapter) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) out.add(((EARSEvent) adapter.getItem(i)).getTitle());
		return out;
	}

	@Test
	public void earsEventsOfTheChosenDayAndTheirStudents() throws Exception {
		MainActivity main = admin(0);
		EARSEventFragment f = (EARSEventFragment) content(main);
		final ListView lv = f.getView().findViewById(R.id.view_list);
		// The adapter stays null until the first answer from the feed arrives.
		idleUntil(() -> lv.getAdapter() != null);
		assertEquals(Arrays.asList("Inter-school Debate", "Swimming Training"), eventTitles(lv.getAdapter()));
		// Tapping an event shows a dialog listing its students, each as a name followed by a class
		// in parentheses.
		lv.performItemClick(null, 0, 0);
		ListAdapter students = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		assertEquals("CHAN Tai Man (G10D)", students.getItem(0).toString());
		assertEquals("WONG Siu Ming (G10D)", students.getItem(1).toString());

		// the user picks tomorrow on the calendar (the listener the view calls)
		CalendarView cal = f.getView().findViewById(R.id.view_calendar);
		// CalendarView keeps its listener in a private delegate, so reflection fetches the
		// listener the fragment set and calls it as a date tap would.
		CalendarView.OnDateChangeListener onPick = ReflectionHelpers.getField(ReflectionHelpers.getField(cal, "mDelegate"), "mOnDateChangeListener");
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// Calendar.MONTH is zero-based, the same as the listener's month argument, so it is passed
		// on unchanged.
		onPick.onSelectedDayChange(cal, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		// The adapter already holds today's list, so the wait is for today's first title to
		// disappear rather than for a non-null adapter.
		idleUntil(() -> !eventTitles(lv.getAdapter()).contains("Inter-school Debate"));
		assertEquals(Arrays.asList("Choir Rehearsal"), eventTitles(lv.getAdapter()));
	}

	@Test
	public void earsEventsOfYesterdayAreAskedForYesterday() throws Exception {
		EARSEventFragment f = (EARSEventFragment) content(admin(0));
		final ListView lv = f.getView().findViewById(R.id.view_list);
		idleUntil(() -> lv.getAdapter() != null);
		CalendarView cal = f.getView().findViewById(R.id.view_calendar);
		CalendarView.OnDateChangeListener onPick = ReflectionHelpers.getField(ReflectionHelpers.getField(cal, "mDelegate"), "mOnDateChangeListener");
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// Calendar.add crosses month and year ends, so on the first of a month yesterday falls in
		// the previous month.
		onPick.onSelectedDayChange(cal, yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
		// the stand-in has no events yesterday, two today
		idleUntil(() -> lv.getAdapter().getCount() == 0);
		assertEquals(0, lv.getAdapter().getCount());
	}

	@Test
	public void earsEventsStayListedAfterRotation() throws Exception {
		final ListView before = content(admin(0)).getView().findViewById(R.id.view_list);
		idleUntil(() -> before.getAdapter() != null);
		// Destroys and rebuilds the activity as a rotation does.
		controller.recreate();
		shadowOf(getMainLooper()).idle();
		ListView lv = content(controller.get()).getView().findViewById(R.id.view_list);
		// Checked after a single idle, without waiting on the server as the other tests do, so the
		// titles must come back with the rebuilt screen.
		assertEquals(Arrays.asList("Inter-school Debate", "Swimming Training"), eventTitles(lv.getAdapter()));
	}

	@Test
	public void earsClassShowsTheStudentsAwayInTheChosenLesson() throws Exception {
		MainActivity main = admin(1);
		// Row 18 of the class list is expected to open the period list for G10D.
		EARSClassPeriodActivity periods = tap(main, 18, EARSClassPeriodActivity.class);
		assertEquals("G10D", periods.getTitle());
		// Rows are zero-based and lessons one-based: row 3 opens lesson 4.
		EARSClassDetailActivity detail = tap(periods, 3, EARSClassDetailActivity.class);
		assertEquals("G10D, lesson 4", detail.getTitle());
		final RecyclerView rv = ((RecyclerFragment) content(detail)).getRecyclerView();
		idleUntil(() -> rv.getAdapter().getItemCount() > 0);
		assertEquals(Arrays.asList("CHAN Tai Man", "WONG Siu Ming"), titles(rv));
		// text2 may hold several lines; the first is expected to be the event's title.
		assertEquals("Inter-school Debate", ((TextView) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(android.R.id.text2))
				.getText().toString().split("\n")[0]);
	}

	@Test
	public void roomBookingOfTheChosenDayAndRoom() throws Exception {
		MainActivity main = admin(2);
		// Row 0 of the booking list opens the room list, and row 0 there opens the first room's
		// detail.
		BookingLocationActivity rooms = tap(main, 0, BookingLocationActivity.class);
		BookingDetailActivity detail = tap(rooms, 0, BookingDetailActivity.class);
		// The subtitle starts with the room, then " on " and the chosen day.
		assertTrue(detail.getSupportActionBar().getSubtitle().toString().startsWith("MMLC3 on "));
		final RecyclerView rv = ((RecyclerFragment) content(detail)).getRecyclerView();
		idleUntil(() -> rv.getAdapter().getItemCount() > 0);
		// Each row reads as a period number and the booking's initials.
		assertEquals(Arrays.asList("Period 2: LTW", "Period 5: CKY"), titles(rv));
	}

	@Test
	public void adminFeedsDropTheirHeaderItem() throws Exception {
		final List<String> got = new ArrayList<>();
		final List<Integer> sizes = new ArrayList<>();
		// Each handler is built with a callback that receives its parsed items; the test expects
		// items to arrive without any other call.
		new EARSEventXMLHandler(items -> {
			for (EARSEvent e : items) got.add(e.getTitle());
		}, 3);
		new EARSClassXMLHandler(items -> {
			for (EARSClassStudent s : items) got.add(s.getName());
		}, "G8P", 7);
		// a day without events, a lesson nobody is away from: the header alone, dropped
		new EARSEventXMLHandler(items -> sizes.add(items.size()), 2);
		new EARSClassXMLHandler(items -> sizes.add(items.size()), "G10D", 1);
		// Answers may arrive in any order, hence containsAll rather than an exact list.
		idleUntil(() -> got.size() == 2 && sizes.size() == 2);
		assertTrue(got.containsAll(Arrays.asList("Science Fair", "HO Chun Kit")));
		assertEquals(Arrays.asList(0, 0), sizes);
	}
}
