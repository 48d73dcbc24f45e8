/*
 * Lists the user's mail in a RecyclerView and opens MailDetailActivity when a row is tapped. On a
 * fresh start, onActivityCreated first shows the cached response. onCreateOptionsMenu then runs
 * one network refresh, guarded by started. After that, the refresh menu item and onResume (when
 * the list is empty) start further refreshes. Each load goes through NewMailJSONHandler with
 * credentials from shared preferences, and its result replaces the contents of listData, the list
 * the adapter reads and the instance state saves. refresh needs refreshMenu, so it can only run
 * once the options menu exists.
 */
package hk.edu.lorsatix.mail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import hk.edu.lorsatix.app.BaseActivity;
import hk.edu.lorsatix.app.DividerItemDecoration;
import hk.edu.lorsatix.app.RecyclerFragment;
import hk.edu.lorsatix.dbsandroidlibrary.tools.Handler;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.ConnectUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.settings.login.LoginActivity;
import hk.edu.lorsatix.tools.ListItemRecycler;

import java.util.ArrayList;

public class NewMailFragment extends RecyclerFragment {
    /**
     * Set after the first automatic refresh. It stops a second automatic refresh, and it keeps
     * refresh from opening LoginActivity again.
     */
    private boolean started = false;
    /**
     * Kept so onCreateOptionsMenu, which gets no bundle, can tell a fresh start from a recreation.
     */
    private Bundle savedInstanceState;
    /**
     * The adapter reads this field directly, so updates change its contents instead of assigning a
     * new list.
     */
    private ArrayList<NewMail> listData;
    /**
     * Set in onCreateOptionsMenu; refresh swaps its action view for a spinner while loading.
     */
    private MenuItem refreshMenu;


    /**
     * The whole list goes along with the index so the detail pager can swipe to neighbouring
     * mails.
     */
    public static void handleClick(Context context, ArrayList<NewMail> listData, int pos) {
        Intent intent = new Intent(context, MailDetailActivity.class);
        Bundle extras = new Bundle();
        extras.putParcelableArrayList(MailDetailActivity.EXTRA_DATA, listData);
        extras.putInt(MailDetailActivity.EXTRA_POS, pos);

        intent.putExtras(extras);
        context.startActivity(intent);
    }

    /**
     * Three outcomes: no connection shows a notice; a stored password starts a network load; no
     * password opens LoginActivity, but only before started is set.
     */
    private void refresh() {
        SharedPreferences pref = SettingsUtil.getSharedPreference(getActivity());

        if (ConnectUtil.getEnableConnection(getActivity())) {
            if (pref.contains("eclass.pw")) {

                // The spinner stays until the done or fail callback clears it.
                refreshMenu.setActionView(new ProgressBar(getActivity()));
                // The last two arguments, false and true, ask for a network load that stores its
                // response in Volley's cache, which the fromCache load in onActivityCreated reads
                // on a later fresh start. A missing pad preference becomes -1.
                new NewMailJSONHandler(
                        new Handler.DoneListener<ArrayList<NewMail>>() {
                            @Override
                            public void doneHandling(ArrayList<NewMail> datas) {
                                // The response can arrive after the fragment is detached or its
                                // view destroyed; then nothing is touched.
                                if (getActivity() == null || getRecyclerView() == null)
                                    return;

                                updateAdapter(datas);

                                refreshMenu.setActionView(null);

                            }
                        },
                        SettingsUtil.getSharedPreference(getActivity()).getString("eclass.sid", ""),
                        SettingsUtil.getSharedPreference(getActivity()).getString("eclass.pw", ""),
                        SettingsUtil.getSharedPreference(getActivity()).getInt("eclass.pw.pad", -1),
                        false,
                        true
                ).setFailListener(new Handler.FailListener() {
                    @Override
                    public void failHandling() {
                        if (getActivity() == null || getRecyclerView() == null)
                            return;

                        // On failure the list area is made visible so the existing rows still
                        // show.
                        setRecyclerVisibility(true);

                        refreshMenu.setActionView(null);
                    }
                });
            } else if (!started) {
                startActivity(new Intent(getActivity(), LoginActivity.class).putExtra("wantpw", true).putExtra("isSkip", false));
            }
        } else {
            ConnectUtil.showNoConnection(getActivity());
        }
    }

    private void updateAdapter(ArrayList<NewMail> data) {
        // The old contents are copied before clearing so updateRecyclerAdapter can compare old and
        // new lists.
        final ArrayList<NewMail> oldData = new ArrayList<>(listData);
        listData.clear();
        listData.addAll(data);

        updateRecyclerAdapter(oldData, listData, true, true);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        this.savedInstanceState = savedInstanceState;

        // A fresh start begins empty; a recreation takes back the list saved in
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            listData = new ArrayList<NewMail>();
        } else {
            listData = savedInstanceState.getParcelableArrayList("listdata");
        }

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        setRecyclerLayoutManager(mLayoutManager);

        setRecyclerItemAnimator(new DefaultItemAnimator());
        addRecyclerItemDecoration(new DividerItemDecoration(getActivity()));



        setRecyclerAdapter(new RecyclerView.Adapter<ListItemRecycler>() {
            @Override
            public int getItemCount() {
                return listData.size();
            }

            @Override
            public void onBindViewHolder(ListItemRecycler recycler, int i) {
                NewMail item = listData.get(i);
                recycler.switchMode(ListItemRecycler.MODE_NORMAL_TIME);
                recycler.setTitleText(item.getSubject());

                recycler.setTimeText(item.getSimpleDateString());

                recycler.setSubtitleText(item.getSender() + "\n" + item.getSenderAddress());

                recycler.getContentIcon().setVisibility(View.GONE);

                recycler.setOnClickListener(new ListItemRecycler.OnClickListener() {
                    @Override
                    public void onClick(View v, int pos) {
                        // pos comes from the row's click listener; the current listData is passed
                        // whole.
                        handleClick(getActivity(), listData, pos);
                    }
                });
            }

            @Override
            public ListItemRecycler onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(BaseActivity.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.recycler_list_item, parent, false);

                return new ListItemRecycler(v);
            }
        });

        // Show cached mail first on a fresh start
        if (savedInstanceState == null) {
            // true and false read the cached response for the same URL the refresh builds from the
            // same preferences. No fail listener is set, and when the cache is empty nothing is
            // delivered.
            new NewMailJSONHandler(
                    new Handler.DoneListener<ArrayList<NewMail>>() {
                        @Override
                        public void doneHandling(ArrayList<NewMail> datas) {
                            if (getActivity() == null || getRecyclerView() == null)
                                return;

                            updateAdapter(datas);
                        }
                    },
                    SettingsUtil.getSharedPreference(getActivity()).getString("eclass.sid", ""),
                    SettingsUtil.getSharedPreference(getActivity()).getString("eclass.pw", ""),
                    SettingsUtil.getSharedPreference(getActivity()).getInt("eclass.pw.pad", -1),
                    true,
                    false
            );
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_refresh, menu);
        refreshMenu = menu.findItem(R.id.menu_refresh);
        // Only on a fresh start's first menu creation; started keeps a later re-creation of the
        // menu from refreshing again.
        if (savedInstanceState == null && !started) {
            refresh();
            started = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.app_email);
        ((BaseActivity) getActivity()).changeActionBarElevationUp();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_refresh:
                refresh();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on resume when nothing is shown, but only after the first automatic refresh has
        // run, so refreshMenu is already set.
        if ((listData == null || listData.size() == 0) && started) {
            refresh();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the list so a recreated fragment restores it without a network load.
        outState.putParcelableArrayList("listdata", listData);
    }
}
