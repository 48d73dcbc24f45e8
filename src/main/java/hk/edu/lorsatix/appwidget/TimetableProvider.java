/*
 * Fills a home-screen widget with the current school day's timetable for the class saved in
 * preferences. refresh picks one of three states. A saved class with the boolean under "eclass."
 * unset loads timetables asynchronously and pushes the widget only from the load callback. When
 * the flag is set, or no class is saved, a fixed message is pushed at once. Tapping the toolbar
 * broadcasts ACTION_HOME back to this provider, and onReceive turns it into opening the detail
 * screen for that class; onUpdate refreshes every id it is given.
 */
package hk.edu.lorsatix.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.widget.RemoteViews;
import android.widget.Toast;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.dbsandroidlibrary.timetable.Timetable;
import hk.edu.lorsatix.dbsandroidlibrary.timetable.TimetableJSONHandler;
import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.Util;
import hk.edu.lorsatix.timetable.TimetableDetailActivity;

import java.util.ArrayList;

public class TimetableProvider extends AppWidgetProvider {
    public static final String ACTION_HOME = "home";

    private void refresh(final Context context, final int appWidgetId) {
        final RemoteViews viewGroup = new RemoteViews(context.getPackageName(), R.layout.widget_timetable);

        // An empty string means no class has been saved.
        final String eclassClass = SettingsUtil.getSharedPreference(context).getString("eclass.class", "");
        viewGroup.setTextViewText(android.R.id.text1, context.getString(R.string.widget_timetable_default_title));

        boolean isNss = SettingsUtil.getSharedPreference(context).getBoolean("eclass.", false);
        if (!eclassClass.equals("") && !isNss) {
            viewGroup.setTextViewText(android.R.id.text1, String.format(context.getString(R.string.widget_timetable_title), Util.getSchoolDayName(context), eclassClass));

            // The broadcast carries the class and widget id so onReceive can open the right class.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                    new Intent(context, getClass()).setAction(ACTION_HOME)
                            .putExtra("class", eclassClass)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId), PendingIntent.FLAG_UPDATE_CURRENT);
            viewGroup.setOnClickPendingIntent(R.id.view_toolbar, pi);

            // The class number is the text between the first and last characters, parsed as an
            // integer; "X12Y" gives 12. A saved class shorter than three characters, or without
            // digits there, makes parseInt throw.
            new TimetableJSONHandler(context, Integer.parseInt(eclassClass.substring(1, eclassClass.length() - 1)), new XMLHandlerVolley.DoneListener<Timetable>() {
                @Override
                public void xmlDoneHandling(ArrayList<Timetable> timetables) {
                    // Picks the timetable matching the saved class and formats its list for
                    // Util.getSchoolDay().
                    viewGroup.setTextViewText(android.R.id.text2, Timetable
                            .getOutputForm(Timetable.getClass(timetables, eclassClass)
                                    .getList(Util.getSchoolDay())));
                    AppWidgetManager manager = AppWidgetManager.getInstance(context);
                    manager.updateAppWidget(appWidgetId, viewGroup);
                }
            });
        } else if (isNss) {
            viewGroup.setTextViewText(android.R.id.text2, "Only NSS student's timetables are provided.");
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            manager.updateAppWidget(appWidgetId, viewGroup);
        } else {
            viewGroup.setTextViewText(android.R.id.text2, context.getString(R.string.widget_need_eclass));
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            manager.updateAppWidget(appWidgetId, viewGroup);
        }
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        // super dispatches the standard widget broadcasts, such as updates, to onUpdate.
        super.onReceive(context, intent);

        boolean isNss = SettingsUtil.getSharedPreference(context).getBoolean("eclass.", false);

        if (intent.getAction().equals(ACTION_HOME) && !isNss) {
            // NEW_TASK is needed because the activity is started from a receiver context, not from
            // an activity.
            context.startActivity(new Intent(context, TimetableDetailActivity.class)
                    .putExtra("class", intent.getStringExtra("class")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (intent.getAction().equals(ACTION_HOME) && isNss) {
            Toast.makeText(context, "Only NSS student's timetables are provided.", Toast.LENGTH_SHORT).show();
        } else {
            // Every other action, including standard ones that super already handled, ends here
            // and refreshes the id in EXTRA_APPWIDGET_ID, or id 0 when that extra is absent.
            refresh(context, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        for (int appWidgetId : appWidgetIds) {
            refresh(context, appWidgetId);
        }
    }
}
