/*
 * Shows one tab per name in the canteen_total array. Each tab is a CanteenListFragment that loads
 * that canteen's days through CanteenXMLHandler, using the tab index as its which. A list first
 * fills from a cache-allowed load, and the refresh item forces a server download before reloading
 * with the cache allowed. Tapping a day goes to handleClick. On tablets it shows the day's foods
 * in a dialog; otherwise it opens CanteenDetailActivity paged over all days.
 */
package hk.edu.lorsatix.canteen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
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
import hk.edu.lorsatix.app.BaseActivity;
import hk.edu.lorsatix.app.DividerItemDecoration;
import hk.edu.lorsatix.app.RecyclerFragment;
import hk.edu.lorsatix.dbsandroidlibrary.tools.Handler;
import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.ConnectUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.Util;
import hk.edu.lorsatix.tools.ListItemRecycler;
import hk.edu.lorsatix.widget.SlidingTabLayout;

import java.util.ArrayList;

public class CanteenFragment extends Fragment{
	public static final String EXTRA_POSITION="position";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.app_canteen);
		
		final View v=inflater.inflate(R.layout.activity_pager_tabs, container, false);
		
		CanteenPagerAdapter cpa=new CanteenPagerAdapter(getChildFragmentManager());
		
		ViewPager vp = (ViewPager) v.findViewById(R.id.view_pager);
	    vp.setAdapter(cpa);
	    SlidingTabLayout tabs = (SlidingTabLayout) v.findViewById(R.id.view_pager_tabs);
	    tabs.setViewPager(vp);
	    tabs.setSelectedIndicatorColors(ContextCompat.getColor(getActivity(), R.color.dbs_blue_40light));

	    // setElevation exists only from Lollipop on, so older devices skip it.
	    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
	    {
	        tabs.setElevation(8f);
	    }

	    ((BaseActivity)getActivity()).changeActionBarElevationDown();

		return v;
	}
	
	/**
	 * position indexes days, while which indexes the canteen_total names and only picks the detail
	 * screen's title. For example, which 1 with position 3 opens the second canteen's name over
	 * the fourth day.
	 */
	public static void handleClick(final Context context, final ArrayList<Day> days, final int position, int which)
	{
		if(Util.getTablet(context)){
			final ArrayList<String> foods=days.get(position).getFoods();
			new AlertDialog.Builder(context)
			.setTitle(days.get(position).getFullTitle())
			.setItems(foods.toArray(new String[foods.size()]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
				}
			})
			.show();
		}
		else
		{
		    Intent i=new Intent(context, CanteenDetailActivity.class);
		    Bundle b=new Bundle();
		    // The whole list is passed so the detail pager can swipe across every day, with
		    // position choosing the first page shown.
		    b.putParcelableArrayList(CanteenDetailActivity.EXTRA_DATA, days);
		    b.putInt(CanteenDetailActivity.EXTRA_POS, position);
		    b.putString(CanteenDetailActivity.EXTRA_TITLE, context.getResources().getStringArray(R.array.canteen_total)[which]);
		    i.putExtras(b);
		    context.startActivity(i);
		}
	}
	
	private class CanteenPagerAdapter extends FragmentPagerAdapter
	{

		public CanteenPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles and count both come from canteen_total, so each tab index maps to one name
			// and one list fragment.
			return getResources().getStringArray(R.array.canteen_total)[position];
		}

		@Override
		public Fragment getItem(int position) {
			CanteenListFragment cdf=new CanteenListFragment();
			Bundle b=new Bundle();
			// The tab index becomes the list fragment's which, and that picks the XML file it
			// loads.
			b.putInt(EXTRA_POSITION, position);
			cdf.setArguments(b);
			return cdf;
		}

		@Override
		public int getCount() {
			return getResources().getStringArray(R.array.canteen_total).length;
		}
	}
	
	/**
	 * Keeps one canteen's days in listData, the list its adapter reads. Refreshes replace the
	 * list's contents in place rather than swapping the object.
	 */
	public static class CanteenListFragment extends RecyclerFragment{
		private ArrayList<Day> listData;
		private Bundle savedInstanceState;
		/**
		 * Set once the first automatic refresh has run, so later menu re-creations do not start
		 * another download.
		 */
		private boolean started;
		/**
		 * Assigned only in onCreateOptionsMenu, so refresh must not run before the menu exists.
		 */
		private MenuItem refreshMenu;
		private int which;

		/**
		 * Replaces the refresh item with a spinner while downloading. Both the success and failure
		 * paths put the normal item back.
		 */
		private void refresh()
		{
			if(ConnectUtil.getEnableConnection(getActivity())){
				refreshMenu.setActionView(new ProgressBar(getActivity()));
				// Force a server download first, then reload the list from the cached copy
				new CanteenXMLHandler(new XMLHandlerVolley.DoneListener<Day>() {
					public void xmlDoneHandling(ArrayList<Day> retVal) {
						// Async callbacks can arrive after the fragment has left its activity or
						// lost its view, so the UI is touched only while both are present.
						if(getActivity()!=null && getRecyclerView()!=null){
							refreshMenu.setActionView(null);
						// The forced download's own results are not used; this cache-allowed load
						// supplies the list.
						new CanteenXMLHandler(new XMLHandlerVolley.DoneListener<Day>() {
							public void xmlDoneHandling(ArrayList<Day> retVal) {
								if(getActivity()!=null && getRecyclerView()!=null)
									updateAdapter(retVal);
							}
						}, true, false, which);
					}
					}
				}, false, true, which).setFailListener(new Handler.FailListener() {
					@Override
					public void failHandling() {
						if (getActivity() != null && getRecyclerView() != null)
							refreshMenu.setActionView(null);
					}
				});
			}
			else
				ConnectUtil.showNoConnection(getActivity());
		}

		private void updateAdapter(ArrayList<Day> retVal) {
			// The previous contents are copied first because listData itself is cleared and
			// refilled, and updateRecyclerAdapter receives both old and new lists.
			ArrayList<Day> oldData=new ArrayList<Day>(listData);
			listData.clear();
			listData.addAll(retVal);
			updateRecyclerAdapter(oldData, listData, true, true);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			setHasOptionsMenu(true);
			which=getArguments().getInt(EXTRA_POSITION);
			
			// Kept so onCreateOptionsMenu can tell a fresh start from a restore.
			this.savedInstanceState = savedInstanceState;
			
			// A restore takes the days saved by onSaveInstanceState under the same listdata key
			// instead of downloading again.
			if(savedInstanceState==null)
				listData=new ArrayList<Day>();
			else
				listData=savedInstanceState.getParcelableArrayList("listdata");

			LinearLayoutManager llm=new LinearLayoutManager(getActivity());
			llm.setOrientation(LinearLayoutManager.VERTICAL);
	        setRecyclerLayoutManager(llm);
	        setRecyclerItemAnimator(new DefaultItemAnimator());
	        addRecyclerItemDecoration(new DividerItemDecoration(getActivity()));

	        RecyclerView.Adapter<ListItemRecycler> irc=new RecyclerView.Adapter<ListItemRecycler>() {

				@Override
				public int getItemCount() {
					return listData.size();
				}

				@Override
				public void onBindViewHolder(ListItemRecycler holder, int position) {
					Day d=listData.get(position);
					// Same text as Day.getFullTitle; for example, title 5-Mar with subtitle Mon
					// shows as 5-Mar (Mon).
					holder.setTitleText(d.getTitle() + " (" + d.getSubtitle() + ")");
					holder.switchMode(ListItemRecycler.MODE_SIMPLEST);
					holder.getContentIcon().setVisibility(View.GONE);
					holder.setOnClickListener(new ListItemRecycler.OnClickListener() {
						@Override
						public void onClick(View v, int position) {
							// Uses the position given to the click callback and the current which,
							// so the tapped row and this canteen reach handleClick.
							handleClick(getActivity(), listData, position, which);
						}
					});
				}

				@Override
				public ListItemRecycler onCreateViewHolder(ViewGroup parent, int viewType) {
					return new ListItemRecycler(((LayoutInflater)getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.recycler_list_item, parent, false));
				}
			};
			
			setRecyclerAdapter(irc);

			// Only a fresh start loads here, allowing the cache so stored days can fill the list
			// without forcing a download.
			if(savedInstanceState==null){
				new CanteenXMLHandler(new XMLHandlerVolley.DoneListener<Day>() {
					public void xmlDoneHandling(ArrayList<Day> retVal) {
						if(getActivity()!=null && getRecyclerView()!=null)
							updateAdapter(retVal);
					}
				}, true, false, which);
			}
		}
		
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);
			inflater.inflate(R.menu.menu_refresh, menu);
			refreshMenu = menu.findItem(R.id.menu_refresh);
			
			// Runs the automatic server refresh once per fresh fragment; this is the earliest
			// point where refreshMenu exists.
			if(savedInstanceState==null && !started)
			{
				started=true;
				refresh();
			}
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean handled=false;
			switch(item.getItemId()){
			case R.id.menu_refresh:
				refresh();
				handled=true;
				break;
			default:
				handled=super.onOptionsItemSelected(item);
				break;
			}
			return handled;
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Saved under the key that onActivityCreated reads back on restore.
			outState.putParcelableArrayList("listdata", listData);
		}
	}
}
