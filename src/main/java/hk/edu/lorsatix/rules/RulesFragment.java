/*
 * Fills the RecyclerFragment's list with the rule titles once the activity exists. A tap starts
 * RulesDetailActivity with the whole title array and the tapped index, so the pager can page
 * through every rule and open on that one.
 */
package hk.edu.lorsatix.rules;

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
import hk.edu.lorsatix.app.BaseActivity;
import hk.edu.lorsatix.app.DividerItemDecoration;
import hk.edu.lorsatix.app.RecyclerFragment;
import hk.edu.lorsatix.tools.ListItemRecycler;

/**
 * Lists the titles of the school rules (R.array.rules_title). A tap opens that rule's text.
 */
public class RulesFragment extends RecyclerFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((BaseActivity) getActivity()).changeActionBarElevationUp();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// RulesDetailActivity matches these titles to R.array.rules_content by index. Both
		// resources must list the rules in the same order, and contents needs at least as many
		// entries as titles.
		final String[] titles = getResources().getStringArray(R.array.rules_title);

		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		setRecyclerLayoutManager(layoutManager);
		setRecyclerItemAnimator(new DefaultItemAnimator());
		addRecyclerItemDecoration(new DividerItemDecoration(getActivity()));
		// The list is shown at once, with no loading state, since the titles come from local
		// resources.
		setRecyclerVisibility(true);

		setRecyclerAdapter(new RecyclerView.Adapter<ListItemRecycler>() {
			@Override
			public int getItemCount() {
				return titles.length;
			}

			@Override
			public void onBindViewHolder(ListItemRecycler holder, int position) {
				// MODE_SIMPLEST with the icon hidden leaves a title-only row. Both are set on each
				// bind because holders are reused.
				holder.switchMode(ListItemRecycler.MODE_SIMPLEST);
				holder.getContentIcon().setVisibility(View.GONE);
				holder.setTitleText(titles[position]);
				holder.setOnClickListener(new ListItemRecycler.OnClickListener() {
					@Override
					public void onClick(View view, int pos) {
						// The tapped position becomes EXTRA_POS, e.g. tapping the third title
						// opens the pager on page 2.
						startActivity(new Intent(getActivity(), RulesDetailActivity.class)
								.putExtra(RulesDetailActivity.EXTRA_TITLE_DATA, titles)
								.putExtra(RulesDetailActivity.EXTRA_POS, pos));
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
}
