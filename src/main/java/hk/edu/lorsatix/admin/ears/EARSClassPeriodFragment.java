/*
 * Offers ten lessons for the class named in its arguments. Tapping one opens
 * EARSClassDetailActivity with that class and the lesson number. The labels are built once in
 * onActivityCreated from a string resource and are read by the adapter.
 */
package hk.edu.lorsatix.admin.ears;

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

import java.util.ArrayList;

public class EARSClassPeriodFragment extends RecyclerFragment
{
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		final ArrayList<String> lessons = new ArrayList<String>();
		// Loop index 0 to 9 becomes the labels for lessons 1 to 10.
		for (int lesson = 0; lesson < 10; lesson++)
			lessons.add(String.format(getString(R.string.ears_class_lesson),
					String.valueOf(lesson + 1)));

		final LinearLayoutManager layoutManager = new LinearLayoutManager(
				getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		setRecyclerLayoutManager(layoutManager);
		setRecyclerItemAnimator(new DefaultItemAnimator());
		addRecyclerItemDecoration(new DividerItemDecoration(getActivity()));
		// The ten labels are ready before the adapter is set, so the list is shown straight away.
		setRecyclerVisibility(true);
		setRecyclerAdapter(new RecyclerView.Adapter<ListItemRecycler>()
		{
			@Override
			public void onBindViewHolder(ListItemRecycler holder,
					int position)
			{
				holder.switchMode(ListItemRecycler.MODE_SIMPLEST);
				holder.getContentIcon().setVisibility(View.GONE);
				holder.setTitleText(lessons.get(position));
				holder.setOnClickListener(new ListItemRecycler.OnClickListener()
				{
					@Override
					public void onClick(View view, int position)
					{
						Intent intent = new Intent(getActivity(),
								EARSClassDetailActivity.class);
						// The class name comes from this fragment's own arguments, which
						// EARSClassPeriodActivity filled from its intent.
						intent.putExtra(
								EARSClassDetailActivity.EXTRA_CLASS,
								getArguments().getString(
										EARSClassPeriodActivity.EXTRA_DATA));
						// Positions count from 0 and lessons from 1, so tapping the first row
						// (position 0) sends lesson 1, matching its label.
						intent.putExtra(
								EARSClassDetailActivity.EXTRA_PERIOD,
								position + 1);
						startActivity(intent);
					}
				});
			}

			@Override
			public ListItemRecycler onCreateViewHolder(
					ViewGroup parent, int viewType)
			{
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				return new ListItemRecycler(inflater.inflate(
						R.layout.recycler_list_item, parent, false));
			}

			@Override
			public int getItemCount()
			{
				return lessons.size();
			}
		});
	}
}
