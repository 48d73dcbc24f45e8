/*
 * Lists every class name in Util.CLASSES, and tapping one opens ClassmatesActivity for that class.
 * When shared preferences hold an "eclass.class" value that is one of those classes, an extra
 * action-bar item titled with it opens that class directly. The list comes from a fixed array, so
 * there is no loading step and no saved list.
 */
package hk.edu.lorsatix.classmates;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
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

public class SchoolmatesFragment extends RecyclerFragment {
	/**
	 * Static and takes the context as a parameter, so it can launch the class screen without a
	 * fragment instance.
	 */
	public static void handleClick(Context context, String dbsclass) {
		Intent intent = new Intent(context, ClassmatesActivity.class);
		intent.putExtra(ClassmatesActivity.EXTRA_CLASS, dbsclass);
		context.startActivity(intent);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(OrientationHelper.VERTICAL);
		setRecyclerLayoutManager(layoutManager);
		setRecyclerItemAnimator(new DefaultItemAnimator());
		addRecyclerItemDecoration(new DividerItemDecoration(getActivity()));
		// Shown at once, because the data is local and there is nothing to wait for.
		setRecyclerVisibility(true);
		setRecyclerAdapter(new RecyclerView.Adapter<ListItemRecycler>() {

			@Override
			public int getItemCount() {
				// The row count and each row's title both come from the same array, so they always
				// match.
				return Util.CLASSES.length;
			}

			@Override
			public void onBindViewHolder(ListItemRecycler holder, int position) {
				holder.switchMode(ListItemRecycler.MODE_SIMPLEST);
				holder.getContentIcon().setVisibility(View.GONE);
				holder.setTitleText(Util.CLASSES[position]);
				holder.setOnClickListener(new ListItemRecycler.OnClickListener() {

					@Override
					public void onClick(View view, int pos) {
						// Indexes the array by the position the click reports, not by a value
						// captured when the row was bound.
						handleClick(getActivity(), Util.CLASSES[pos]);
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
		// Shortcut to the user's own class when it is known
		if (SettingsUtil.getSharedPreference(getActivity()).contains("eclass.class") && Util.isContainInArray(Util.CLASSES, SettingsUtil.getSharedPreference(getActivity()).getString("eclass.class", "")))
			menu.add(0, 479, 0, SettingsUtil.getSharedPreference(getActivity()).getString("eclass.class", "")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.app_classmates);
		((BaseActivity) getActivity()).changeActionBarElevationUp();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Uses the menu item's title as the class, since that title was set to the stored class
		// name when the item was added.
		case 479:
			Intent i = new Intent(getActivity(), ClassmatesActivity.class);
			i.putExtra(ClassmatesActivity.EXTRA_CLASS, item.getTitle());
			startActivity(i);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
