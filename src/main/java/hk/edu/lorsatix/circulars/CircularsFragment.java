/*
 * Shows circulars in a vertical list with dividers, and tapping a row opens its link for download
 * when a connection is enabled. On a fresh start onActivityCreated loads the cached feed at once.
 * The first build of the options menu then starts a network refresh, which puts a spinner in the
 * refresh item until the fetch finishes or fails. listData backs the adapter and is saved under
 * "listdata", so a restored fragment skips both loads.
 */
package hk.edu.lorsatix.circulars;

import android.content.Context;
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
import android.widget.ProgressBar;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.app.BaseActivity;
import hk.edu.lorsatix.app.DividerItemDecoration;
import hk.edu.lorsatix.app.RecyclerFragment;
import hk.edu.lorsatix.dbsandroidlibrary.tools.Handler;
import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.ConnectUtil;
import hk.edu.lorsatix.tools.ListItemRecycler;

import java.util.ArrayList;

public class CircularsFragment extends RecyclerFragment {
	/**
	 * The adapter reads this list directly, so updates change its contents in place and never
	 * replace the object.
	 */
	private ArrayList<Circular> listData;
	/**
	 * Kept so that onCreateOptionsMenu, which runs later, can tell a fresh start from a restore.
	 */
	private Bundle savedInstanceState;
	private MenuItem refreshMenu;
	/**
	 * Makes sure the automatic refresh happens once, even if the options menu is built again.
	 */
	private boolean started;

	/**
	 * Static and takes the context as a parameter, so it needs no fragment instance. It also
	 * checks that connections are enabled before opening the link.
	 */
	public static void handleClick(Context context, Circular item) {
		if (ConnectUtil.getEnableConnection(context))
			ConnectUtil.showDownload(context, item.getLink(), item.getTitle());
		else
			ConnectUtil.showNoConnection(context);
	}

	/**
	 * Uses refreshMenu, so it can only run after onCreateOptionsMenu has set that field. Both
	 * callbacks first check that the activity and the recycler still exist, because a response can
	 * arrive after the view is gone. Each callback then clears the spinner.
	 */
	private void refresh() {
		if (ConnectUtil.getEnableConnection(getActivity())) {
			refreshMenu.setActionView(new ProgressBar(getActivity()));
			// fromCache is false and shouldCache is true, so this goes to the network and stores
			// the response for the cached load on a later start.
			new CircularXMLHandler(new XMLHandlerVolley.DoneListener<Circular>() {
				@Override
				public void xmlDoneHandling(ArrayList<Circular> datas) {
					if (getActivity() != null && getRecyclerView() != null) {
						updateAdapter(datas);
						refreshMenu.setActionView(null);
					}
				}
			}, false, true).setFailListener(new Handler.FailListener() {
				@Override
				public void failHandling() {
					if (getActivity() != null && getRecyclerView() != null)
						refreshMenu.setActionView(null);
				}
			});
		} else
			ConnectUtil.showNoConnection(getActivity());
	}

	/**
	 * Copies the old contents before clearing, so updateRecyclerAdapter can compare the old and
	 * new lists.
	 */
	private void updateAdapter(ArrayList<Circular> datas) {
		ArrayList<Circular> oldListData = new ArrayList<>(listData);
		listData.clear();
		listData.addAll(datas);
		updateRecyclerAdapter(oldListData, listData, true, true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		this.savedInstanceState = savedInstanceState;
		if (savedInstanceState == null)
			listData = new ArrayList<Circular>();
		else
			listData = savedInstanceState.getParcelableArrayList("listdata");
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(OrientationHelper.VERTICAL);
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
				final Circular item = listData.get(position);
				holder.setTitleText(item.getTitle());
				holder.setSubtitleText(item.getSimpleDateString());
				holder.switchMode(ListItemRecycler.MODE_NORMAL);
				holder.getContentIcon().setVisibility(View.GONE);
				holder.setOnClickListener(new ListItemRecycler.OnClickListener() {

					@Override
					public void onClick(View view, int pos) {
						CircularsFragment.handleClick(getActivity(), item);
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
		// Fresh start only: fromCache is true and shouldCache is false, which shows stored data
		// quickly while refresh fetches new data.
		if (savedInstanceState == null)
			new CircularXMLHandler(new XMLHandlerVolley.DoneListener<Circular>() {
				@Override
				public void xmlDoneHandling(ArrayList<Circular> datas) {
					if (getActivity() != null && getRecyclerView() != null)
						updateAdapter(datas);
				}
			}, true, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_refresh, menu);
		refreshMenu = menu.findItem(R.id.menu_refresh);
		// Both conditions are needed. A restored fragment already has its list, and started stops
		// a second fetch when the menu is rebuilt.
		if (savedInstanceState == null && !started) {
			started = true;
			refresh();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.app_circulars);
		((BaseActivity) getActivity()).changeActionBarElevationUp();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			refresh();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one read in onActivityCreated.
		outState.putParcelableArrayList("listdata", listData);
	}
}
