/*
 * Shows forum categories in a RecyclerView with swipe-to-refresh and a refresh menu item, using
 * two columns when the screen is wider than tall and one otherwise. refresh() checks the
 * connection and the "agreed" preference, then starts a ForumCateJSONHandler with the stored
 * session id. Its callback swaps the new categories into listData through updateAdapter. The same
 * listData backs the adapter, is saved in the instance state, and is sent to ForumTopicActivity
 * when a card is tapped. onActivityCreated must run before the other callbacks, because it creates
 * listData and the adapter they use.
 */
package hk.edu.lorsatix.forum.cate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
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

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.app.BaseActivity;
import hk.edu.lorsatix.app.SwipeRefreshFragment;
import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.ConnectUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.Util;
import hk.edu.lorsatix.forum.topic.ForumTopicActivity;
import hk.edu.lorsatix.settings.login.LoginActivity;
import hk.edu.lorsatix.tools.ListItemRecycler;

import java.util.ArrayList;

public class ForumCateFragment extends SwipeRefreshFragment {
    /**
     * Fully qualified names keep these extra keys apart from other screens' extras; a tapped card
     * sends EXTRA_CATE_ID, EXTRA_CATE_NAME, EXTRA_COLOR and EXTRA_CATE_ARRAY.
     */
    public static final String EXTRA_CATE_ID = "hk.edu.lorsatix.forum.cate.ForumCateFragment.EXTRA_CATE_ID";
    public static final String EXTRA_CATE_NAME = "hk.edu.lorsatix.forum.cate.ForumCateFragment.EXTRA_CATE_NAME";
    public static final String EXTRA_COLOR = "hk.edu.lorsatix.forum.cate.ForumCateFragment.EXTRA_COLOR";
    public static final String EXTRA_SHOW_REFRESH = "hk.edu.lorsatix.forum.cate.ForumCateFragment.EXTRA_SHOW_REFRESH";
    public static final String EXTRA_CATE_ARRAY = "hk.edu.lorsatix.forum.cate.ForumCateFragment.EXTRA_CATE_ARRAY";
    public static final String EXTRA_TOPIC_ID = "hk.edu.lorsatix.forum.cate.ForumCateFragment.EXTRA_TOPIC_ID";
    public static final String EXTRA_TOPIC_PARCEL = "hk.edu.lorsatix.forum.cate.ForumCateFragment.EXTRA_TOPIC_PARCEL";
    /**
     * The adapter reads this list directly. updateAdapter changes it in place, and
     * onSaveInstanceState stores it under "listData".
     */
    private ArrayList<ForumCate> listData;
    /**
     * Kept so onCreateOptionsMenu can tell a first creation (null) from a recreation.
     */
    private Bundle savedInstanceState;

    /**
     * Shows the spinner first, then either starts a load or turns the spinner off at once, both
     * when there is no connection and when the user has not agreed.
     */
    private void refresh() {
        setRefreshing(true);
        if (ConnectUtil.getEnableConnection(getActivity())) {
            // Without the stored "agreed" flag, no request is made; the login screen is opened
            // with the extras below instead.
            if (SettingsUtil.getSharedPreference(getActivity()).getBoolean("agreed", false)) {
                // The session id defaults to "" when not stored. The handler sends its request
                // from its constructor, so creating it is enough.
                new ForumCateJSONHandler(SettingsUtil.getSharedPreference(getActivity()).getString("eclass.sid", ""), new XMLHandlerVolley.DoneListener<ForumCate>() {

                    @Override
                    public void xmlDoneHandling(ArrayList<ForumCate> list) {
                        // The reply can arrive after the fragment has left its activity or lost
                        // its view; the check then skips touching the list and the spinner.
                        if (getActivity() != null && getRecyclerView() != null) {
                            if (list != null) // null: the load failed, the shown categories stay
                                updateAdapter(list);
                            setRefreshing(false);
                        }
                    }
                });
            } else {
                setRefreshing(false);
                startActivity(new Intent(getActivity(), LoginActivity.class).putExtra("showackonly", true).putExtra("isSkip", false));
            }
        } else {
            setRefreshing(false);
            ConnectUtil.showNoConnection(getActivity());
        }
    }

    /**
     * The old contents are copied before clearing, so updateRecyclerAdapter gets both lists to
     * compare. For example, shown [A,B] and loaded [B,C] give oldlists [A,B] and listData [B,C].
     */
    private void updateAdapter(ArrayList<ForumCate> list) {
        ArrayList<ForumCate> oldlists = new ArrayList<>(listData);
        listData.clear();
        listData.addAll(list);
        updateRecyclerAdapter(oldlists, listData, true, true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        this.savedInstanceState = savedInstanceState;
        // The key matches onSaveInstanceState, so a recreated fragment shows the saved categories.
        if (savedInstanceState == null) {
            listData = new ArrayList<>();
        } else {
            listData = savedInstanceState.getParcelableArrayList("listData");
        }
        GridLayoutManager layoutManager;
        // For example, a 1920x1080 screen gets two spans and side padding; an equal width and
        // height counts as portrait and gets one span.
        if (Util.getScreenSize(getActivity()).x > Util.getScreenSize(getActivity()).y) {
            //land
            layoutManager = new GridLayoutManager(getActivity(), 2);
            addLeftRightPadding(true);
        } else {
            layoutManager = new GridLayoutManager(getActivity(), 1);
        }
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        setRecyclerLayoutManager(layoutManager);

        setRecyclerItemAnimator(new DefaultItemAnimator());
        setRecyclerAdapter(new RecyclerView.Adapter<ListItemRecycler>() {

            @Override
            public int getItemCount() {
                return listData.size();
            }

            @Override
            public void onBindViewHolder(final ListItemRecycler viewHolder, int i) {
                // The subtitle is the resource text followed by the count, so a count of 12
                // appends "12".
                final ForumCate cate = listData.get(i);
                viewHolder.switchMode(ListItemRecycler.MODE_BG);
                viewHolder.setTitleText(cate.getName());
                viewHolder.setSubtitleText(getResources().getString(R.string.forum_msg_number_of_topic) + Integer.toString(cate.getTopicCount()));
                viewHolder.getContentIcon().setVisibility(View.GONE);
                // The background image address ends in the category id, so each id loads its own
                // image.
                viewHolder.setBackground(AppController.getInstance().getImageLoader(), "http://school-forum.example/forum/images/android_cate_bg_" + cate.getId() + ".jpg");
                viewHolder.setOnClickListener(new ListItemRecycler.OnClickListener() {

                    @Override
                    public void onClick(View v, int position) {
                        // Sends the tapped category's id and name, the card's background colour
                        // and the whole current list to the topic screen.
                        startActivity(new Intent(getActivity(), ForumTopicActivity.class).putExtra(EXTRA_CATE_ID, cate.getId()).putExtra(EXTRA_CATE_NAME, cate.getName()).putExtra(EXTRA_COLOR, viewHolder.getContentsBackgroundColor()).putExtra(EXTRA_CATE_ARRAY, listData));
                    }
                });
            }

            @Override
            public ListItemRecycler onCreateViewHolder(ViewGroup viewGroup, int i) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v;
                // The row layout follows the span count set in onActivityCreated: grid cards for
                // two columns, list rows for one.
                if (((GridLayoutManager) getRecyclerView().getLayoutManager()).getSpanCount() > 1) {
                    v = vi.inflate(R.layout.recycler_grid_item_card, viewGroup, false);
                } else {
                    v = vi.inflate(R.layout.recycler_list_item, viewGroup, false);
                }
                return new ListItemRecycler(v);
            }
        });

        //Refresh when first time created.
        if (savedInstanceState == null && !isRefreshing()) {
            refresh();
        }

        setColorScheme(R.color.dbs_blue_40light);
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_refresh, menu);
        menu.findItem(R.id.menu_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        //Refresh when first time created.
        if (savedInstanceState == null) {
            refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host activity to be a BaseActivity.
        getActivity().setTitle(getResources().getString(R.string.forum_cate));
        ((BaseActivity) getActivity()).changeActionBarElevationUp();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the refresh item after starting a load; other items go to the
        // superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                refresh();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment becomes visible again, for example after the topic or
        // login screen closes, unless a load is already showing its spinner.
        if (!isRefreshing()) {
            refresh();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current categories under the key onActivityCreated reads back.
        outState.putParcelableArrayList("listData", listData);
    }
}
