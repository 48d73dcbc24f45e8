/*
 * Shows one day's timetable entries, passed in under EXTRA_DETAIL, as a vertical RecyclerView
 * list. Before binding, recess and lunch markers are inserted at fixed rows. Entries ending in
 * "*E*" display as ELECTIVE, and tapping any non-empty row opens a dialog with the full subject
 * text.
 */
package hk.edu.lorsatix.timetable;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.app.DividerItemDecoration;
import hk.edu.lorsatix.app.RecyclerFragment;
import hk.edu.lorsatix.tools.ListItemRecycler;

import java.util.ArrayList;

public class TimetableDetailFragment extends RecyclerFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final ArrayList<String> items = getArguments().getStringArrayList(TimetableDetailActivity.EXTRA_DETAIL);
        assert items != null;
        // Inserts the markers only when neither one is already in the list, so a list that already
        // has them does not get a second pair. Because lunch goes in after recess, its index 5
        // counts the recess row; for P1 to P6 the result is P1, P2, recess, P3, P4, lunch, P5, P6.
        // The list needs at least four entries, or the second add throws
        // IndexOutOfBoundsException.
        if (!items.contains(getString(R.string.timetable_recess)) && !items.contains(getString(R.string.timetable_lunch))) {
            items.add(2, getString(R.string.timetable_recess));
            items.add(5, getString(R.string.timetable_lunch));
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        setRecyclerLayoutManager(layoutManager);
        setRecyclerItemAnimator(new DefaultItemAnimator());
        addRecyclerItemDecoration(new DividerItemDecoration(getActivity()));
        setRecyclerVisibility(true);

        setRecyclerAdapter(new RecyclerView.Adapter<ListItemRecycler>() {
            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            public void onBindViewHolder(ListItemRecycler viewHolder, int position) {
                viewHolder.switchMode(ListItemRecycler.MODE_SIMPLEST);
                viewHolder.getContentIcon().setVisibility(View.GONE);
                final String text = items.get(position);
                // Rows are recycled, so the title and click listener are cleared first. An empty
                // entry then shows a blank row that does nothing when tapped.
                viewHolder.setTitleText("");
                viewHolder.setOnClickListener(null);
                if (!text.isEmpty()) {
                    final String subject;
                    // Reading the last three characters requires each non-empty entry to be at
                    // least three characters long.
                    String suffix = text.substring(text.length() - 3);
                    // For an elective such as "Art*E*", the row shows ELECTIVE and the dialog
                    // shows "Art".
                    if (suffix.equals("*E*")) {
                        subject = text.substring(0, text.length() - 3);
                        viewHolder.setTitleText("ELECTIVE");
                    } else {
                        subject = text;
                        viewHolder.setTitleText(text);
                    }
                    // Rows 2 and 5 are where recess and lunch were inserted, so they are drawn
                    // grey with white text.
                    if (position == 2 || position == 5) {
                        viewHolder.getContents().setBackgroundColor(Color.parseColor("#999999"));
                        viewHolder.getTitleText().setTextColor(Color.WHITE);
                    } else {
                        viewHolder.getTitleText().setTextColor(Color.BLACK);
                        // Other rows are limited to a single line; the dialog below shows the
                        // whole subject text.
                        viewHolder.setTitleTextMaxLines(1);
                    }
                    viewHolder.setOnClickListener(new ListItemRecycler.OnClickListener() {
                        @Override
                        public void onClick(View view, int position) {
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(subject)
                                    .show();
                        }
                    });
                }
            }

            @Override
            public ListItemRecycler onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.recycler_list_item, parent, false);
                return new ListItemRecycler(view);
            }
        });
    }
}
