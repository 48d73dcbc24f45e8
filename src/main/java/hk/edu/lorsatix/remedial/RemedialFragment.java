/*
 * Shows remedial resources from the school server in a recycler list or grid, filtered by grade,
 * subject and level chosen in three spinners. onCreateView builds the filter header and sets
 * default filter values. onActivityCreated restores or creates listData and picks the column count
 * and adapter. refresh, started from the header button or the refresh menu item, sends a
 * RemedialXMLHandler request whose results replace listData through updateAdapter, and clicking a
 * non-YouTube item offers a download of its resource.
 */
package hk.edu.lorsatix.remedial;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.android.volley.toolbox.ImageLoader;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.app.BaseActivity;
import hk.edu.lorsatix.app.DividerItemDecoration;
import hk.edu.lorsatix.app.RecyclerFragment;
import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.Handler;
import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.ConnectUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.Util;
import hk.edu.lorsatix.tools.ListItemRecycler;

import java.util.ArrayList;

/**
 * Show remedial with filter function
 *
 */
public class RemedialFragment extends RecyclerFragment {

	private ArrayList<Remedial> listData;
	/**
	 * Current filter values, taken from resource arrays by spinner position; each starts at its
	 * array's first entry.
	 */
	private String grade, subject, level;
	/**
	 * Set in onCreateOptionsMenu; refresh shows a ProgressBar in it while a request runs, and both
	 * callbacks clear it.
	 */
	private MenuItem refreshMenu;

	/**
	 * Offer the download of a non-YouTube item's resource when a connection is enabled
	 *
	 * @param context Context used for the connection check and the download
	 * @param item The clicked item
     */
	public static void handleClick(Context context, Remedial item) {
		// With no enabled connection, or for a YouTube item, nothing happens; the download URL is
		// the fixed resource folder plus the item's link.
		if(ConnectUtil.getEnableConnection(context)) {
			if (!item.isYoutube()) {
				ConnectUtil.showDownload(context,
						"http://cl.school.example/remedial/resources/" + item.getLink(), item.getTitle());
			}
		}
	}

	private void refresh() {
		if(ConnectUtil.getEnableConnection(getActivity())) {
			// Uses refreshMenu, so it assumes onCreateOptionsMenu has already run.
			refreshMenu.setActionView(new ProgressBar(getActivity()));
			setRecyclerVisibility(false);
			// Filters go in as grade, level, subject, matching the constructor's parameter order.
			new RemedialXMLHandler(new XMLHandlerVolley.DoneListener<Remedial>() {
				@Override
				public void xmlDoneHandling(ArrayList<Remedial> items) {
					// The response can arrive after the fragment has left its activity or lost its
					// view, so the UI is touched only when both still exist.
					if (getActivity() != null && getRecyclerView() != null) {
						updateAdapter(items);
						refreshMenu.setActionView(null);
					}
				}
			}, grade, level, subject).setFailListener(new Handler.FailListener() {
				@Override
				public void failHandling() {
					if (getActivity() != null && getRecyclerView() != null) {
						// On failure the list is shown again with its previous contents, since
						// listData was left unchanged.
						setRecyclerVisibility(true);
						refreshMenu.setActionView(null);
					}
				}
			});
		} else {
			ConnectUtil.showNoConnection(getActivity());
		}
	}

	/**
	 * When the listData has been update from the server
	 *
	 * @param items New listData
     */
	private void updateAdapter(ArrayList<Remedial> items) {
		// The old contents are copied before clear so updateRecyclerAdapter receives both the old
		// and the new lists.
		ArrayList<Remedial> listDataOld = new ArrayList<>(listData);
		listData.clear();
		listData.addAll(items);
		updateRecyclerAdapter(listDataOld, listData, false, true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		// A restored state holds the list that onSaveInstanceState wrote under the same key.
		if (savedInstanceState == null) {
			listData = new ArrayList<>();
		} else {
			listData = savedInstanceState.getParcelableArrayList("listdata");
		}

		setRecyclerVisibility(true);

		Point screenSize = Util.getScreenSize(getActivity());
		// A phone in portrait gets 1 column and a landscape screen gets 2 with side padding. A
		// tablet gets 3 only when its smallest width is at least 720dp and it is in landscape. A
		// smaller or portrait tablet gets 2 with padding; for example, a 600dp tablet in portrait
		// skips the first branch and gets 2 from the tablet else branch.
		int colCount = 1;
		if(screenSize.x > screenSize.y) {
			addLeftRightPadding(true);
			colCount = 2;
		}
		if (Util.getTablet(getActivity())) {
			if (getActivity().getResources().getConfiguration().smallestScreenWidthDp >= 720 &&
					screenSize.x >= screenSize.y) {
				if (screenSize.x > screenSize.y) {
					colCount = 3;
				}
			} else {
				addLeftRightPadding(true);
				colCount = 2;
			}
		}

		GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), colCount);
		gridLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		setRecyclerLayoutManager(gridLayoutManager);
		setRecyclerItemAnimator(new DefaultItemAnimator());
		// Dividers only suit the single-column list; grid cards go without them.
		if (colCount == 1) {
			addRecyclerItemDecoration(new DividerItemDecoration(getActivity()));
		}

		// The anonymous adapter needs an effectively final copy.
		final int finalColCount = colCount;
		setRecyclerAdapter(new RecyclerView.Adapter<ListItemRecycler>() {

			@Override
			public int getItemCount() {
				return listData.size();
			}

			@Override
			public void onBindViewHolder(ListItemRecycler holder, int position) {
				// Captured per bind so the click listener acts on the item shown at this position.
				final Remedial item = listData.get(position);
				// YouTube items use a card mode (MODE_BG_NORMAL_HEIGHT in a grid, MODE_BG in a single
				// column), others the plain MODE_NORMAL
				holder.switchMode(item.isYoutube() ? (finalColCount > 1 ?
								ListItemRecycler.MODE_BG_NORMAL_HEIGHT :
								ListItemRecycler.MODE_BG) :
								ListItemRecycler.MODE_NORMAL);
				holder.setTitleText(item.getTitle());
				// The date comes first, followed by appended text joining subject, chapter and
				// level with localized labels.
				holder.setSubtitleText(item.getSimpleDateString());
				holder.addSubtitleText(item.getSubject() + getResources().getString(R.string.reme_chapter) +
						item.getChapter() + getResources().getString(R.string.reme_for_level) +
						item.getLv());
				// YouTube rows load the thumbnail URL set by the XML handler into the background
				// image through the shared Volley ImageLoader; other rows hide the content icon.
				if (item.isYoutube()) {
					ImageLoader imageLoader = AppController.getInstance().getImageLoader();
					holder.getBackground().setImageUrl(item.getThumbnail(), imageLoader);
				} else {
					holder.getContentIcon().setVisibility(View.GONE);
				}

				holder.setOnClickListener(new ListItemRecycler.OnClickListener() {
					@Override
					public void onClick(View v, int position) {
						handleClick(getActivity(), item);
					}
				});
			}

			@Override
			public ListItemRecycler onCreateViewHolder(ViewGroup parent, int viewType) {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// The layout follows the current span count, so any multi-column grid gets card
				// items and a single column gets plain list rows.
				if(((GridLayoutManager) getRecyclerView().getLayoutManager()).getSpanCount() > 1) {
					View v = inflater.inflate(R.layout.recycler_grid_item_card, parent, false);
					return new ListItemRecycler(v);
				} else {
					View v = inflater.inflate(R.layout.recycler_list_item, parent, false);
					return new ListItemRecycler(v);
				}
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_refresh, menu);
		refreshMenu = menu.findItem(R.id.menu_refresh);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.app_remedial);
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// The filter header holds the three spinners and a button and is added under view_header
		// at full width.
		View vSwitch = inflater.inflate(R.layout.simple_remedial_switch, container, false);

		((LinearLayout) v.findViewById(R.id.view_header)).addView(vSwitch, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Spinner gradeSpinner = (Spinner) vSwitch.findViewById(R.id.spinner1);
		Spinner subjectSpinner = (Spinner) vSwitch.findViewById(R.id.spinner2);
		Spinner levelSpinner = (Spinner) vSwitch.findViewById(R.id.spinner3);

		gradeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Spinner positions index parallel resource arrays, so each array needs an entry
				// for every spinner choice or this throws.
				grade = getResources().getStringArray(R.array.reme_grade_value)[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		subjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				subject = getResources().getStringArray(R.array.reme_subject_value)[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				level = getResources().getStringArray(R.array.reme_level)[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		// Defaults to each array's first value so a refresh before any selection still sends all
		// three filters.
		grade = getResources().getStringArray(R.array.reme_grade_value)[0];
		subject = getResources().getStringArray(R.array.reme_subject_value)[0];
		level = getResources().getStringArray(R.array.reme_level)[0];

		vSwitch.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});

		((BaseActivity) getActivity()).changeActionBarElevationUp();

		return v;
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
		// onActivityCreated reads this same key back.
		outState.putParcelableArrayList("listdata", listData);
	}

}
