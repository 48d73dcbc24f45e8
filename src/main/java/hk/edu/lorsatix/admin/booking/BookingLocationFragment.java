/*
 * Lists a fixed set of rooms for the chosen day. Tapping a room opens BookingDetailActivity with
 * the day value passed through unchanged, the room's display name and a numeric room index. The
 * index is chosen by list position in the click handler.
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

/**
 * Implementation of Admin Booking Location page
 *
 * @see android.support.v4.app.Fragment
 */
public class BookingLocationFragment extends RecyclerFragment {

    /**
     * The order matters: the click handler maps list positions to room indexes, so reordering this
     * array means updating that switch too.
     */
    private String[] data = {"MMLC3", "MMLC2", "MMLC1", "Lan Lab 2", "CR3"};

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        setRecyclerLayoutManager(layoutManager);
        setRecyclerItemAnimator(new DefaultItemAnimator());
        addRecyclerItemDecoration(new DividerItemDecoration(getActivity()));
        setRecyclerVisibility(true);
        setRecyclerAdapter(new RecyclerView.Adapter<ListItemRecycler>() {
            @Override
            public int getItemCount() {
                return data.length;
            }

            @Override
            public void onBindViewHolder(ListItemRecycler holder, int position) {
                holder.switchMode(ListItemRecycler.MODE_SIMPLEST);
                holder.getContentIcon().setVisibility(View.GONE);
                // Rows show only the room name.
                holder.setTitleText(data[position]);

                holder.setOnClickListener(new ListItemRecycler.OnClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        // Room index used by the booking server, 7 for the first room
                        int roomPos = 7;
                        Intent intent = new Intent(getActivity(), BookingDetailActivity.class);
                        // The day value is passed on with its +2 offset intact, and
                        // BookingDetailActivity removes it.
                        intent.putExtra(BookingDetailActivity.EXTRA_DATE, getArguments().getInt(BookingLocationActivity.EXTRA_DATE));
                        // The name is used only for the detail screen's subtitle.
                        intent.putExtra(BookingDetailActivity.EXTRA_ROOM, data[position]);

                        // Maps positions to indexes: 0→7 by default, 1→5, 2→4, 3→10 and 4→9. Any
                        // position not listed keeps 7.
                        switch (position) {
                            case 1:
                                roomPos = 5;
                                break;
                            case 2:
                                roomPos = 4;
                                break;
                            case 3:
                                roomPos = 10;
                                break;
                            case 4:
                                roomPos = 9;
                                break;
                        }

                        // BookingDetailFragment reads this index back from its arguments and
                        // passes it to the booking request.
                        intent.putExtra(BookingDetailActivity.EXTRA_ROOM_POS, roomPos);
                        startActivity(intent);
                    }
                });
            }

            @Override
            public ListItemRecycler onCreateViewHolder(ViewGroup parent, int viewType) {
                // The row view is inflated with the activity's system inflater; the parent is
                // passed but the view is not attached, so the RecyclerView can attach it.
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                return new ListItemRecycler(inflater.inflate(R.layout.recycler_list_item, parent, false));
            }
        });
    }
}
