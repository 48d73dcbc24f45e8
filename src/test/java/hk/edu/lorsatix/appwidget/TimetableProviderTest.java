/*
 * Drives the timetable widget provider inside Robolectric. A widget with id 0 is bound to the
 * provider, the broadcast that SettingsUtil.refreshWidget sends is captured and handed back to a
 * new provider, and the rendered views are read by their ids. The single test moves through three
 * preference states in order: no class stored, a class stored with the flag off, then the flag
 * turned on. Each refresh therefore sees what the step before it committed. The tap path replays
 * the toolbar's broadcast into a provider and follows the activity it starts.
 */
package hk.edu.lorsatix.appwidget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.Util;
import hk.edu.lorsatix.timetable.TimetableDetailActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The widget shows today's lessons of the stored class, or why not; a tap opens that class's timetable. */
@RunWith(RobolectricTestRunner.class)
public class TimetableProviderTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The broadcast that SettingsUtil.refreshWidget sends, handed to the provider as the system would. */
	private Intent refresh(ShadowAppWidgetManager widgets) {
		// The shadow application records every broadcast, so the last recorded intent is the one
		// this call just sent.
		SettingsUtil.refreshWidget(app, TimetableProvider.class, app);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent intent = sent.get(sent.size() - 1);
		// Delivery is done by hand, as the system would do it, so the provider redraws the bound
		// widget before the caller reads its views.
		new TimetableProvider().onReceive(app, intent);
		return intent;
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTodaysLessonsOrWhyNotAndTapOpensTheClass() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, TimetableProvider.class);
		widgets.addBoundWidget(0, info);

		refresh(widgets);
		// When no class is stored in the preferences, the second text line holds the need-eClass
		// string instead of lessons.
		assertEquals(app.getString(R.string.widget_need_eclass), text(widgets.getViewFor(0), android.R.id.text2));

		// commit() writes the preferences synchronously, so the refresh on the next line already
		// reads the class and the cleared flag.
		SettingsUtil.getSharedPreference(app).edit().putString("eclass.class", "G10D").putBoolean("eclass.", false).commit();
		refresh(widgets);
		View widget = widgets.getViewFor(0);
		assertEquals("G10D: " + Util.getSchoolDayName(app), text(widget, android.R.id.text1));
		String lessons = text(widget, android.R.id.text2);
		// The whole text is passed as the failure message; splitting it on newlines must give
		// exactly seven lessons.
		assertEquals(lessons, 7, lessons.split("\n").length);
		assertFalse(lessons.contains("*E*") || lessons.contains("Recess"));

		// The click fires the toolbar's pending intent, and idling the main looper lets the
		// broadcast it sends be recorded before it is read back.
		widget.findViewById(R.id.view_toolbar).performClick();
		shadowOf(getMainLooper()).idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent tap = sent.get(sent.size() - 1);
		assertEquals(TimetableProvider.ACTION_HOME, tap.getAction());
		new TimetableProvider().onReceive(app, tap);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(TimetableDetailActivity.class.getName(), open.getComponent().getClassName());
		TimetableDetailActivity activity = Robolectric.buildActivity(TimetableDetailActivity.class, open).setup().get();
		assertEquals("G10D", activity.getSupportActionBar().getTitle().toString());

		SettingsUtil.getSharedPreference(app).edit().putBoolean("eclass.", true).commit();
		refresh(widgets);
		assertEquals("Only NSS student's timetables are provided.", text(widgets.getViewFor(0), android.R.id.text2));
		// The same tap intent is sent again after the flag is flipped, so the provider decides
		// from the current preferences and not from the intent, and it answers with a toast
		// instead of opening the timetable.
		new TimetableProvider().onReceive(app, tap);
		assertEquals("Only NSS student's timetables are provided.", ShadowToast.getTextOfLatestToast());
	}
}
