/*
 * Lists the food strings handed over in its arguments as plain one-line rows with the icon hidden,
 * one page of CanteenDetailActivity's pager. Nothing is loaded here; the whole list is present
 * before the view is shown.
 */
package hk.edu.lorsatix.canteen;

import android.content.Context;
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

public class CanteenDetailFragment extends RecyclerFragment {
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LinearLayoutManager llm=new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        setRecyclerLayoutManager(llm);
        setRecyclerItemAnimator(new DefaultItemAnimator());
        addRecyclerItemDecoration(new DividerItemDecoration(getActivity()));
        // Unlike the canteen lists, no download follows, so the list is shown at once.
        setRecyclerVisibility(true);
        
        RecyclerView.Adapter<ListItemRecycler> irc=new RecyclerView.Adapter<ListItemRecycler>() {

			@Override
			public int getItemCount() {
				// Reads the list from the arguments on each call, so the fragment must be created
				// with the EXTRA_LIST_DATA bundle, as CanteenDetailActivity's adapter does.
				return getArguments().getStringArrayList(CanteenDetailActivity.EXTRA_LIST_DATA).size();
			}

			@Override
			public void onBindViewHolder(ListItemRecycler holder, int position) {
				holder.switchMode(ListItemRecycler.MODE_SIMPLEST);
				holder.getContentIcon().setVisibility(View.GONE);
				holder.setTitleText(getArguments().getStringArrayList(CanteenDetailActivity.EXTRA_LIST_DATA).get(position));
			}

			@Override
			public ListItemRecycler onCreateViewHolder(ViewGroup parent, int viewType) {
				return new ListItemRecycler(((LayoutInflater)getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.recycler_list_item, parent, false));
			}
		};

		setRecyclerAdapter(irc);
	}
}
