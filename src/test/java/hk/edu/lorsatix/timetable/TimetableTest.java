/*
 * Robolectric tests for the timetable: the drawer's list of classes, the detail activity with one
 * pager page per school day, the inserted recess and lunch rows, the divider drawing, the loading
 * of each level file, and the choice of the school day. The helpers build the detail activity and
 * idle the main looper, then find a day's page by its pager tag and read row titles from it. The
 * last test changes the default time zone to move the local day and restores it afterwards.
 */
package hk.edu.lorsatix.timetable;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import hk.edu.lorsatix.Drawer;
import hk.edu.lorsatix.MainActivity;
import hk.edu.lorsatix.R;
import hk.edu.lorsatix.dbsandroidlibrary.timetable.Timetable;
import hk.edu.lorsatix.dbsandroidlibrary.timetable.TimetableJSONHandler;
import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.Util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The class list, a class's day tabs, recess and lunch, the elective and class-teacher dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class TimetableTest {
	/**
	 * One day is 86,400,000 ms. Daylight saving is ignored, since only epoch time is stepped.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/**
	 * Idling the main looper lets posted work, such as creating the pager pages, run before the
	 * caller reads any views.
	 */
	private static ActivityController<TimetableDetailActivity> detail(Intent intent) {
		ActivityController<TimetableDetailActivity> controller = Robolectric.buildActivity(TimetableDetailActivity.class, intent).setup();
		shadowOf(getMainLooper()).idle();
		return controller;
	}

	private static RecyclerView dayList(TimetableDetailActivity activity, int day) {
		// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>". A page
		// that has not been created gives null, so callers move the pager to the day and idle
		// first.
		Fragment page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + day);
		return (RecyclerView) page.getView().findViewById(R.id.view_list);
	}

	private static String title(RecyclerView list, int row) {
		// findViewHolderForAdapterPosition gives null for rows that are not laid out, so only rows
		// on screen can be read. The screen qualifiers on the class set how many rows that is.
		return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(android.R.id.text1)).getText().toString();
	}

	@Test
	public void drawerListOpensClassWithDayTabsElectiveAndClassTeacher() {
		// Not the first run, whose drawer stays open here (its closing animation never ends) and hides the menu.
		SettingsUtil.getSharedPreference(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("prefs_new_2", true).putString("eclass.class", "G10D").commit();
		MainActivity main = Drawer.open(R.id.nav_drawer_timetable);
		RecyclerView classes = main.findViewById(R.id.view_list);
		assertEquals(Util.CLASSES.length, classes.getAdapter().getItemCount());
		// The adapter holds one row per entry of Util.CLASSES, in that order, so position 3 is the
		// fourth class, "G7P".
		classes.findViewHolderForAdapterPosition(3).itemView.performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("G7P", intent.getStringExtra(TimetableDetailActivity.EXTRA_CLASS));

		// The own-class shortcut in the menu opens the stored class.
		Toolbar toolbar = main.findViewById(R.id.view_toolbar);
		// The item found by id 479 must carry the class stored in eclass.class as its title.
		assertEquals("G10D", toolbar.getMenu().findItem(479).getTitle().toString());
		toolbar.getMenu().performIdentifierAction(479, 0);
		intent = shadowOf(main).getNextStartedActivity();
		assertEquals("G10D", intent.getStringExtra(TimetableDetailActivity.EXTRA_CLASS));

		TimetableDetailActivity activity = detail(intent).get();
		assertEquals("G10D", activity.getSupportActionBar().getTitle().toString());
		ViewPager pager = activity.findViewById(R.id.view_pager);
		// The pager opens on today's school day, 0 to 4 (see schoolDayIsMondayOnWeekends).
		assertEquals(Util.getSchoolDay(), pager.getCurrentItem());
		// The tab strip's first child holds one view per tab, Monday to Friday, so index 4 is
		// Friday.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.view_pager_tabs)).getChildAt(0);
		assertEquals(5, tabs.getChildCount());
		assertEquals("Friday", ((TextView) tabs.getChildAt(4)).getText().toString());
		// Clicking the first tab and idling moves the pager to page 0, which also makes Monday's
		// page exist for dayList.
		tabs.getChildAt(0).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(0, pager.getCurrentItem());

		// Monday of G10D: an elective second, recess third, lunch sixth.
		RecyclerView monday = dayList(activity, 0);
		assertEquals("Mathematics TPM", title(monday, 0));
		assertEquals("ELECTIVE", title(monday, 1));
		assertEquals("Recess", title(monday, 2));
		assertEquals("Lunch", title(monday, 5));
		monday.findViewHolderForAdapterPosition(1).itemView.performClick();
		// The elective row opens a dialog that lists the choices one per line.
		assertEquals("Chemistry LYC\nBiology WSM\nGeography CKL\nICT MKN", dialogMessage());

		toolbar = activity.findViewById(R.id.view_toolbar);
		toolbar.getMenu().performIdentifierAction(R.id.menu_detail, 0);
		assertEquals("Class Teacher: MKN, CKY", dialogMessage());
	}

	/** The message of the latest (support library) alert dialog. */
	private static String dialogMessage() {
		// getLatestDialog returns the last dialog shown, so this must be called right after the
		// click that opens it.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void recessAndLunchAreInsertedOnceAndGreyed() {
		ActivityController<TimetableDetailActivity> controller = detail(new Intent(RuntimeEnvironment.getApplication(), TimetableDetailActivity.class)
				.putExtra(TimetableDetailActivity.EXTRA_CLASS, "G7D"));
		// recreate() destroys and rebuilds the activity. If the breaks were added twice, the count
		// below would rise above 9 (seven lessons plus two breaks).
		controller.recreate();
		((ViewPager) controller.get().findViewById(R.id.view_pager)).setCurrentItem(0);
		shadowOf(getMainLooper()).idle();
		RecyclerView monday = dayList(controller.get(), 0);
		// Seven lessons, recess after the second and lunch after the fourth, not twice after a recreate.
		assertEquals(9, monday.getAdapter().getItemCount());
		assertEquals(Arrays.asList("Science MKN", "Mathematics SWT", "Recess", "PE HML", "Chinese LYC", "Lunch"),
				Arrays.asList(title(monday, 0), title(monday, 1), title(monday, 2), title(monday, 3), title(monday, 4), title(monday, 5)));
		int grey = Color.parseColor("#999999");
		// Only rows 2 and 5 may have a ColorDrawable of exactly #999999. The other rows may have
		// no background or a different colour.
		for (int row = 0; row < 6; row++) {
			ColorDrawable background = (ColorDrawable) ((ViewGroup) monday.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.RelativeLayout)).getBackground();
			assertEquals(row == 2 || row == 5, background != null && background.getColor() == grey);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void dividerIsDrawnInTheGapAboveARow() {
		ActivityController<TimetableDetailActivity> controller = detail(new Intent(RuntimeEnvironment.getApplication(), TimetableDetailActivity.class)
				.putExtra(TimetableDetailActivity.EXTRA_CLASS, "G7D"));
		((ViewPager) controller.get().findViewById(R.id.view_pager)).setCurrentItem(0);
		shadowOf(getMainLooper()).idle();
		RecyclerView monday = dayList(controller.get(), 0);
		Bitmap bitmap = Bitmap.createBitmap(monday.getWidth(), monday.getHeight(), Bitmap.Config.ARGB_8888);
		monday.draw(new Canvas(bitmap));
		// The pixel one row above the second row's top, at mid-width, lies in the gap between
		// rows. Any non-zero alpha there shows something was drawn.
		assertTrue(Color.alpha(bitmap.getPixel(monday.getWidth() / 2, monday.getChildAt(1).getTop() - 1)) > 0);
	}

	@Test
	public void everyClassIsFoundInItsLevelFileAndOutputFormMarksElectives() {
		for (final String name : Util.CLASSES) {
			// The level is the number between the letter "G" and the class letter: "G10D" gives
			// substring(1, 3) = "10", and "G7P" gives 7.
			new TimetableJSONHandler(RuntimeEnvironment.getApplication(), Integer.parseInt(name.substring(1, name.length() - 1)),
					new XMLHandlerVolley.DoneListener<Timetable>() {
						@Override
						public void xmlDoneHandling(ArrayList<Timetable> timetables) {
							Timetable timetable = Timetable.getClass(timetables, name);
							assertEquals(name, timetable.getClassName());
							for (int day = 0; day < 5; day++) assertFalse(name, timetable.getList(day).isEmpty());
						}
					});
		}
		// M and J sit at other places below form 10 than from form 10; an unknown letter gives an empty timetable.
		ArrayList<Timetable> level = new ArrayList<>();
		// Nine placeholder timetables named "#0" to "#8", so the name that getClass returns shows
		// which index it picked.
		for (int i = 0; i < 9; i++) {
			level.add(new Timetable());
			level.get(i).setClassName("#" + i);
		}
		assertEquals("#4", Timetable.getClass(level, "G8M").getClassName());
		assertEquals("#3", Timetable.getClass(level, "G11M").getClassName());
		assertEquals("#7", Timetable.getClass(level, "G9J").getClassName());
		assertEquals("#4", Timetable.getClass(level, "G12J").getClassName());
		assertEquals("", Timetable.getClass(level, "G8X").getClassName());

		// The entry holding several lessons, one marked *E*, becomes "ELECTIVE", the blank entry "
		// " is dropped, and the rest are joined with newlines.
		assertEquals("Maths A\nELECTIVE\nActivity Period",
				Timetable.getOutputForm(new ArrayList<>(Arrays.asList("Maths A", "Bio B\nChem C*E*", " ", "Activity Period"))));
		assertEquals("", Timetable.getOutputForm(new ArrayList<String>()));
	}

	@Test
	public void schoolDayIsMondayOnWeekends() {
		TimeZone saved = TimeZone.getDefault();
		try {
			// The clock cannot be set, so the zone is: noon local time on each day of a week that starts on a Monday.
			long now = System.currentTimeMillis();
			// now - now % DAY is UTC midnight of the current day, and adding 12 hours gives UTC
			// noon. Epoch day 4 (5 January 1970) gives (4 + 4) % 7 = 1, so the loop stops on a
			// Monday.
			long mondayNoon = now - now % DAY + 12 * 3600 * 1000L;
			while ((mondayNoon / DAY + 4) % 7 != 1) mondayNoon += DAY; // 1 January 1970 was a Thursday
			int[] days = new int[7];
			for (int i = 0; i < 7; i++) {
				// The offset makes local time equal mondayNoon + i * DAY, noon of day i. It stays
				// below about 13.5 days, roughly 1.17e9 ms, so the int cast cannot overflow.
				TimeZone.setDefault(new SimpleTimeZone((int) (mondayNoon + i * DAY - now), "school"));
				days[i] = Util.getSchoolDay();
				// Saturday and Sunday (i = 5 and 6) must both be named Monday.
				if (i >= 5) assertEquals("Monday", Util.getSchoolDayName(RuntimeEnvironment.getApplication()));
			}
			assertEquals("[0, 1, 2, 3, 4, 0, 0]", Arrays.toString(days));
		} finally {
			// Restoring the default zone keeps the change out of the other tests.
			TimeZone.setDefault(saved);
		}
	}
}
