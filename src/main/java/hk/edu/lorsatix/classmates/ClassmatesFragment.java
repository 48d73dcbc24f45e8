/*
 * Shows the classmates of one class in a grid. Each cell has both names, a status and a round
 * photo fetched by student id, and tapping a cell opens a dialog with the full name and status. On
 * a fresh start the fragment asks ClassmatesJSONHandler for the class named in its arguments. The
 * list is saved under "listdata" and restored without fetching again.
 */
package hk.edu.lorsatix.classmates;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.app.RecyclerFragment;
import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.Handler;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.Util;
import hk.edu.lorsatix.dbsandroidlibrary.widget.CircleNetworkImageView;
import hk.edu.lorsatix.tools.ListItemRecycler;

import java.util.ArrayList;

public class ClassmatesFragment extends RecyclerFragment {
	/**
	 * Backs the adapter directly, so updates change its contents in place.
	 */
	private ArrayList<Classmate> listData;

	/**
	 * Copies the old contents before clearing, so updateRecyclerAdapter can compare the old and
	 * new lists.
	 */
	private void updateAdapter(ArrayList<Classmate> datas) {
		ArrayList<Classmate> oldListData = new ArrayList<>(listData);
		listData.clear();
		listData.addAll(datas);
		updateRecyclerAdapter(oldListData, listData, true, true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState == null)
			listData = new ArrayList<Classmate>();
		else
			listData = savedInstanceState.getParcelableArrayList("listdata");
		// Wider screens get three columns, otherwise two. For example, 1920 by 1080 gives 3 and
		// 1080 by 1920 gives 2.
		int column = Util.getScreenSize(getActivity()).x > Util.getScreenSize(getActivity()).y ? 3 : 2;
		addLeftRightPadding(true);
		GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), column);
		layoutManager.setOrientation(OrientationHelper.VERTICAL);
		setRecyclerLayoutManager(layoutManager);
		setRecyclerItemAnimator(new DefaultItemAnimator());
		setRecyclerAdapter(new RecyclerView.Adapter<ListItemRecycler>() {

			@Override
			public int getItemCount() {
				return listData.size();
			}

			@Override
			public void onBindViewHolder(ListItemRecycler holder, int position) {
				final Classmate item = listData.get(position);
				holder.switchMode(ListItemRecycler.MODE_NORMAL);
				// The English and Chinese names are stacked, which is why the title allows two
				// lines.
				holder.setTitleText(item.getEngname() + "\n" + item.getChiname());
				holder.setTitleTextMaxLines(2);
				holder.setSubtitleText(item.getStatus());
				holder.setSubtitleTextMaxLines(3);
				((CircleNetworkImageView) holder.getContentIcon()).setImageUrl("https://cl.school.example/auth?pic=" + item.getSid(), AppController.getInstance().getImageLoader());
				holder.setOnClickListener(new ListItemRecycler.OnClickListener() {

					@Override
					public void onClick(View view, int pos) {
						new AlertDialog.Builder(getActivity()).setTitle(item.getEngname() + " (" + item.getChiname() + ")").setMessage(item.getStatus()).create().show();
					}
				});
			}

			@Override
			public ListItemRecycler onCreateViewHolder(ViewGroup parent, int viewType) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.recycler_user_grid_item, parent, false);
				return new ListItemRecycler(view);
			}
		});
		// The listener may run twice, once with the cached copy and once with the network result,
		// and each call replaces the list.
		if (savedInstanceState == null)
			new ClassmatesJSONHandler(new Handler.DoneListener<ArrayList<Classmate>>() {
				@Override
				public void doneHandling(ArrayList<Classmate> datas) {
					if (getActivity() != null && getRecyclerView() != null)
						updateAdapter(datas);
				}
			}, getArguments().getString(ClassmatesActivity.EXTRA_CLASS));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("listdata", listData);
	}
}
