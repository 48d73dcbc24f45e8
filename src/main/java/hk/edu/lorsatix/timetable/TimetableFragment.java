/*
 * Lists every class in Util.CLASSES and opens TimetableDetailActivity for the one tapped, passing
 * its name as EXTRA_CLASS. When the saved "eclass.class" preference names one of those classes,
 * the options menu gets a shortcut item titled with that class, which opens the same screen.
 */
package hk.edu.lorsatix.timetable;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.app.BaseActivity;
import hk.edu.lorsatix.app.DividerItemDecoration;
import hk.edu.lorsatix.app.RecyclerFragment;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.Util;
import hk.edu.lorsatix.tools.ListItemRecycler;

public class TimetableFragment extends RecyclerFragment {

    /**
     * Static so that other screens can open a class timetable the same way this list does.
     */
    public static void handleClick(Context context, String name) {
        Intent intent = new Intent(context, TimetableDetailActivity.class)
                .putExtra(TimetableDetailActivity.EXTRA_CLASS, name);
        context.startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.app_timetable);
        ((BaseActivity) getActivity()).changeActionBarElevationUp();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be called for onCreateOptionsMenu below to run and add the shortcut item.
        setHasOptionsMenu(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        setRecyclerLayoutManager(layoutManager);
        setRecyclerItemAnimator(new DefaultItemAnimator());
        addRecyclerItemDecoration(new DividerItemDecoration(getActivity()));
        setRecyclerVisibility(true);

        setRecyclerAdapter(new RecyclerView.Adapter<ListItemRecycler>() {
            @Override
            public int getItemCount() {
                // One row per entry in Util.CLASSES, in array order.
                return Util.CLASSES.length;
            }

            @Override
            public void onBindViewHolder(ListItemRecycler viewHolder, int position) {
                viewHolder.switchMode(ListItemRecycler.MODE_SIMPLEST);
                viewHolder.getContentIcon().setVisibility(View.GONE);
                viewHolder.setTitleText(Util.CLASSES[position]);
                viewHolder.setOnClickListener(new ListItemRecycler.OnClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        // Uses the position the listener reports, which indexes Util.CLASSES the
                        // same way the row title does.
                        handleClick(getActivity(), Util.CLASSES[position]);
                    }
                });
            }

            @Override
            public ListItemRecycler onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.recycler_list_item, parent, false);
                return new ListItemRecycler(view);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Adds the shortcut only when the preference exists and its value is one of Util.CLASSES.
        // That keeps the name passed to the detail screen in the same set the list offers.
        if (SettingsUtil.getSharedPreference(getActivity()).contains("eclass.class") &&
                Util.isContainInArray(Util.CLASSES, SettingsUtil.getSharedPreference(getActivity()).getString("eclass.class", "")))
            menu.add(0, 479, 0, SettingsUtil.getSharedPreference(getActivity()).getString("eclass.class", ""))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Id 479 is the id given to the shortcut in onCreateOptionsMenu; the item's title
            // holds the stored class name.
            case 479:
                Intent intent = new Intent(getActivity(), TimetableDetailActivity.class)
                        .putExtra(TimetableDetailActivity.EXTRA_CLASS, item.getTitle());
                startActivity(intent);
                result = true;
                break;
            default:
                // All other items, including the activity's own, go to the default handling.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
