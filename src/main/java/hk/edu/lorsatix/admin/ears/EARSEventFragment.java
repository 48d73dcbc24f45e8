/*
 * Shows a calendar above a list of events for the chosen day, loaded from the server and kept
 * across configuration changes. Picking a date turns it into a day offset from today and stores it
 * in days; refresh then builds an EARSEventXMLHandler with that offset, and its done listener
 * hands the parsed events to updateAdapter. The single listData list is changed in place and is
 * shared by the adapter, the row views and the click handler. The first load starts from
 * onCreateOptionsMenu, since refresh needs refreshMenu to be set.
 */
package hk.edu.lorsatix.admin.ears;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.ProgressBar;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.dbsandroidlibrary.tools.Handler;
import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.ConnectUtil;
import hk.edu.lorsatix.tools.ListItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class EARSEventFragment extends Fragment {

    /**
     * Created once, on the first updateAdapter after a ListView is built, and bound to listData.
     */
    private ArrayAdapter<EARSEvent> adapter;
    /**
     * Filled in place and never replaced once created, so the adapter keeps showing this same
     * object.
     */
    private ArrayList<EARSEvent> listData;
    private ListView lv;
    private MenuItem refreshMenu;
    /**
     * Day offset sent with the request: 0 is today, 1 is tomorrow, -1 is yesterday.
     */
    private int days = 0;
    /**
     * Survives recreation because the instance is retained, so the automatic first load runs once
     * per fragment.
     */
    private boolean started = false;

    /**
     * Needs refreshMenu to be set already, because its action view is swapped for a spinner while
     * the request is pending. Without a connection only the no-connection notice is shown.
     */
    private void refresh() {
        if(ConnectUtil.getEnableConnection(getActivity())) {
            refreshMenu.setActionView(new ProgressBar(getActivity()));
            new EARSEventXMLHandler(new XMLHandlerVolley.DoneListener<EARSEvent>() {
                @Override
                public void xmlDoneHandling(ArrayList<EARSEvent> result) {
                    // The reply can come after the fragment is detached or its view is gone, so
                    // the list is only touched while both are present.
                    if(getActivity() != null && lv != null) {
                        updateAdapter(result);
                        refreshMenu.setActionView(null);
                    }
                }
            }, days).setFailListener(new Handler.FailListener() {
                @Override
                public void failHandling() {
                    if (getActivity() != null && lv != null)
                        refreshMenu.setActionView(null);
                }
            });
        } else ConnectUtil.showNoConnection(getActivity());
    }

    /**
     * Clears and refills listData rather than replacing it, so an existing adapter sees the new
     * rows. The adapter is only built when the current ListView has none, which covers the first
     * load and a rebuilt view after recreation.
     */
    private void updateAdapter(ArrayList<EARSEvent> result) {
        listData.clear();
        listData.addAll(result);
        if(lv.getAdapter() == null) {
            adapter = new ArrayAdapter<EARSEvent>(getActivity(),
                    R.layout.simple_list_item, android.R.id.text1, listData) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Reuses a recycled row only if its tag is a ListItem; any other row is
                    // inflated again and wrapped as a card.
                    if(convertView == null || !(convertView.getTag() instanceof ListItem))
                        convertView = ListItem.createCard(((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.simple_list_item, parent, false), ListItem.MODE_NORMAL);
                    ListItem item = (ListItem) convertView.getTag();
                    item.setTitleText(listData.get(position).getTitle());
                    item.setSubtitleText(String.format(getString(R.string.ears_class_detail_location),listData.get(position).getLocation()));
                    item.addSubtitleText(String.format(getString(R.string.ears_class_lesson),listData.get(position).getPeriod()));
                    // The card's content image is hidden because event rows have no image to show.
                    item.getContentImage().setVisibility(View.GONE);
                    return convertView;
                }
            };
            lv.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps fields such as listData, days and started when the activity is recreated.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // On recreation listData still holds the old events, so they are rebound to the new
        // ListView. A copy is passed because updateAdapter clears listData before adding, and
        // passing listData itself would leave it empty.
        if(listData == null) listData = new ArrayList<>();
        else updateAdapter(new ArrayList<>(listData));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_refresh, menu);
        refreshMenu = menu.findItem(R.id.menu_refresh);
        // Runs the automatic load only once, even though the menu is built again after each
        // recreation.
        if(!started) {
            started = true;
            refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.app_admin_ears_event);
        View v = inflater.inflate(R.layout.frag_calendar, container, false);

        CalendarView cal = (CalendarView) v.findViewById(R.id.view_calendar);
        cal.setShowWeekNumber(false);
        cal.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                // Midnight after the selected day, so that today counts as 0 days ahead
                Date date = new GregorianCalendar(year, month, dayOfMonth + 1).getTime();

                // The division is in doubles, so Math.floor rounds past days down too. Example: at
                // 15:00, picking tomorrow gives 33 hours, which becomes 1. Picking today gives 9
                // hours, which becomes 0, and yesterday gives -15 hours, which becomes -1.
                days = (int) Math.floor((date.getTime() - Calendar.getInstance().getTimeInMillis()) / (24 * 60 * 60 * 1000d));
                refresh();
            }
        });

        // setShownWeekCount exists only from API 16, so older devices keep the calendar's default
        // height.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            cal.setShownWeekCount(5);

        lv = (ListView) v.findViewById(R.id.view_list);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Copies the tapped event's student list into a CharSequence array, which is the
                // form AlertDialog.Builder.setItems takes.
                final CharSequence[] students = new CharSequence[listData.get(position).getStudents().size()];
                listData.get(position).getStudents().toArray(students);

                new AlertDialog.Builder(getActivity())
                        .setItems(students, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        });
        lv.setFastScrollEnabled(true);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_refresh:
                refresh();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
