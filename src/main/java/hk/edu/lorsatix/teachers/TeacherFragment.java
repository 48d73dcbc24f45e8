/*
 * Lists staff names and initials, filters them through a search view and opens an email to an
 * address derived from each initial. Two lists are kept: listData holds the full result and
 * searchData holds the subset shown, which is the only list the adapter reads. A fresh start loads
 * from Volley's cache, and refresh fetches from the network on the first options-menu creation and
 * on every onResume. Both paths feed updateAdapter. Both lists are saved to and restored from the
 * instance-state bundle, and a restored fragment skips the cache load.
 */
package hk.edu.lorsatix.teachers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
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
import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.ConnectUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.Util;
import hk.edu.lorsatix.tools.ListItemRecycler;

import java.util.ArrayList;
import java.util.Locale;

public class TeacherFragment extends RecyclerFragment {

    private ArrayList<Teacher> listData;
    private ArrayList<Teacher> searchData;
    /**
     * Kept so onCreateOptionsMenu can tell a fresh start from a restored one.
     */
    private Bundle savedInstanceState;
    /**
     * Stops the menu-time refresh from running again when the options menu is rebuilt.
     */
    private boolean started = false;

    private void refresh() {
        // Network fetch that stores its response in the cache; with no connection a message is
        // shown instead and nothing is requested.
        if (ConnectUtil.getEnableConnection(getActivity()))
            new TeacherJSONHandler(new XMLHandlerVolley.DoneListener<Teacher>() {
                @Override
                public void xmlDoneHandling(ArrayList<Teacher> result) {
                    // Results that arrive after the fragment has detached or lost its view are
                    // dropped.
                    if (getActivity() != null && getRecyclerView() != null)
                        updateAdapter(result);
                }
            }, false, true);
        else
            ConnectUtil.showNoConnection(getActivity());
    }

    private void setUpSearch(SearchView searchView) {
        searchView.setQueryHint(getString(R.string.teacher_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // A copy of the previously shown list is passed as the old contents, so the
                // adapter update can compare old and new lists.
                ArrayList<Teacher> curSearchData = new ArrayList<>(searchData);
                searchData.clear();
                if (!newText.equals("")) {
                    for (Teacher t : listData) {
                        // Case-insensitive substring match on name or initial; the query "ab"
                        // matches the initial "ABC".
                        if (t.getName().toLowerCase().contains(newText.toLowerCase()) || t.getInit().toLowerCase().contains(newText.toLowerCase()))
                            searchData.add(t);
                    }
                } else {
                    // An empty query shows the full list again.
                    searchData.addAll(listData);
                }
                updateRecyclerAdapter(curSearchData, searchData, true, true);
                return false;
            }
        });
        searchView.setIconified(true);
    }

    private void updateAdapter(ArrayList<Teacher> result) {
        // A refresh replaces both lists with the new result, so any active filter is reset to the
        // full list.
        ArrayList<Teacher> curListData = new ArrayList<>(searchData);
        listData.clear();
        listData.addAll(result);
        searchData.clear();
        searchData.addAll(result);
        updateRecyclerAdapter(curListData, searchData, true, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        this.savedInstanceState = savedInstanceState;

        if (savedInstanceState == null) {
            listData = new ArrayList<>();
            searchData = new ArrayList<>();
        } else {
            // Restores the lists written in onSaveInstanceState under the same keys.
            listData = savedInstanceState.getParcelableArrayList("listdata");
            searchData = savedInstanceState.getParcelableArrayList("searchdata");
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        setRecyclerLayoutManager(linearLayoutManager);
        setRecyclerItemAnimator(new DefaultItemAnimator());
        addRecyclerItemDecoration(new DividerItemDecoration(getActivity()));

        RecyclerView.Adapter recyclerAdapter = new RecyclerView.Adapter<ListItemRecycler>() {
            @Override
            public ListItemRecycler onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater layoutInflater = (LayoutInflater) TeacherFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                return new ListItemRecycler(layoutInflater.inflate(R.layout.recycler_list_item, parent, false));
            }

            @Override
            public void onBindViewHolder(ListItemRecycler holder, int position) {
                // Positions index the filtered list, matching getItemCount.
                final Teacher t = searchData.get(position);
                holder.switchMode(ListItemRecycler.MODE_SEC_BTN);
                holder.setTitleText(t.getName());
                holder.setSubtitleText(t.getInit());
                holder.getContentIcon().setVisibility(View.GONE);
                holder.setSecondaryBtn(R.drawable.ic_action_email);
                holder.setOnSecondaryClickListener(new ListItemRecycler.OnClickListener() {
                    @Override
                    public void onClick(View v, int position) {
                        Util.sendEmail(getActivity(), "staff" + t.getInit().toLowerCase(Locale.ENGLISH) + "@school.example");
                    }
                });
            }

            @Override
            public int getItemCount() {
                return searchData.size();
            }
        };
        setRecyclerAdapter(recyclerAdapter);

        // Cache-only load on a fresh start; in this mode the handler makes no network request.
        if (savedInstanceState == null)
            new TeacherJSONHandler(new XMLHandlerVolley.DoneListener<Teacher>() {
                @Override
                public void xmlDoneHandling(ArrayList<Teacher> result) {
                    if (getActivity() != null && getRecyclerView() != null)
                        updateAdapter(result);
                }
            }, true, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        setUpSearch(searchView);

        // On a fresh start the first menu creation triggers a refresh; onResume also calls
        // refresh, so both can run.
        if (savedInstanceState == null && !started) {
            started = true;
            refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.app_teachers);
        ((BaseActivity) getActivity()).changeActionBarElevationUp();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume fetches the list again from the network.
        refresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("listdata", listData);
        outState.putParcelableArrayList("searchdata", searchData);
    }
}
