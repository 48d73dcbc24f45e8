/*
 * Lists the topics of one forum category in a swipe-to-refresh list and lets the user act on
 * several topics at once through a contextual action bar. Rows are fetched with a
 * ForumTopicJSONHandler request built from the category id and name in the fragment arguments and
 * the stored user sid; refresh starts the request and updateAdapter swaps in the result while
 * ForumUtil.keepSelection is handed the old and new rows. The row list and the selected positions
 * are shared by the adapter, the click listeners and the action mode callback, and selected
 * positions are indexes into the row list. onActivityCreated builds or restores both lists, sid
 * and the preferences before onResume or any callback reads them.
 */
package hk.edu.lorsatix.forum.topic;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.app.DividerItemDecoration;
import hk.edu.lorsatix.app.SwipeRefreshFragment;
import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.ConnectUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.ForumUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.forum.cate.ForumCateFragment;
import hk.edu.lorsatix.forum.msg.ForumMsgActivity;
import hk.edu.lorsatix.forum.msg.ForumMsgFragment;
import hk.edu.lorsatix.tools.ListItemRecycler;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A fragment listing the topics of a single forum category.
 */
public class ForumTopicFragment extends SwipeRefreshFragment {

    // STORED AND PASSED OBJECTS
    private ArrayList<ForumTopic> listData;
    /**
     * Adapter positions of the selected rows in the order they were picked; each value indexes
     * listData. The contains checks before each add keep it free of duplicates, and its first
     * entry decides the notification icon and the detail dialog.
     */
    private ArrayList<Integer> selectedPos;

    // CONTEXT MENU
    private String prefThisName;
    /**
     * True when the first selected topic's key is in the "follow_noti" set; set in
     * onPrepareActionMode and read by the notification dialog to choose between turning
     * notifications off or on for the whole selection.
     */
    private boolean firstFollowed;
    private SharedPreferences sharedPreferences;
    /**
     * Non-null only while the contextual bar is shown; row taps toggle selection while it is set
     * and open the topic otherwise.
     */
    private ActionMode mActionMode;
    /**
     * Loaded from "eclass.sid" with an empty fallback; compared with each topic's creator sid to
     * decide ownership and passed with the list and delete requests.
     */
    private String sid;

    /**
     * Static so callers supply the context and fragment manager. In the two-pane layout the detail
     * pane is replaced with a ForumMsgFragment without its own refresh control; otherwise a
     * ForumMsgActivity is started with refresh enabled and the category color.
     */
    public static void handleClick(Context context, ForumTopic model, boolean largeLayout,
                                   FragmentManager fm, int color) {
        if (largeLayout) {
            ForumMsgFragment fragment = new ForumMsgFragment();
            Bundle arguments = new Bundle();
            arguments.putParcelable(ForumCateFragment.EXTRA_TOPIC_PARCEL, model);
            arguments.putBoolean(ForumCateFragment.EXTRA_SHOW_REFRESH, false);

            fragment.setArguments(arguments);
            fm.beginTransaction()
                    .replace(R.id.view_detail, fragment)
                    .commit();
        } else {
            context.startActivity(new Intent(context, ForumMsgActivity.class)
                    .putExtra(ForumCateFragment.EXTRA_TOPIC_PARCEL, model)
                    .putExtra(ForumCateFragment.EXTRA_SHOW_REFRESH, true)
                    .putExtra(ForumCateFragment.EXTRA_COLOR, color));
        }
    }

    /**
     * The spinner is shown before the connection check, so the offline branch must turn it off
     * again.
     */
    private void refresh() {
        setRefreshing(true);

        if (ConnectUtil.getEnableConnection(getActivity())) {
            // The handler object is not kept; the result reaches the fragment only through the
            // listener below.
            new ForumTopicJSONHandler(
                    getArguments().getString(ForumCateFragment.EXTRA_CATE_ID),
                    getArguments().getString(ForumCateFragment.EXTRA_CATE_NAME),
                    sid,
                    new XMLHandlerVolley.DoneListener<ForumTopic>() {
                        @Override
                        public void xmlDoneHandling(ArrayList<ForumTopic> result) {
                            // The result can arrive after the fragment has left its activity or
                            // lost its view. In that case it is dropped. A failed load (null)
                            // keeps the rows shown.
                            if (getActivity() != null && getRecyclerView() != null) {
                                if (result != null)
                                    updateAdapter(result);
                                // Runs for both a failed and a successful load, so the spinner
                                // always stops once an answer arrives for a live fragment.
                                setRefreshing(false);
                            }
                        }
                    }
            );
        } else {
            setRefreshing(false);
            ConnectUtil.showNoConnection(getActivity());
        }
    }

    /**
     * listData is changed in place rather than replaced, because the adapter and the action mode
     * callback read the same list object.
     */
    private void updateAdapter(ArrayList<ForumTopic> entries) {
        // Copy taken before the clear below; without it the old rows would be lost before the
        // selection is kept and the adapter compares old against new.
        ArrayList<ForumTopic> cache = new ArrayList<>(listData);
        listData.clear();
        listData.addAll(entries);
        ForumUtil.keepSelection(selectedPos, cache, listData, mActionMode);

        updateRecyclerAdapter(cache, listData, true, true);
    }

    /**
     * Drives the contextual bar; onPrepareActionMode reruns on every invalidate after a selection
     * change.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_forum_context, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, final Menu menu) {
            // The title is the selection count, so three selected rows show "3"; details are
            // offered only for exactly one row.
            mode.setTitle(String.valueOf(selectedPos.size()));
            menu.findItem(R.id.menu_detail).setVisible(selectedPos.size() == 1);
            boolean allOwned = true;
            // Delete stays visible only if every selected topic was created by this user; one
            // foreign topic hides it.
            for (int i = 0; i < selectedPos.size(); i++) {
                if (!listData.get(selectedPos.get(i)).getCreatorSid().equals(sid)) {
                    allOwned = false;
                }
            }
            menu.findItem(R.id.menu_delete).setVisible(allOwned);

            final MenuItem notiItem = menu.findItem(R.id.menu_noti);
            // Guards the get(0) below, which would throw on an empty selection.
            if (selectedPos.size() > 0) {
                // Preference key of the form "c" + category id + "t" + topic id, for example
                // category 5 and topic 12 give "c5t12".
                prefThisName = "c" + getArguments()
                        .getString(ForumCateFragment.EXTRA_CATE_ID) + "t" +
                        listData.get(selectedPos.get(0)).getId();
                // An empty set is the fallback, so with no follows stored the topic counts as not
                // followed.
                firstFollowed = sharedPreferences.getStringSet(
                        "follow_noti", new HashSet<String>()).contains(prefThisName);

                // The icon follows the state of the first selected topic.
                if (firstFollowed) {
                    notiItem.setIcon(R.drawable.ic_menu_turn_off_noti);
                } else {
                    notiItem.setIcon(R.drawable.ic_menu_turn_on_noti);
                }
            }

            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_copy:
                    // Each selected name is followed by a newline in selection order, so picking
                    // "A" then "B" copies "A\nB\n".
                    String copy = "";
                    for (int i = 0; i < selectedPos.size(); i++) {
                        copy += (listData.get(selectedPos.get(i)).getName() + "\n");
                    }

                    ClipboardManager clipboard = (ClipboardManager) getActivity()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied message", copy);
                    clipboard.setPrimaryClip(clip);

                    Snackbar.make(getView(), R.string.clipboard, Snackbar.LENGTH_LONG).show();

                    // Finishing the mode clears the selection through onDestroyActionMode.
                    mode.finish();
                    return true;
                case R.id.menu_delete:
                    // filter out posts created by others

                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.forum_msg_delete_desc)
                            .setTitle(R.string.forum_msg_delete_topic)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Ownership is checked again per topic and one delete request
                                    // is sent for each owned topic, so deleting three topics gives
                                    // three snackbars and three refreshes as the answers arrive.
                                    for (int i = 0; i < selectedPos.size(); i++) {
                                        if (listData.get(selectedPos.get(i)).getCreatorSid().equals(sid)) {
                                            ForumUtil.delete(sid,
                                                    getArguments().getString(ForumCateFragment.EXTRA_CATE_ID),
                                                    listData.get(selectedPos.get(i)).getId(),
                                                    null, "topic",
                                                    new Response.Listener<String>() {
                                                        @Override
                                                        public void onResponse(String response) {
                                                            if (getView() == null) // the screen was left before the answer
                                                                return;
                                                            Snackbar.make(getView(), R.string.forum_msg_deleted, Snackbar.LENGTH_LONG).show();
                                                            refresh();
                                                        }
                                                    });
                                        }
                                    }
                                    // Must follow the loop, because finishing clears selectedPos,
                                    // which the loop indexes; it runs before any delete answer
                                    // arrives.
                                    mode.finish();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();

                    return true;
                case R.id.menu_noti:

                    AlertDialog.Builder alertDialogNoti =
                            new AlertDialog.Builder(getActivity());

                    alertDialogNoti
                            .setTitle(firstFollowed ?
                                    R.string.forum_turn_off_noti : R.string.forum_turn_on_noti)
                            .setMessage(firstFollowed ?
                                    R.string.forum_turn_off_noti_selected_detail : R.string.forum_turn_on_noti_selected_detail)
                            .setPositiveButton(getResources().getString(android.R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The whole selection follows the first topic's state,
                                            // so a mix of followed and unfollowed topics is all
                                            // switched the same way; prefThisName is rebuilt per
                                            // topic.
                                            if (firstFollowed) {
                                                for (int i = 0; i < selectedPos.size(); i++) {
                                                    prefThisName = "c" + getArguments()
                                                            .getString(ForumCateFragment.EXTRA_CATE_ID) + "t" +
                                                            listData.get(selectedPos.get(i)).getId();
                                                    ForumUtil.removeFromSP(getActivity(), prefThisName);
                                                }
                                            } else {
                                                for (int i = 0; i < selectedPos.size(); i++) {
                                                    prefThisName = "c" + getArguments()
                                                            .getString(ForumCateFragment.EXTRA_CATE_ID) + "t" +
                                                            listData.get(selectedPos.get(i)).getId();
                                                    // Stores the topic and category details together
                                                    // with the key built above.
                                                    ForumUtil.addToSP(
                                                            getActivity(),
                                                            listData.get(selectedPos.get(i)).getName(),
                                                            listData.get(selectedPos.get(i)).getCreatorSid(),
                                                            listData.get(selectedPos.get(i)).getCreatorName(),
                                                            listData.get(selectedPos.get(i)).getCreatorClass(),
                                                            listData.get(selectedPos.get(i)).getSimpleCreateDateWithTimeString(),
                                                            getArguments().getString(ForumCateFragment.EXTRA_CATE_NAME),
                                                            listData.get(selectedPos.get(i)).getId(),
                                                            getArguments().getString(ForumCateFragment.EXTRA_CATE_ID),
                                                            prefThisName);
                                                }
                                            }
                                            mode.finish();
                                        }
                                    }
                            )
                            .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                            .show();
                    return true;
                case R.id.menu_detail:
                    // Index 0 is safe here because this item is visible only when exactly one row
                    // is selected.
                    ForumTopic detailTopic = listData.get(selectedPos.get(0));

                    new AlertDialog.Builder(getActivity())
                            .setTitle(detailTopic.getName())
                            .setMessage(String.format(getString(R.string.forum_topic_dialog),
                                    detailTopic.getCreatorName(),
                                    detailTopic.getCreatorClass(),
                                    detailTopic.getShortCreateDateWithtimeString()))
                            .show();

                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field returns taps to opening topics; clearing the selection and
            // redrawing every row removes all highlights.
            mActionMode = null;
            selectedPos.clear();
            getRecyclerAdapter().notifyDataSetChanged();
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Two-pane when view_group exists and is visible; read once here and captured by every
        // row's click listener.
        final boolean largeLayout = getActivity().findViewById(R.id.view_group) != null &&
                getActivity().findViewById(R.id.view_group).getVisibility() == View.VISIBLE;

        setHasOptionsMenu(true);

        // SAVED STATES
        if (savedInstanceState == null) {
            // Fresh lists on first creation; otherwise rows and selection come back from
            // onSaveInstanceState.
            listData = new ArrayList<>();
            selectedPos = new ArrayList<>();
        } else {
            listData = savedInstanceState.getParcelableArrayList("listData");
            selectedPos = savedInstanceState.getIntegerArrayList("posArray");
        }

        // Must be set before any action mode callback, which reads the follow set from it.
        sharedPreferences = SettingsUtil.getSharedPreference(getActivity());
        sid = sharedPreferences.getString("eclass.sid", "");

        // LAYOUT
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        setRecyclerLayoutManager(linearLayoutManager);
        setRecyclerItemAnimator(new DefaultItemAnimator());
        addRecyclerItemDecoration(new DividerItemDecoration(getActivity()));

        setRecyclerAdapter(new RecyclerView.Adapter<ListItemRecycler>() {
            @Override
            public ListItemRecycler onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                return new ListItemRecycler(inflater.inflate(
                        R.layout.recycler_list_item, parent, false));
            }

            @Override
            public void onBindViewHolder(final ListItemRecycler recycler, final int position) {
                // Captured for the click listener, which opens this row's topic.
                final ForumTopic model = listData.get(position);
                recycler.switchMode(ListItemRecycler.MODE_NORMAL_TIME);
                recycler.setTitleText(model.getName());
                // Count plus the singular string for exactly 1 and the plural string otherwise, so
                // 0 and 2 both use the plural.
                recycler.setSubtitleText(model.getMessageCount() +
                        (model.getMessageCount() == 1 ?
                                getResources().getString(R.string.forum_topic_message_count) :
                                getResources().getString(R.string.forum_topic_message_count_s)));
                recycler.setSubtitleTextMaxLines(3);
                recycler.addSubtitleText(getResources().getString(R.string.forum_topic_message_last_updated_by) +
                        model.getLastUpdateName());
                recycler.getContentIcon().setVisibility(View.GONE);
                recycler.setTimeText(model.getTimeDifferenceString(getActivity()));
                // Recycled views get their highlight from selectedPos so a reused row does not
                // keep another row's state.
                recycler.setSelected(selectedPos.contains(position));
                recycler.setOnClickListener(new ListItemRecycler.OnClickListener() {
                    @Override
                    public void onClick(View v, int position) {
                        // While the bar is shown a tap toggles the row; invalidate refreshes title
                        // and items, and emptying the selection ends the mode.
                        if (mActionMode != null) {
                            if (!selectedPos.contains(position)) {
                                recycler.setSelected(true);
                                selectedPos.add(position);
                            } else {
                                recycler.setSelected(false);
                                // The cast calls remove(Object) rather than remove(int), so
                                // position 2 in [5, 2] removes the value 2 instead of index 2,
                                // which would be out of range.
                                selectedPos.remove((Integer) position);
                            }
                            mActionMode.invalidate();
                            if (selectedPos.size() == 0) {
                                mActionMode.finish();
                            }
                        } else {
                            handleClick(getActivity(), model, largeLayout, getFragmentManager(),
                                    getArguments().getInt(ForumCateFragment.EXTRA_COLOR));
                        }
                    }
                });
                recycler.setOnLongClickListener(new ListItemRecycler.OnLongClickListener() {
                    @Override
                    public void onLongClick(View v, int position) {
                        // A long press opens the bar if needed and then toggles like a tap, so
                        // long pressing the only selected row deselects it and ends the mode.
                        if (mActionMode == null) {
                            mActionMode = ((AppCompatActivity) getActivity())
                                    .startSupportActionMode(mActionModeCallback);
                        }
                        if (!selectedPos.contains(position)) {
                            recycler.setSelected(true);
                            selectedPos.add(position);
                        } else {
                            recycler.setSelected(false);
                            selectedPos.remove((Integer) position);
                        }
                        mActionMode.invalidate();
                        if (selectedPos.size() == 0)
                            mActionMode.finish();
                    }
                });
            }

            @Override
            public int getItemCount() {
                return listData.size();
            }
        });

        // The first load runs only on fresh creation; since it sets the spinner, the refresh check
        // in onResume then skips a second request.
        if (savedInstanceState == null && !isRefreshing()) {
            refresh();
        }

        // Set after the first refresh call, so only later swipes reach the listener.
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
        // Keeps refresh in the overflow menu instead of the action bar.
        menu.findItem(R.id.menu_refresh)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                refresh();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the screen unless a load is already running.
        if (!isRefreshing()) {
            refresh();
        }
        // Brings the contextual bar back when a selection was restored but no mode is active, for
        // example after rotation.
        if (mActionMode == null && selectedPos.size() > 0)
            mActionMode = ((AppCompatActivity) getActivity())
                    .startSupportActionMode(mActionModeCallback);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the rows and selection lets onActivityCreated skip its first load after
        // recreation and restore the highlighted rows.
        outState.putParcelableArrayList("listData", listData);
        outState.putIntegerArrayList("posArray", selectedPos);
    }
}
