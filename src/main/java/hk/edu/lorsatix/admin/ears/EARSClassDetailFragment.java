/*
 * Shows the students of one class in one lesson, fetched from the server as rows with name, event,
 * location and lesson. refresh starts an EARSClassXMLHandler using the class and lesson from the
 * arguments, and puts a spinner on the refresh menu item until the reply or a failure arrives. On
 * success, updateAdapter swaps in the new rows. listData is shared by the adapter and these
 * updates, and it is written to the saved state so a recreated screen gets its rows back without
 * another fetch. The first fetch waits for onCreateOptionsMenu, because refresh needs refreshMenu
 * to exist.
 */
package hk.edu.lorsatix.admin.ears;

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

public class EARSClassDetailFragment extends RecyclerFragment
{
	/**
	 * Kept because onCreateOptionsMenu runs after onActivityCreated and needs to know whether
	 * state was restored.
	 */
	private Bundle savedInstanceState;

	/**
	 * Stops a second automatic fetch if the options menu is created again.
	 */
	private boolean started;

	private MenuItem refreshMenu;
	/**
	 * The rows the adapter reads. Updates change this list in place and never replace it.
	 */
	private ArrayList<EARSClassStudent> listData;

	private void refresh()
	{
		// When offline, only a message is shown and the spinner is never set, so there is nothing
		// to clear.
		if (ConnectUtil.getEnableConnection(getActivity()))
		{
			refreshMenu.setActionView(new ProgressBar(getActivity()));
			new EARSClassXMLHandler(new XMLHandlerVolley.DoneListener<EARSClassStudent>()
			{
				@Override
				public void xmlDoneHandling(
						ArrayList<EARSClassStudent> result)
				{
					// The reply can arrive after the fragment has left its activity or lost its
					// view. In that case the result is dropped instead of touching them.
					if (getActivity() != null && getRecyclerView() != null)
					{
						updateAdapter(result);
						refreshMenu.setActionView(null);
					}
				}
			}, getArguments().getString(EARSClassDetailActivity.EXTRA_CLASS),
					getArguments().getInt(EARSClassDetailActivity.EXTRA_PERIOD)).setFailListener(new Handler.FailListener() {
				@Override
				public void failHandling() {
					// On failure only the spinner is cleared, and the list keeps its previous
					// rows.
					if (getActivity() != null && getRecyclerView() != null)
						refreshMenu.setActionView(null);
				}
			});
		} else
		{
			ConnectUtil.showNoConnection(getActivity());
		}
	}

	private void updateAdapter(ArrayList<EARSClassStudent> result)
	{
		// A copy of the old rows is taken before clearing, so updateRecyclerAdapter can compare
		// the old and new contents.
		ArrayList<EARSClassStudent> oldData = new ArrayList<EARSClassStudent>(
				listData);

		listData.clear();
		listData.addAll(result);

		updateRecyclerAdapter(oldData, listData, true, true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);
		this.savedInstanceState = savedInstanceState;

		// Restores the rows under the same "listdata" key that onSaveInstanceState writes.
		if (savedInstanceState == null)
			listData = new ArrayList<EARSClassStudent>();
		else
			listData = savedInstanceState.getParcelableArrayList("listdata");

		final LinearLayoutManager layoutManager = new LinearLayoutManager(
				getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		setRecyclerLayoutManager(layoutManager);
		setRecyclerItemAnimator(new DefaultItemAnimator());
		addRecyclerItemDecoration(new DividerItemDecoration(getActivity()));
		setRecyclerAdapter(new RecyclerView.Adapter<ListItemRecycler>()
		{
			@Override
			public void onBindViewHolder(ListItemRecycler holder,
					int position)
			{
				EARSClassStudent current = listData.get(position);

				// Holders are recycled, so every bind resets the mode and rebuilds the subtitle.
				// It starts with the event, then adds the location and lesson lines.
				holder.switchMode(ListItemRecycler.MODE_NORMAL);
				holder.setTitleText(current.getName());
				holder.setSubtitleText(current.getEvent());
				holder.addSubtitleText(String.format(
						getString(R.string.ears_class_detail_location),
						current.getLocation()));
				holder.addSubtitleText(String.format(
						getString(R.string.ears_class_lesson),
						current.getPeriod()));
				holder.getContentIcon().setVisibility(View.GONE);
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
				return listData.size();
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_refresh, menu);
		refreshMenu = menu.findItem(R.id.menu_refresh);

		// Fetches automatically only on a fresh start and only once. A restored state already
		// brought its rows back.
		if (savedInstanceState == null && !started)
		{
			started = true;
			refresh();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
		case R.id.menu_refresh:
			refresh();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the current rows so onActivityCreated can restore them after the activity is
		// recreated.
		outState.putParcelableArrayList("listdata", listData);
	}
}
