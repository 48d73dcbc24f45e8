/*
 * Shows a single sorted list of videos and photo albums in a recycler, fed by two JSON handlers.
 * Video results go into vData and album results into pData. Each callback then calls
 * updateAdapter, which rebuilds listData from both lists and hands the old and new lists to the
 * recycler. On a fresh start the cached video list is requested at once, and the first network
 * refresh starts when the options menu is built, because refresh needs refreshMenu for its
 * progress spinner. The three lists are saved to and restored from the instance state, and a
 * tapped row opens either an album screen or the video page.
 */
package hk.edu.lorsatix.pv;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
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
import hk.edu.lorsatix.app.RecyclerFragment;
import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.ConnectUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.Util;
import hk.edu.lorsatix.tools.ListItemRecycler;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

public class PVFragment extends RecyclerFragment {
    /**
     * An Album opens the album detail screen, with the album and the row's background colour as
     * extras. Any other Video becomes a YouTube watch URL built from its id, opened through
     * ACTION_VIEW so the system chooses the handler.
     */
    public static void handleClick(Context context, Video data, int color) {
        Intent intent;
        if (data instanceof Album)
            intent = new Intent(context, PAlbumDetailActivity.class).putExtra(PAlbumDetailActivity.EXTRA_ALBUM, data).putExtra(PAlbumDetailActivity.EXTRA_COLOR, color);
        else
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + data.getId()));
        context.startActivity(intent);
    }

    /**
     * Kept from onActivityCreated so that onCreateOptionsMenu can tell a fresh start from a
     * restore.
     */
    private Bundle savedInstanceState;
    /**
     * Videos and albums are held apart so each handler replaces only its own part; listData is
     * their sorted union and is the list the adapter reads.
     */
    private ArrayList<Video> vData;
    private ArrayList<Album> pData;
    private ArrayList<Video> listData;
    private MenuItem refreshMenu;
    private boolean started;

    /**
     * Must run only after onCreateOptionsMenu has set refreshMenu, which holds the spinner. Starts
     * the video request from the network, caching the reply for a later cached start, and the
     * album request alongside it; whichever finishes first clears the spinner. Each callback
     * returns early if the fragment has lost its activity or view in the meantime.
     */
    private void refresh() {
        if (!ConnectUtil.getEnableConnection(getActivity())) {
            ConnectUtil.showNoConnection(getActivity());
            return;
        }
        refreshMenu.setActionView(new ProgressBar(getActivity()));
        new VJSONHandler(new XMLHandlerVolley.DoneListener<Video>() {
            @Override
            public void xmlDoneHandling(ArrayList<Video> datas) {
                if (getActivity() == null || getRecyclerView() == null)
                    return;
                vData.clear();
                vData.addAll(datas);
                updateAdapter();
                refreshMenu.setActionView(null);
            }
        }, false, true);
        new PJSONHandler(new XMLHandlerVolley.DoneListener<Album>() {
            @Override
            public void xmlDoneHandling(ArrayList<Album> datas) {
                if (getActivity() == null || getRecyclerView() == null)
                    return;
                pData.clear();
                pData.addAll(datas);
                updateAdapter();
                refreshMenu.setActionView(null);
            }
        });
    }

    private void updateAdapter() {
        // The snapshot is needed because listData is refilled in place; without it both arguments
        // would be the same list. The order then comes from Video's compareTo, not from which
        // source an item came from.
        ArrayList<Video> old = new ArrayList<>(listData);
        listData.clear();
        listData.addAll(vData);
        listData.addAll(pData);
        Collections.sort(listData);
        updateRecyclerAdapter(old, listData, true, true);
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        this.savedInstanceState = savedInstanceState;
        // The drawer reuses this instance, so a view made again loads again too.
        started = false;
        // A restore takes all three lists back from the bundle under the keys written in
        // onSaveInstanceState; a fresh start begins with empty lists.
        if (savedInstanceState == null) {
            listData = new ArrayList<>();
            vData = new ArrayList<>();
            pData = new ArrayList<>();
        } else {
            listData = savedInstanceState.getParcelableArrayList("savelist");
            vData = savedInstanceState.getParcelableArrayList("vlist");
            pData = savedInstanceState.getParcelableArrayList("plist");
        }

        //Recycler View
        int span = 1;
        // A screen wider than it is tall, such as 1920 by 1080, gets two columns and side padding.
        // onCreateViewHolder then picks the card layout because the span count is above one.
        if (Util.getScreenSize(getActivity()).x > Util.getScreenSize(getActivity()).y) {
            span = 2;
            addLeftRightPadding(true);
        }
        GridLayoutManager glm = new GridLayoutManager(getActivity(), span);
        glm.setOrientation(GridLayoutManager.VERTICAL);
        setRecyclerLayoutManager(glm);
        setRecyclerItemAnimator(new DefaultItemAnimator());
        setRecyclerAdapter(new RecyclerView.Adapter<ListItemRecycler>() {
            @Override
            public int getItemCount() {
                return listData.size();
            }

            @Override
            public void onBindViewHolder(final ListItemRecycler holder, int position) {
                final Video data = listData.get(position);
                holder.setTitleText(data.getTitle());
                holder.setSubtitleText(data.getSimpleDateString());
                holder.switchMode(ListItemRecycler.MODE_BG);
                holder.getContentIcon().setVisibility(View.GONE);
                // An album shows a photo count and resolves its thumbnail off the main thread
                // before loading it; a plain video loads its thumbnail URL directly.
                if (data instanceof Album) {
                    holder.setSubtitleText(((Album) data).getCount() + getResources().getString(R.string.pv_photos));
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... voids) {
                            String url = data.getThumbnail();
                            try {
                                HttpURLConnection connection = (HttpURLConnection) new URL(data.getThumbnail()).openConnection();
                                connection.setInstanceFollowRedirects(true);
                                // HttpURLConnection does not follow redirects that switch
                                // protocol, so a 3xx code can still arrive here, and its Location
                                // header then replaces the URL. Any failure keeps the original
                                // thumbnail URL.
                                if (connection.getResponseCode() >= 300 && connection.getResponseCode() < 400)
                                    url = connection.getHeaderField ( "Location" );
                                connection.disconnect();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return url;
                        }

                        @Override
                        protected void onPostExecute(String url) {
                            // A holder since rebound to another row keeps that row's image.
                            if (holder.getAdapterPosition() == RecyclerView.NO_POSITION
                                    || listData.get(holder.getAdapterPosition()) != data) return;
                            holder.setBackground(AppController.getInstance().getImageLoader(), url);
                            super.onPostExecute(url);
                        }
                    }.execute(null, null, null);
                } else {
                    holder.setSubtitleText(R.string.pv_view_youtube);
                    holder.setBackground(AppController.getInstance().getImageLoader(), data.getThumbnail());
                }
                // The click uses the data captured here, not the position argument, so a rebound
                // holder gets a new listener for its new row.
                holder.setOnClickListener(new ListItemRecycler.OnClickListener() {
                    @Override public void onClick(View view, int position) {
                        handleClick(getActivity(), data, holder.getContentsBackgroundColor());
                    }
                });
            }

            @Override
            public ListItemRecycler onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ListItemRecycler lir;
                if (((GridLayoutManager) getRecyclerView().getLayoutManager()).getSpanCount() > 1) {
                    //grid card
                    lir = new ListItemRecycler(layoutInflater.inflate(R.layout.recycler_grid_item_card, parent, false));
                } else {
                    //list
                    lir = new ListItemRecycler(layoutInflater.inflate(R.layout.recycler_list_item, parent, false));
                }
                return lir;
            }
        });

        // load new
        if (savedInstanceState == null) {
            new VJSONHandler(new XMLHandlerVolley.DoneListener<Video>() {
                @Override
                public void xmlDoneHandling(ArrayList<Video> datas) {
                    if (getActivity() == null || getRecyclerView() == null)
                        return;
                    vData = datas;
                    updateAdapter();
                }
            }, true, false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_refresh, menu);
        refreshMenu = menu.findItem(R.id.menu_refresh);

        // Runs the first network refresh only once per created view, and not after a restore.
        // The menu can be recreated several times.
        if (savedInstanceState == null && !started) {
            started = true;
            refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.app_pv);
        ((BaseActivity) getActivity()).changeActionBarElevationUp();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Manual refresh: both handlers run again, and the menu item shows a spinner until a
            // reply arrives.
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
        // Keys must match those read in onActivityCreated.
        outState.putParcelableArrayList("savelist", listData);
        outState.putParcelableArrayList("vlist", vData);
        outState.putParcelableArrayList("plist", pData);
    }
}
