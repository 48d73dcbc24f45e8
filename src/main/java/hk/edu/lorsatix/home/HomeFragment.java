/*
 * Builds one home feed that merges circulars, calendar days, photo albums, videos, homepage items,
 * news, new mail and a timetable entry into a single RecyclerView list sorted by date. Each source
 * fills its own list, either synchronously through getDatas or through asynchronous handlers whose
 * callbacks copy results in and call updateAdapter. updateAdapter rebuilds and sorts the combined
 * listData and passes the old and new contents to the base class. onActivityCreated sets up the
 * recycler and, on a fresh start, loads everything once; onCreateOptionsMenu then runs refresh,
 * which depends on the menu item that method captures. Saved state restores the per-source lists,
 * so a recreated fragment skips both loads.
 */
package hk.edu.lorsatix.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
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
import hk.edu.lorsatix.calendar.CalendarFragment;
import hk.edu.lorsatix.calendar.CalendarXMLHandler;
import hk.edu.lorsatix.calendar.Day;
import hk.edu.lorsatix.circulars.Circular;
import hk.edu.lorsatix.circulars.CircularXMLHandler;
import hk.edu.lorsatix.circulars.CircularsFragment;
import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.timetable.Timetable;
import hk.edu.lorsatix.dbsandroidlibrary.timetable.TimetableJSONHandler;
import hk.edu.lorsatix.dbsandroidlibrary.tools.DateItem;
import hk.edu.lorsatix.dbsandroidlibrary.tools.Handler;
import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.ConnectUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.Util;
import hk.edu.lorsatix.mail.NewMail;
import hk.edu.lorsatix.mail.NewMailFragment;
import hk.edu.lorsatix.mail.NewMailJSONHandler;
import hk.edu.lorsatix.news.News;
import hk.edu.lorsatix.news.NewsXMLHandler;
import hk.edu.lorsatix.pv.Album;
import hk.edu.lorsatix.pv.PJSONHandler;
import hk.edu.lorsatix.pv.PVFragment;
import hk.edu.lorsatix.pv.VJSONHandler;
import hk.edu.lorsatix.pv.Video;
import hk.edu.lorsatix.timetable.TimetableFragment;
import hk.edu.lorsatix.tools.ListItemRecycler;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Fragment for all updates first page
 * Contents: Circulars, Calendar, Photo, Videos, DBS, Enews, Mail, Timetable
 */
public class HomeFragment extends RecyclerFragment {

    /**
     * Combined list the adapter reads for its count and for binding; it is rebuilt only by
     * updateAdapter, from the per-source lists below plus the timetable.
     */
    private ArrayList<DateItem> listData;
    /**
     * Per-source lists; each is filled by its handler callback and merged by updateAdapter, which
     * replaces any null one, such as a bundle may return, with an empty list.
     */
    private ArrayList<Circular> circularA;
    private ArrayList<News> newsA;
    private ArrayList<Day> calendarA;
    private ArrayList<Album> photoA;
    private ArrayList<Video> videoA;
    private ArrayList<HomepageItem> homepageA;
    private ArrayList<NewMail> mailA;
    /**
     * Set by the timetable handler callback when a class match is found; updateAdapter adds it
     * only while it is non-null, and onSaveInstanceState does not store it.
     */
    private Timetable timetable;

    /**
     * Captured in onCreateOptionsMenu; refresh dereferences it to show and clear a progress
     * spinner, so refresh must not run before the menu exists.
     */
    private MenuItem refreshMenu;
    /**
     * Kept from onActivityCreated so onCreateOptionsMenu can tell a fresh start from a restored
     * one.
     */
    private Bundle savedInstanceState;

    /**
     * Lets the automatic refresh in onCreateOptionsMenu run once per created view, even if the
     * menu is built more than once.
     */
    private boolean started;

    /**
     * Reloads calendar days synchronously when enabled, then rebuilds the list and jumps without
     * animation to the target row. When the setting is off, calendarA keeps whatever it already
     * held.
     */
    private void getStaticStuff(){
        if (SettingsUtil.getSharedPreference(getActivity()).getBoolean("prefs_home_calendar",
                getResources().getBoolean(R.bool.prefs_home_canteen_default))) {
            CalendarXMLHandler calendarXML = new CalendarXMLHandler(getActivity());
            calendarA = calendarXML.getDatas();
        }
        updateAdapter();
        goToListTomorrow(false);
    }

    /**
     * Scroll to the item closest to, but not later than, five days from now
     * @param animated true move with animation
     */
    private void goToListTomorrow(boolean animated){
        // With no rows there is nothing to aim at, so neither the search nor the scroll runs.
        if (listData != null && listData.size() > 0) {
            // min starts at the first item's timestamp in milliseconds, and each smaller
            // non-negative gap found replaces it.
            long min = listData.get(0).getDate().getTime();
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DATE, 5);
            long tomorrowTime = tomorrow.getTime().getTime();
            int tabPos = 0;
            // Only items dated at or before the target count, and the smallest gap wins. Example:
            // items 7 days before, 2 days before and 1 day after the target give gaps of 7 days, 2
            // days and a negative value, so the 2-day item is chosen. The strict comparison keeps
            // the earliest index on ties, and tabPos stays 0 if no item qualifies.
            for (int i = 0; i < listData.size(); i++) {
                if (tomorrowTime - listData.get(i).getDate().getTime() >= 0 && (tomorrowTime - listData.get(i).getDate().getTime()) < min) {
                    min = tomorrow.getTime().getTime() - listData.get(i).getDate().getTime();
                    tabPos = i;
                }
            }
            // When the view or recycler is absent, the search still runs but no scroll happens.
            if (getView() != null) {
                if (getRecyclerView() != null) {
                    // The today menu item scrolls with animation; the jump after getStaticStuff
                    // does not.
                    if (animated) {
                        getRecyclerView().smoothScrollToPosition(tabPos);
                    } else {
                        getRecyclerView().scrollToPosition(tabPos);
                    }
                }
            }
        }
    }

    /**
     * Sets up list state, layout, dividers and the adapter, then on a fresh start begins every
     * enabled load; a restored start reuses the bundled lists and begins none.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment adds refresh and today items, and its onCreateOptionsMenu also triggers the
        // first refresh.
        setHasOptionsMenu(true);

        this.savedInstanceState = savedInstanceState;
        // The drawer reuses this instance, so a view made again loads again too.
        started = false;

        // A fresh start gets empty lists that callbacks and updateAdapter can append to; a
        // restored start reads the lists that onSaveInstanceState stored under the same keys.
        if (savedInstanceState == null) {
            this.listData = new ArrayList<>();
            this.circularA = new ArrayList<>();
            this.calendarA = new ArrayList<>();
            this.photoA = new ArrayList<>();
            this.videoA = new ArrayList<>();
            this.homepageA = new ArrayList<>();
            this.newsA = new ArrayList<>();
            this.mailA = new ArrayList<>();
        } else {
            // Restore state
            this.listData = savedInstanceState.getParcelableArrayList("listdata");
            this.circularA = savedInstanceState.getParcelableArrayList("circular");
            this.calendarA = savedInstanceState.getParcelableArrayList("calendar");
            this.photoA = savedInstanceState.getParcelableArrayList("photo");
            this.videoA = savedInstanceState.getParcelableArrayList("video");
            this.homepageA = savedInstanceState.getParcelableArrayList("homepage");
            this.newsA = savedInstanceState.getParcelableArrayList("news");
            this.mailA = savedInstanceState.getParcelableArrayList("mail");
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        setRecyclerLayoutManager(linearLayoutManager);

        setRecyclerItemAnimator(new DefaultItemAnimator());
        addRecyclerItemDecoration(new DividerItemDecoration(getActivity()));

        // The adapter reads listData directly; updateAdapter rebuilds that list and passes the old
        // and new contents to updateRecyclerAdapter.
        setRecyclerAdapter(new RecyclerView.Adapter<ListItemRecycler>() {
            @Override
            public int getItemCount() {
                return listData.size();
            }

            @Override
            public void onBindViewHolder(final ListItemRecycler holder, int position) {
                // Holders are reused, so each bind first sets the short date and clears the
                // subtitle before a type branch picks mode, title, icon and subtitle.
                final DateItem item = listData.get(position);
                holder.setTimeText(item.getSimpleDateString());
                holder.setSubtitleText("");
                if (item instanceof Circular) {
                    holder.switchMode(ListItemRecycler.MODE_NORMAL_TIME);
                    holder.setTitleText(((Circular) item).getTitle());
                    holder.setContentIcon(R.drawable.ic_app_circulars_bg);
                } else if (item instanceof Timetable && !SettingsUtil.getSharedPreference(getActivity()).getString("eclass.class", "").equals("")
                        && !SettingsUtil.getSharedPreference(getActivity()).getBoolean("eclass.", false)){
                    // Reached only when a class is stored under eclass.class and the eclass. flag
                    // is false; otherwise a Timetable falls through to the later type checks. The
                    // subtitle lists the class's entries for the current school day, with no line
                    // limit.
                    holder.switchMode(ListItemRecycler.MODE_BIG_SUBTITLE_TIME);
                    holder.setContentIcon(R.drawable.ic_app_timetable_bg);
                    holder.setTitleText(Util.getSchoolDayName(getActivity()) + getResources().getString(
                            R.string.homepage_timetable));
                    holder.setSubtitleTextMaxLines(Integer.MAX_VALUE);
                    holder.setSubtitleText(Timetable.getOutputForm(((Timetable)item).getList(Util.getSchoolDay())));
                }
                else if (item instanceof Day) {
                    holder.switchMode(ListItemRecycler.MODE_NORMAL_TIME);
                    holder.setTitleText(((Day) item).getTitle());
                    holder.setContentIcon(R.drawable.ic_app_calendar_bg);
                } else if (item instanceof Video) {
                    holder.switchMode(ListItemRecycler.MODE_BG_TIME);
                    holder.setTitleText(((Video) item).getTitle());
                    // An Album reaches this branch only as a Video; it shows a photo count, and a
                    // plain video shows a YouTube label instead.
                    if (item instanceof Album) {
                        holder.setSubtitleText(((Album) item).getCount() + getResources().getString(R.string.pv_photos));
                    }
                    else {
                        holder.setSubtitleText(R.string.pv_view_youtube);
                    }
                    holder.setContentIcon(R.drawable.ic_app_pv_bg);
                    if (item instanceof Album){
                        // Resolve a redirected thumbnail URL off the main thread
                        new AsyncTask<Void, Void, String>() {
                            @Override
                            protected String doInBackground(Void... params) {
                                // Starts from the stored thumbnail URL, which is returned
                                // unchanged if the request throws or answers without a 3xx code.
                                String url = ((Album) item).getThumbnail();
                                try {
                                    URL newURL = new URL(((Album) item).getThumbnail());
                                    HttpURLConnection con = (HttpURLConnection) newURL.openConnection();
                                    // HttpURLConnection follows same-protocol redirects itself, so
                                    // a 3xx code shows up here for a redirect it will not follow,
                                    // such as one across protocols. In that case the Location
                                    // header supplies the URL to load.
                                    con.setInstanceFollowRedirects(true);
                                    if (con.getResponseCode() >= 300 && con.getResponseCode() < 400) {
                                        url = con.getHeaderField("Location");
                                    }
                                    con.disconnect();
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return url;
                            }

                            @Override
                            protected void onPostExecute(String s) {
                                // A holder since rebound to another row keeps that row's image.
                                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION
                                        || listData.get(holder.getAdapterPosition()) != item) return;
                                holder.getBackground().setImageUrl(s, AppController.getInstance().getImageLoader());

                                super.onPostExecute(s);
                            }
                        }.execute(null, null, null);
                    }
                    else {
                        // A plain video's thumbnail loads directly, without the redirect lookup.
                        holder.getBackground().setImageUrl(((Video) item).getThumbnail(), AppController.getInstance().getImageLoader());
                    }
                } else if (item instanceof HomepageItem) {
                    // A homepage item with an empty image string uses the text-only
                    // MODE_NORMAL_TIME. Any other value is loaded as a background image in
                    // MODE_BG_TIME.
                    if (((HomepageItem) item).getImage().equals("")) {
                        holder.switchMode(ListItemRecycler.MODE_NORMAL_TIME);
                    } else {
                        holder.switchMode(ListItemRecycler.MODE_BG_TIME);
                        holder.getBackground().setImageUrl(((HomepageItem) item).getImage(), AppController.getInstance().getImageLoader());
                    }
                    holder.setTitleText(((HomepageItem) item).getTitle());
                    holder.setContentIcon(R.drawable.ic_app_dbs_bg);
                } else if (item instanceof News) {
                    holder.switchMode(ListItemRecycler.MODE_NORMAL_TIME);
                    holder.setTitleText(((News) item).getTitle());
                    holder.setSubtitleText(((News) item).getSub());
                    holder.setContentIcon(R.drawable.ic_app_dbs_bg);
                } else if (item instanceof NewMail) {
                    holder.switchMode(ListItemRecycler.MODE_NORMAL_TIME);
                    holder.setTitleText(((NewMail) item).getSubject());
                    // The sender's name and address go on two lines.
                    holder.setSubtitleText(((NewMail) item).getSender() + "\n" + ((NewMail) item).getSenderAddress());
                    holder.setContentIcon(R.drawable.ic_app_mail_bg);
                }
                // Applied after every branch, so every row caps its title at three lines.
                holder.setTitleTextMaxLines(3);
                // The listener captures this bind's item and holder, so a click acts on the item
                // currently shown. A Timetable click needs only a stored class, without the
                // eclass. flag check that binding uses.
                holder.setOnClickListener(new ListItemRecycler.OnClickListener() {
                    @Override
                    public void onClick(View v, int p) {
                        if (item instanceof Circular) {
                            CircularsFragment.handleClick(getActivity(), (Circular) item);
                        } else if (item instanceof Timetable && !SettingsUtil.getSharedPreference(getActivity()).getString("eclass.class", "").equals("")){
                            TimetableFragment.handleClick(getActivity(), SettingsUtil.getSharedPreference(getActivity()).
                                    getString("eclass.class", ""));
                        }
                        else if (item instanceof Day) {
                            CalendarFragment.handleClick(getActivity(), (Day) item);
                        } else if (item instanceof Video) {
                            // Passes the row's current background colour along with the video.
                            PVFragment.handleClick(getActivity(), (Video) item, holder.getContentsBackgroundColor());
                        } else if (item instanceof HomepageItem) {
                            Intent intent = new Intent(getActivity(),
                                    HomepageDetailActivity.class);
                            intent.putExtra(HomepageDetailActivity.EXTRA_ITEM, item);
                            startActivity(intent);
                        } else if (item instanceof News) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(((News) item).getPoptitle())
                                    .setMessage(((News) item).getPopsub())
                                    .show();
                        } else if (item instanceof NewMail && !SettingsUtil.getSharedPreference(getActivity()).getString("eclass.class", "").equals("")) {
                            // Passes the whole mail list together with this item's index as found
                            // by indexOf, rather than a single message.
                            NewMailFragment.handleClick(getActivity(), mailA, mailA.indexOf(item));
                        }
                    }
                });
            }

            @Override
            public ListItemRecycler onCreateViewHolder(ViewGroup parent, int viewType) {
                // Every row inflates the same layout, and viewType is ignored.
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                return new ListItemRecycler(inflater.inflate(R.layout.recycler_list_item, parent,
                        false));
            }
        });

        // Only a fresh start loads here. These callbacks fill a source only while its list is
        // still empty, so if the refresh from onCreateOptionsMenu answers first, its data is kept;
        // if this load answers first, the refresh later replaces it.
        if (savedInstanceState == null) {
            // Load calendar data
            getStaticStuff();

            SharedPreferences sp = SettingsUtil.getSharedPreference(getActivity());
            if (sp.getBoolean("prefs_home_circulars", getResources().getBoolean(
                    R.bool.prefs_home_circulars_default))) {
                new CircularXMLHandler(new XMLHandlerVolley.DoneListener<Circular>() {
                    @Override
                    public void xmlDoneHandling(ArrayList<Circular> datas) {
                        // The activity and recycler checks drop results that arrive after the
                        // fragment is detached or its view is gone.
                        if (getActivity() != null && getRecyclerView() != null
                                && circularA.size() == 0) {
                            circularA.clear();
                            circularA.addAll(datas);
                            updateAdapter();
                        }
                    }
                }, true, false);
            }
            if (sp.getBoolean("prefs_home_videos", getResources().getBoolean(
                    R.bool.prefs_home_videos_default))) {
                new VJSONHandler(
                        new XMLHandlerVolley.DoneListener<Video>() {
                            @Override
                            public void xmlDoneHandling(ArrayList<Video> datas) {
                                if (getActivity() != null && getRecyclerView() != null
                                        && videoA.size() == 0) {
                                    videoA.clear();
                                    videoA.addAll(datas);
                                    updateAdapter();
                                }
                            }
                        }, true, false);
            }
            if (sp.getBoolean("prefs_home_dbs", getResources().getBoolean(
                    R.bool.prefs_home_dbs_default))) {
                new HomepageJSONHandler(
                        new XMLHandlerVolley.DoneListener<HomepageItem>() {
                            @Override
                            public void xmlDoneHandling(ArrayList<HomepageItem> datas) {
                                if (getActivity() != null && getRecyclerView() != null
                                        && homepageA.size() == 0) {
                                    homepageA.clear();
                                    homepageA.addAll(datas);
                                    updateAdapter();
                                }
                            }
                        }, true, false);
                new NewsXMLHandler(
                        new XMLHandlerVolley.DoneListener<News>() {
                            @Override
                            public void xmlDoneHandling(ArrayList<News> datas) {
                                if (getActivity() != null && getRecyclerView() != null
                                        && newsA.size() == 0) {
                                    newsA.clear();
                                    newsA.addAll(datas);
                                    updateAdapter();
                                }
                            }
                        }, true, false);
            }
            // Mail loads only when enabled and a password key exists; the stored id, password and
            // pad are passed, with empty strings and -1 as fallbacks.
            if (sp.getBoolean("prefs_home_mail", getResources().getBoolean(
                    R.bool.prefs_home_mail_default)) && sp.contains("eclass.pw")) {
                new NewMailJSONHandler(
                        new Handler.DoneListener<ArrayList<NewMail>>() {
                            @Override
                            public void doneHandling(ArrayList<NewMail> data) {
                                if (getActivity() != null && getRecyclerView() != null
                                        && mailA.size() == 0) {
                                    mailA.clear();
                                    mailA.addAll(data);
                                    updateAdapter();
                                }
                            }
                        }, sp.getString("eclass.sid", ""), sp.getString("eclass.pw", ""),
                        sp.getInt("eclass.pw.pad", -1), true, false);
            }
            if (!sp.getString("eclass.class", "").equals("")){
                final String eclassClass = sp.getString("eclass.class", "");
                // The class number is the stored string minus its first and last characters, so
                // "x12y" gives 12. A value shorter than three characters, or with non-digits in
                // the middle, throws here.
                new TimetableJSONHandler(getActivity(), Integer.parseInt(eclassClass.substring(1, eclassClass.length() - 1)),
                        new XMLHandlerVolley.DoneListener<Timetable>() {
                            @Override
                            public void xmlDoneHandling(ArrayList<Timetable> datas) {
                                // Stores the entry that matches the stored class. No updateAdapter
                                // call follows, so it joins the list at the next rebuild.
                                timetable = Timetable.getClass(datas, eclassClass);
                                if (timetable != null){
                                    Calendar today = Calendar.getInstance();
                                    // Adding Calendar.MONDAY maps a school-day value of 0 to
                                    // Monday. The time of day stays that of this instance.
                                    today.set(Calendar.DAY_OF_WEEK, Util.getSchoolDay() + Calendar.MONDAY);
                                    // today was created just before this second instance, so a
                                    // target weekday earlier in the week, or usually the same
                                    // weekday as now, is moved one week ahead.
                                    if (today.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()){
                                        today.add(Calendar.WEEK_OF_MONTH, 1);
                                    }
                                    timetable.setDate(today.getTime());
                                }
                            }
                        });
            }
        }
    }

    /**
     * Adds the refresh and today items and keeps the refresh item for the spinner. On a fresh
     * start the first menu build also runs refresh once, which is why refresh can rely on
     * refreshMenu being set.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_refresh, menu);
        inflater.inflate(R.menu.menu_home, menu);
        refreshMenu = menu.findItem(R.id.menu_refresh);
        if (savedInstanceState == null && !started) {
            started = true;
            refresh();
        }
    }

    /**
     * Sets the activity title and action bar elevation before the base class builds the view; the
     * host must be a BaseActivity or the cast throws.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.app_home);
        ((BaseActivity) getActivity())
                .changeActionBarElevationUp();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Refresh reloads every source and today scrolls with animation to the target row; any other
     * item goes to the base class, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                refresh();
                break;
            case R.id.menu_today:
                goToListTomorrow(true);
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    /**
     * Stores the merged list and each per-source list under the keys onActivityCreated reads back.
     * timetable is not stored, so it starts as null after a restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("listdata", listData);
        outState.putParcelableArrayList("circular", circularA);
        outState.putParcelableArrayList("calendar", calendarA);
        outState.putParcelableArrayList("photo", photoA);
        outState.putParcelableArrayList("video", videoA);
        outState.putParcelableArrayList("homepage", homepageA);
        outState.putParcelableArrayList("news", newsA);
        outState.putParcelableArrayList("mail", mailA);
    }

    /**
     * Update everything
     */
    public void refresh() {
        // The calendar reload and rebuild run even without a connection; network sources are
        // cleared and requested only when connections are enabled.
        getStaticStuff();

        if (ConnectUtil.getEnableConnection(getActivity())) {
            SharedPreferences sp = SettingsUtil.getSharedPreference(getActivity());

            // Replaces the refresh action with a spinner. Every success callback, plus the
            // circular and news failure callbacks, clears it, so the first source to finish stops
            // the spinner while others may still be loading.
            refreshMenu.setActionView(new ProgressBar(getActivity()));

            // Each list is cleared whether or not its source is enabled, so a disabled source
            // drops out at the rebuild at the end of this method.
            circularA.clear();
            if (sp.getBoolean("prefs_home_circulars",
                    getResources().getBoolean(R.bool.prefs_home_circulars_default))) {
                new CircularXMLHandler(
                        new XMLHandlerVolley.DoneListener<Circular>() {
                            @Override
                            public void xmlDoneHandling(ArrayList<Circular> datas) {
                                // Unlike the first load, these callbacks always replace the list,
                                // so refreshed data takes over from anything already shown.
                                if (getActivity() != null && getRecyclerView() != null) {
                                    circularA.clear();
                                    circularA.addAll(datas);
                                    updateAdapter();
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
            }
            videoA.clear();
            if (sp.getBoolean("prefs_home_videos",
                    getResources().getBoolean(R.bool.prefs_home_videos_default))) {
                new VJSONHandler(new XMLHandlerVolley.DoneListener<Video>() {
                            @Override
                            public void xmlDoneHandling(ArrayList<Video> datas) {
                                if (getActivity() != null && getRecyclerView() != null) {
                                    videoA.clear();
                                    videoA.addAll(datas);
                                    updateAdapter();
                                    refreshMenu.setActionView(null);
                                }
                            }
                        }, false, true);
            }
            homepageA.clear();
            newsA.clear();
            if (sp.getBoolean("prefs_home_dbs",
                    getResources().getBoolean(R.bool.prefs_home_dbs_default))) {
                new HomepageJSONHandler(
                        new XMLHandlerVolley.DoneListener<HomepageItem>() {
                            @Override
                            public void xmlDoneHandling(ArrayList<HomepageItem> datas) {
                                if (getActivity() != null && getRecyclerView() != null) {
                                    homepageA.clear();
                                    homepageA.addAll(datas);
                                    updateAdapter();
                                    refreshMenu.setActionView(null);
                                }
                            }
                        }, false, true);
                new NewsXMLHandler(
                        new XMLHandlerVolley.DoneListener<News>() {
                            @Override
                            public void xmlDoneHandling(ArrayList<News> datas) {
                                if (getActivity() != null && getRecyclerView() != null) {
                                    newsA.clear();
                                    newsA.addAll(datas);
                                    updateAdapter();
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
            }
            photoA.clear();
            if (sp.getBoolean("prefs_home_photos",
                    getResources().getBoolean(R.bool.prefs_home_photos_default))) {
                // Photos load only during refresh, never during the first load in
                // onActivityCreated.
                new PJSONHandler(
                        new XMLHandlerVolley.DoneListener<Album>() {
                            @Override
                            public void xmlDoneHandling(ArrayList<Album> datas) {
                                if (getActivity() != null && getRecyclerView() != null) {
                                    photoA.clear();
                                    photoA.addAll(datas);
                                    updateAdapter();
                                    refreshMenu.setActionView(null);
                                }
                            }
                        });
            }

            mailA.clear();
            if (sp.getBoolean("prefs_home_mail",
                    getResources().getBoolean(R.bool.prefs_home_mail_default)) && sp.contains("eclass.pw")) {
                new NewMailJSONHandler(new Handler.DoneListener<ArrayList<NewMail>>() {
                    @Override
                    public void doneHandling(ArrayList<NewMail> data) {
                        if (getActivity() != null && getRecyclerView() != null) {
                            mailA.clear();
                            mailA.addAll(data);
                            updateAdapter();
                            refreshMenu.setActionView(null);
                        }
                    }
                }, sp.getString("eclass.sid", ""), sp.getString("eclass.pw", ""),
                        sp.getInt("eclass.pw.pad", -1), false, true);
            }
            if (!sp.getString("eclass.class", "").equals("")){
                final String eclassClass = sp.getString("eclass.class", "");
                // Uses the same class parsing and date logic as the first load. The weekday is the
                // school day plus Calendar.MONDAY: school day 2 gives 2 + 2 = 4, Wednesday, moved
                // a week ahead if already past.
                new TimetableJSONHandler(getActivity(), Integer.parseInt(eclassClass.substring(1, eclassClass.length() - 1)),
                        new XMLHandlerVolley.DoneListener<Timetable>() {
                            @Override
                            public void xmlDoneHandling(ArrayList<Timetable> datas) {
                                timetable = Timetable.getClass(datas, eclassClass);
                                if (timetable != null){
                                    Calendar today = Calendar.getInstance();
                                    today.set(Calendar.DAY_OF_WEEK, Util.getSchoolDay() + Calendar.MONDAY);
                                    if (today.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()){
                                        today.add(Calendar.WEEK_OF_MONTH, 1);
                                    }
                                    timetable.setDate(today.getTime());
                                }
                            }
                        });
            }

            // Shows the cleared lists at once, so rows of sources being reloaded disappear until
            // their callbacks arrive.
            updateAdapter();
        } else {
            // Without a connection the network lists are left as they were, and only the calendar
            // has been reloaded.
            ConnectUtil.showNoConnection(getActivity());
        }
    }

    /**
     * Concatenates every source list and the timetable, sorts them and passes the old and new
     * lists to updateRecyclerAdapter. The copy must be taken before clear, because listData is the
     * same list the adapter reads.
     */
    public void updateAdapter() {
        ArrayList<DateItem> oldA = new ArrayList<>(listData);
        listData.clear();

        if (circularA == null) {
            circularA = new ArrayList<>();
        }
        listData.addAll(circularA);

        if (calendarA == null) {
            calendarA = new ArrayList<>();
        }
        listData.addAll(calendarA);

        if (photoA == null) {
            photoA = new ArrayList<>();
        }
        listData.addAll(photoA);

        if (videoA == null) {
            videoA = new ArrayList<>();
        }
        listData.addAll(videoA);

        if (homepageA == null) {
            homepageA = new ArrayList<>();
        }
        listData.addAll(homepageA);

        if (newsA == null) {
            newsA = new ArrayList<>();
        }
        listData.addAll(newsA);

        if (mailA == null) {
            mailA = new ArrayList<>();
        }
        listData.addAll(mailA);

        if (timetable != null){
            listData.add(timetable);
        }

        if (listData.size() > 0) {
            // Order comes from DateItem's natural ordering. Collections.sort is stable, so items
            // that compare equal keep the append order: circulars, calendar, photos, videos,
            // homepage, news, mail, then the timetable.
            Collections.sort(listData);
        }

        updateRecyclerAdapter(oldA, listData, true, false);
    }

}
