/*
 * Shows a month calendar limited to the current school year, with a list below of the events that
 * start on or after the selected date or span it. onCreateView starts LoadXML, which parses the
 * bundled calendar off the main thread. Its onPostExecute stores the events in data, jumps the
 * calendar to today and fills the list. Each date change rebuilds the list from data, and the
 * today menu item scrolls the calendar back to the current date.
 */
package hk.edu.lorsatix.calendar;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CalendarView;
import android.widget.ListView;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.app.BaseActivity;
import hk.edu.lorsatix.tools.ListItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalendarFragment extends Fragment {
    private CalendarView calendarView;
    private ArrayList<Day> data;
    private ListView listView;

    /**
     * Shows the event in a dialog with its start date, adding the end date only when it differs
     * from the start.
     */
    public static void handleClick(Context context, Day day) {
        new AlertDialog.Builder(context).setTitle(day.getTitle())
                .setMessage(context.getResources().getString(R.string.calendar_start) +
                        day.getStartDateString() + (day.isOneDay() ? "" : ("\n" +
                        context.getResources().getString(R.string.calendar_end) +
                        day.getEndDateString()))).show();
    }

    /**
     * An event is kept if it starts on or after date, or if date falls after its start and on or
     * before its end. Selecting Oct 5 keeps an event running Oct 3–6, drops one running Oct 1–2,
     * and keeps one on Oct 10. Nothing happens until LoadXML has filled data.
     */
    private void updateList(ListView listView, Date date) {
        if (data == null) return;

        final ArrayList<Day> days = new ArrayList<>();

        for (Day day : data) {
            if (day.getStartDate().after(date) || day.getStartDate().equals(date)) {
                days.add(day);
            } else if (date.after(day.getStartDate()) && (date.before(day.getEndDate()) || date.equals(day.getEndDate()))) {
                days.add(day);
            }
        }

        // A null list view skips only the display; the filtered list is still built.
        if (listView == null) return;

        listView.setAdapter(new ArrayAdapter<Day>(getActivity(), R.layout.simple_list_item,
                android.R.id.text1, days) {
            @Override
            @NonNull
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // If holder not exist then locate all view from UI file.
                if (convertView == null || !(convertView.getTag() instanceof ListItem)) {
                    convertView = LayoutInflater.from(getActivity())
                            .inflate(R.layout.simple_list_item, parent, false);

                    // The cast below relies on createCard returning a view whose tag is a
                    // ListItem.
                    convertView = ListItem.createCard(convertView, ListItem.MODE_NORMAL);
                }

                ListItem item = (ListItem) convertView.getTag();

                item.setTitleText(days.get(position).getTitle());
                // One-day events show a single date, others a start–end range.
                item.setSubtitleText(days.get(position).isOneDay() ? days.get(position).getStartDateString() :
                        days.get(position).getStartDateString() + " - " + days.get(position).getEndDateString());
                item.getContentImage().setVisibility(View.GONE);

                return convertView;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // days is local to this call, so the position always maps to the list this adapter
                // was built from.
                handleClick(getActivity(), days.get(position));
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        // The retained instance keeps data across configuration changes, but onCreateView still
        // starts a fresh LoadXML each time the view is created.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_today, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.app_calendar);

        final View root = inflater.inflate(R.layout.frag_calendar, container, false);

        // onPostExecute runs on the main thread after this method returns, by which point
        // calendarView and listView have been assigned below.
        new LoadXML().execute();

        calendarView = (CalendarView) root.findViewById(R.id.view_calendar);

        int mYear = Calendar.getInstance().get(Calendar.YEAR);
        // This gives a 1-based month, while Calendar.set below takes 0-based months. The window is
        // September 1 to August 31 of the current school year. For example, in October 2023 it
        // runs from 2023-09-01 to 2024-08-31.
        int mMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;

        Calendar startingDate = Calendar.getInstance();
        Calendar endingDate = Calendar.getInstance();

        // September to December belong to the school year starting this year; January to August
        // belong to the one that started last year.
        if (mMonth > 8) {
            startingDate.set(mYear, Calendar.SEPTEMBER, 1);
            endingDate.set(mYear + 1, Calendar.AUGUST, 31);
        } else {
            startingDate.set(mYear - 1, Calendar.SEPTEMBER, 1);
            endingDate.set(mYear, Calendar.AUGUST, 31);
        }

        calendarView.setMinDate(startingDate.getTimeInMillis());
        calendarView.setMaxDate(endingDate.getTimeInMillis());

        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override public void onSelectedDayChange(@NonNull CalendarView view, int year, int month, int dayOfMonth) {
                // The listener's month is 0-based like GregorianCalendar's, and the result falls
                // at midnight. This matches the midnight dates parsed from the calendar, so the
                // equality checks in updateList work.
                Date date = new GregorianCalendar(year, month, dayOfMonth).getTime();
                updateList((ListView) root.findViewById(R.id.view_list), date);
            }
        });

        listView = (ListView) root.findViewById(R.id.view_list);
        listView.setFastScrollEnabled(true);

        ((BaseActivity) getActivity()).changeActionBarElevationUp();

        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_today:
                // Animates and centres the calendar on today.
                calendarView.setDate(Calendar.getInstance().getTimeInMillis(), true, true);
                return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    private class LoadXML extends AsyncTask<String, Integer, ArrayList<Day>> {
        @Override
        protected ArrayList<Day> doInBackground(String... params) {
            return new CalendarXMLHandler(getActivity()).getDatas();
        }

        @Override
        protected void onPostExecute(ArrayList<Day> days) {
            data = days;
            calendarView.setDate(Calendar.getInstance().getTimeInMillis());
            Calendar today = Calendar.getInstance();
            // Today is rebuilt without a time of day so that events starting today compare as
            // equal in updateList.
            updateList(listView, new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).getTime());
            super.onPostExecute(data);
        }
    }
}
