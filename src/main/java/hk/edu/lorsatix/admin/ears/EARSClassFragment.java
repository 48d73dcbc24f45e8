/*
 * Lists the school's class names and opens the lesson picker for the one tapped. onActivityCreated
 * builds the names from forms 7 to 12 and a fixed set of class letters, and stores them in data,
 * which the adapter reads. Tapping a row starts EARSClassPeriodActivity with the chosen name. The
 * screen title is set each time the view is created.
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

public class EARSClassFragment extends RecyclerFragment
{
	private ArrayList<String> data;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		data = new ArrayList<String>();

		String[] gradeCode = { "D", "P", "S", "M", "J", "T", "G", "L", "Z" };
		// Form 0 gives "G7D", "G7P" and so on. For forms 0 to 2, reaching index 6 sets the index
		// to 9; the loop's increment then makes it 10, ending that form after six names. Forms 3
		// to 5 (G10 to G12) get all nine letters, so the list holds 3×6 + 3×9 = 45 names.
		for (int form = 0; form < 6; form++)
		{
			for (int gradeIndex = 0; gradeIndex < gradeCode.length; gradeIndex++)
			{
				// G7 to G9 only have the first six classes
				if (gradeIndex > 5 && form < 3)
					gradeIndex = 9;
				else
					data.add("G" + (7 + form) + gradeCode[gradeIndex]);
			}
		}

		final LinearLayoutManager layoutManager = new LinearLayoutManager(
				getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		setRecyclerLayoutManager(layoutManager);
		setRecyclerItemAnimator(new DefaultItemAnimator());
		addRecyclerItemDecoration(new DividerItemDecoration(getActivity()));
		// The names are complete before the adapter is set, so the list is shown straight away.
		setRecyclerVisibility(true);
		setRecyclerAdapter(new RecyclerView.Adapter<ListItemRecycler>()
		{
			@Override
			public void onBindViewHolder(ListItemRecycler holder,
					int position)
			{
				holder.switchMode(ListItemRecycler.MODE_SIMPLEST);
				holder.getContentIcon().setVisibility(View.GONE);
				holder.setTitleText(data.get(position));
				// The click uses the position passed to onClick, not the position from this bind,
				// to pick the name sent on as EXTRA_DATA.
				holder.setOnClickListener(new ListItemRecycler.OnClickListener()
				{
					@Override
					public void onClick(View view, int position)
					{
						Intent intent = new Intent(getActivity(),
								EARSClassPeriodActivity.class);
						intent.putExtra(EARSClassPeriodActivity.EXTRA_DATA,
								data.get(position));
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
				return data.size();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		getActivity().setTitle(R.string.app_admin_ears_class);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
