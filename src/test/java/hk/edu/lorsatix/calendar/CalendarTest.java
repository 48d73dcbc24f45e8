/*
 * Opens the calendar screen through the drawer helper and checks which events of the parsed
 * school-year file are listed for a picked day. open() waits for the AsyncTask that parses the
 * file by polling up to 100 times at 20 ms each, which is about two seconds, and idling the main
 * looper so the task's result can set the list adapter. pick() reaches the CalendarView's date
 * listener by reflection and returns the titles the adapter holds afterwards. Another test calls
 * the load task's onPostExecute directly to feed in a day built by hand.
 */
package hk.edu.lorsatix.calendar;

import android.support.v7.widget.Toolbar;
import android.widget.CalendarView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import hk.edu.lorsatix.Drawer;
import hk.edu.lorsatix.MainActivity;
import hk.edu.lorsatix.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The school-year calendar from res/raw/calendar.xml, the events of a picked day, the event dialog, "today". */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
	private MainActivity activity;
	private CalendarView calendarView;
	private ListView listView;

	private void open() throws InterruptedException {
		activity = Drawer.open(R.id.nav_drawer_calendar);
		calendarView = activity.findViewById(R.id.view_calendar);
		listView = activity.findViewById(R.id.view_list);
		// The file is parsed in an AsyncTask, whose result comes back through the main looper.
		for (int i = 0; i < 100 && listView.getAdapter() == null; i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
	}

	/** Picks a day as a tap on the calendar does (month from 1). */
	private List<String> pick(int year, int month, int day) {
		// The listener is held by the view's delegate, so two reflective reads are needed to reach
		// it.
		CalendarView.OnDateChangeListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(calendarView, "mDelegate"), "mOnDateChangeListener");
		// Calendar months start at zero, so month 12 is passed on as 11.
		listener.onSelectedDayChange(calendarView, year, month - 1, day);
		List<String> titles = new ArrayList<>();
		ListAdapter adapter = listView.getAdapter();
		// Every adapter item is a Day, and its title is what the assertions compare.
		for (int i = 0; i < adapter.getCount(); i++) titles.add(((Day) adapter.getItem(i)).getTitle());
		return titles;
	}

	@Test
	public void pickedDayListsItsEventsAndATapShowsTheDialog() throws Exception {
		open();
		List<String> titles = pick(2026, 12, 5);
		assertEquals("First Term Examinations", titles.get(0));
		assertFalse(titles.contains("Speech Day"));
		assertTrue(titles.contains("Christmas and New Year holidays"));

		// performItemClick needs a row view; getView with a null convertView builds a row for
		// position 0.
		listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		Day exams = (Day) listView.getAdapter().getItem(0);
		assertEquals("Start: " + exams.getStartDateString() + "\nEnd: " + exams.getEndDateString(), message.getText().toString());

		// The calendar is first moved away from today, so any effect of the today menu item shows
		// up as a change in getDate().
		calendarView.setDate(new GregorianCalendar(2026, Calendar.OCTOBER, 1).getTimeInMillis());
		((Toolbar) activity.findViewById(R.id.view_toolbar)).getMenu().performIdentifierAction(R.id.menu_today, 0);
		// A 24-hour tolerance accepts whatever time of day the today action sets, as long as the
		// day is the current one.
		assertTrue(Math.abs(System.currentTimeMillis() - calendarView.getDate()) < 24 * 3600 * 1000L);
	}

	@Test
	public void opensListingTodaysOneDayEvent() throws Exception {
		open();
		// Today's one-day event is dated at midnight, as the file's dates are; the load's result lists it.
		Day today = new Day();
		// The MM/dd/yyyy pattern with Locale.US gives the date text that setStartDate and
		// setEndDate parse here; it carries no time, so the day starts at midnight.
		String date = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date());
		today.setStartDate(date);
		today.setEndDate(date);
		today.setTitle("Today's event");
		Object fragment = null;
		// If more than one CalendarFragment is present, the last one in the manager's list is
		// kept.
		for (Object f : activity.getSupportFragmentManager().getFragments()) if (f instanceof CalendarFragment) fragment = f;
		// LoadXML is an inner class, so its constructor takes the enclosing CalendarFragment as
		// its first argument.
		Object load = ReflectionHelpers.callConstructor(Class.forName(CalendarFragment.class.getName() + "$LoadXML"),
				ReflectionHelpers.ClassParameter.from(CalendarFragment.class, fragment));
		// onPostExecute is called on the test thread with a one-element list, which replaces the
		// loaded days and refreshes the list.
		ReflectionHelpers.callInstanceMethod(load, "onPostExecute",
				ReflectionHelpers.ClassParameter.from(ArrayList.class, new ArrayList<>(Arrays.asList(today))));
		assertEquals("Today's event", ((Day) listView.getAdapter().getItem(0)).getTitle());
	}

	@Test
	public void windowIsTheSchoolYearAndListKeepsEventsOnOrAfterOrRunning() throws Exception {
		open();
		Calendar now = Calendar.getInstance();
		// The school year starts in September. September to December use the current year as the
		// first year, and January to August use the year before. For example, a March in year Y
		// gives a window from 1 September of Y-1 to 31 August of Y.
		int firstYear = now.get(Calendar.MONTH) >= Calendar.SEPTEMBER ? now.get(Calendar.YEAR) : now.get(Calendar.YEAR) - 1;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		assertEquals(firstYear + "-09-01", format.format(new Date(calendarView.getMinDate())));
		assertEquals((firstYear + 1) + "-08-31", format.format(new Date(calendarView.getMaxDate())));

		// Parsed from the file: entities, holidays, multi-day events.
		ArrayList<Day> days = new CalendarXMLHandler(activity).getDatas();
		// If no parsed event has this title, national stays null and the next assertion throws,
		// which fails the test.
		Day national = null;
		for (Day day : days) if (day.getTitle().equals("National Day")) national = day;
		assertTrue(national.isHoliday() && national.isOneDay());
		assertTrue(pick(2026, 9, 1).contains("Form 1 Parents' Evening"));

		// Last day of a multi-day event and its first day keep it; the day after drops it.
		assertTrue(pick(2026, 12, 11).contains("First Term Examinations"));
		assertTrue(pick(2026, 12, 3).contains("First Term Examinations"));
		assertFalse(pick(2026, 12, 12).contains("First Term Examinations"));
		// A running holiday stays while a one-day event inside it that has passed goes.
		List<String> newYear = pick(2027, 1, 1);
		assertTrue(newYear.contains("Christmas and New Year holidays") && newYear.contains("The first day of January"));
		assertFalse(newYear.contains("Christmas Day"));
	}
}
