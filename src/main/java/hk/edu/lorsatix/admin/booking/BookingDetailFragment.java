/*
 * Loads and lists the bookings of one room on one day. refresh() starts a BookingXMLHandler
 * request with the date value and room index from the arguments. A progress bar replaces the
 * refresh icon until the done or fail callback clears it. Results replace listData in place and
 * are diffed into the recycler through updateRecyclerAdapter. The first automatic load waits for
 * onCreateOptionsMenu, because refresh() needs refreshMenu. On recreation, listData comes back
 * from the saved state instead of being fetched again.
 */
package hk.edu.lorsatix.admin.booking;

import android.content.Context;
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
import android.widget.ProgressBar;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.app.DividerItemDecoration;
import hk.edu.lorsatix.app.RecyclerFragment;
import hk.edu.lorsatix.dbsandroidlibrary.tools.Handler;
import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.ConnectUtil;
import hk.edu.lorsatix.tools.ListItemRecycler;

import java.util.ArrayList;

/**
 * Implementation of Admin Booking Detail page
 *
 * @see android.support.v4.app.Fragment
 */
public class BookingDetailFragment extends RecyclerFragment {

    /**
     * The adapter reads this list directly, so it is mutated in place rather than reassigned after
     * setup.
     */
    private ArrayList<Booking> listData;

    /**
     * Keeps the automatic first load from running again if the options menu is created more than
     * once.
     */
    private boolean started;

    private MenuItem refreshMenu;

    /**
     * Needs refreshMenu to be set, so it can run only after onCreateOptionsMenu.
     */
    private void refresh() {
        if (ConnectUtil.getEnableConnection(getActivity())) {
            // The progress bar stays until one of the two callbacks clears it.
            refreshMenu.setActionView(new ProgressBar(getActivity()));

            new BookingXMLHandler(new XMLHandlerVolley.DoneListener<Booking>() {
                @Override
                public void xmlDoneHandling(ArrayList<Booking> items) {
                    // The response can arrive after the fragment has left its activity or lost its
                    // view, and then it is ignored.
                    if (getActivity() == null || getRecyclerView() == null) return;

                    updateAdapter(items);

                    refreshMenu.setActionView(null);
                }
            }, getArguments().getInt(BookingDetailActivity.EXTRA_DATE), getArguments().getInt(BookingDetailActivity.EXTRA_ROOM_POS)).setFailListener(new Handler.FailListener() {
                @Override
                public void failHandling() {
                    if (getActivity() != null && getRecyclerView() != null)
                        refreshMenu.setActionView(null);
                }
            });
        } else {
            // With no connection, no request is made and the refresh icon is left unchanged.
            ConnectUtil.showNoConnection(getActivity());
        }
    }

    /**
     * Kept so that onCreateOptionsMenu, which gets no Bundle, can tell a first creation from a
     * restore.
     */
    private Bundle savedInstanceState;

    /** 更換 Adapter  ***/
    private void updateAdapter(ArrayList<Booking> list) {
        // A copy of the old contents is taken before clearing, because listData itself is about to
        // change and the diff needs both lists.
        ArrayList<Booking> oldData = new ArrayList<Booking>(listData);
        listData.clear();
        listData.addAll(list);

        updateRecyclerAdapter(oldData, listData, true, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        this.savedInstanceState = savedInstanceState;

        if (savedInstanceState == null) {
            listData = new ArrayList<Booking>();
        } else {
            // The key must match the one written in onSaveInstanceState.
            listData = savedInstanceState.getParcelableArrayList("listdata");
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        setRecyclerLayoutManager(layoutManager);
        setRecyclerItemAnimator(new DefaultItemAnimator());
        addRecyclerItemDecoration(new DividerItemDecoration(getActivity()));

        setRecyclerAdapter(new RecyclerView.Adapter<ListItemRecycler>() {
            @Override
            public int getItemCount() {
                return listData.size();
            }

            @Override
            public void onBindViewHolder(ListItemRecycler holder, int position) {
                Booking temp = listData.get(position);
                // booking_bookedby takes period first and teacher second; the time range and
                // remark form the subtitle lines.
                holder.setTitleText(String.format(getString(R.string.booking_bookedby), temp.getPeriod(), temp.getTeacher()));
                holder.setSubtitleText(temp.getTimerange());
                holder.addSubtitleText(temp.getRemark());
                holder.switchMode(ListItemRecycler.MODE_NORMAL);
                holder.getContentIcon().setVisibility(View.GONE);
            }

            @Override
            public ListItemRecycler onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                return new ListItemRecycler(inflater.inflate(R.layout.recycler_list_item, parent, false));
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_refresh, menu);
        refreshMenu = menu.findItem(R.id.menu_refresh);

        // A restored fragment already has its list, so only a fresh one loads automatically.
        if (savedInstanceState == null) {
            if (!started) {
                started = true;
                refresh();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch(item.getItemId()) {
            case R.id.menu_refresh:
                refresh();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The saved list is read back by onActivityCreated on recreation.
        outState.putParcelableArrayList("listdata", listData);
    }
}
