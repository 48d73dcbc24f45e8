/*
 * Lists the next seven days, starting with today, as the first step of choosing a booking. Tapping
 * a day opens BookingLocationActivity with that day's offset plus 2. BookingDetailActivity later
 * subtracts the 2 to show the date.
 */
package hk.edu.lorsatix.admin.booking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Implementation of Admin Booking page
 *
 * @see android.support.v4.app.Fragment
 */
public class BookingFragment extends RecyclerFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        setRecyclerLayoutManager(layoutManager);
        setRecyclerItemAnimator(new DefaultItemAnimator());
        addRecyclerItemDecoration(new DividerItemDecoration(getActivity()));
        // The recycler is shown at once, since its rows need no loading.
        setRecyclerVisibility(true);
        setRecyclerAdapter(new RecyclerView.Adapter<ListItemRecycler>() {
            @Override
            public int getItemCount() {
                // Fixed at seven rows, one per day from today onward.
                return 7;
            }

            @Override
            public void onBindViewHolder(ListItemRecycler holder, int position) {
                holder.switchMode(ListItemRecycler.MODE_SIMPLEST);
                holder.getContentIcon().setVisibility(View.GONE);

                Calendar cal = Calendar.getInstance();
                // Each row adds whole days to now, so position 3 shows the date three days ahead.
                cal.setTimeInMillis(cal.getTimeInMillis() + 86400000 * position);
                DateFormat df = DateFormat.getDateInstance();
                holder.setTitleText(df.format(cal.getTime()));

                // The listener is set again on every bind and uses the position given to the
                // callback, not the one captured at bind time.
                holder.setOnClickListener(new ListItemRecycler.OnClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        Intent intent = new Intent(getActivity(), BookingLocationActivity.class);
                        // Position 0 (today) is sent as 2, and BookingDetailActivity subtracts 2
                        // to get back to today.
                        intent.putExtra(BookingLocationActivity.EXTRA_DATE, position + 2);
                        startActivity(intent);
                    }
                });
            }

            @Override
            public ListItemRecycler onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                return new ListItemRecycler(inflater.inflate(R.layout.recycler_list_item, parent, false));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity title is set each time the view is created, and the parent class builds the
        // view itself.
        getActivity().setTitle(R.string.app_admin_booking);

        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
