/*
 * Shows one class's weekly timetable. The class name arrives as an intent extra, a
 * TimetableJSONHandler loads timetables for the number embedded in that name, and its callback
 * picks out the matching Timetable and builds the screen. Tablets get all five day lists side by
 * side, each in its own TimetableDetailFragment; other devices get a ViewPager with sliding tabs,
 * where DaysPagerAdapter builds one fragment per weekday. Each fragment receives its day's entries
 * as a string list under EXTRA_DETAIL. The timetable and classTeacher fields stay unset until the
 * callback runs, and both the detail dialog and the pager adapter read them.
 */
package hk.edu.lorsatix.timetable;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

import hk.edu.lorsatix.MainActivity;
import hk.edu.lorsatix.R;
import hk.edu.lorsatix.app.BaseActivity;
import hk.edu.lorsatix.dbsandroidlibrary.timetable.Timetable;
import hk.edu.lorsatix.dbsandroidlibrary.timetable.TimetableJSONHandler;
import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.Util;
import hk.edu.lorsatix.widget.SlidingTabLayout;

import java.util.ArrayList;

public class TimetableDetailActivity extends BaseActivity {

    /**
     * Intent extra key for the class name; TimetableFragment puts it and onCreate reads it back
     * with getStringExtra.
     */
    public static final String EXTRA_CLASS = "class";
    /**
     * Bundle key for one day's list of entries, shared with TimetableDetailFragment, which reads
     * it from its arguments.
     */
    public static final String EXTRA_DETAIL = "detail";

    /**
     * Set only inside the load callback; DaysPagerAdapter.getItem reads it, so the adapter must
     * not exist before this is assigned.
     */
    private Timetable timetable;
    private String className;
    private String classTeacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        className = intent.getStringExtra(EXTRA_CLASS);
        // The first and last characters of the class name are dropped and the middle is parsed as
        // the request number; for a four-character name "X12Y" this gives substring(1, 3) = "12",
        // so 12. The name needs at least two characters, and the middle must be all digits or
        // parseInt throws NumberFormatException.
        new TimetableJSONHandler(this, Integer.parseInt(className.substring(1, className.length() - 1)), new XMLHandlerVolley.DoneListener<Timetable>() {
            @Override
            public void xmlDoneHandling(ArrayList<Timetable> timetables) {

                // Picks the entry for this class out of everything the handler returned; the
                // layout below is only built once this data exists.
                timetable = Timetable.getClass(timetables, className);
                classTeacher = timetable.getClassTeacher();

                // The content view is set here, inside the callback, so no layout appears until
                // the data has arrived.
                if (Util.getTablet(TimetableDetailActivity.this)) {

                    setContentView(R.layout.activity_timetable);

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    // Each day gets its own fragment and its own Bundle; a new Bundle is made for
                    // every day so the five fragments don't share one set of arguments.
                    TimetableDetailFragment timetableDetailFragmentDay1 = new TimetableDetailFragment();
                    Bundle arguments = new Bundle();
                    arguments.putStringArrayList(EXTRA_DETAIL, timetable.getDay1());
                    timetableDetailFragmentDay1.setArguments(arguments);
                    TimetableDetailFragment timetableDetailFragmentDay2 = new TimetableDetailFragment();
                    arguments = new Bundle();
                    arguments.putStringArrayList(EXTRA_DETAIL, timetable.getDay2());
                    timetableDetailFragmentDay2.setArguments(arguments);
                    TimetableDetailFragment timetableDetailFragmentDay3 = new TimetableDetailFragment();
                    arguments = new Bundle();
                    arguments.putStringArrayList(EXTRA_DETAIL, timetable.getDay3());
                    timetableDetailFragmentDay3.setArguments(arguments);
                    TimetableDetailFragment timetableDetailFragmentDay4 = new TimetableDetailFragment();
                    arguments = new Bundle();
                    arguments.putStringArrayList(EXTRA_DETAIL, timetable.getDay4());
                    timetableDetailFragmentDay4.setArguments(arguments);
                    TimetableDetailFragment timetableDetailFragmentDay5 = new TimetableDetailFragment();
                    arguments = new Bundle();
                    arguments.putStringArrayList(EXTRA_DETAIL, timetable.getDay5());
                    timetableDetailFragmentDay5.setArguments(arguments);

                    // Container ids 1 to 5 take Monday to Friday in order, which matches the
                    // getDay1 to getDay5 lists above.
                    fragmentTransaction.replace(R.id.view_content_1, timetableDetailFragmentDay1);
                    fragmentTransaction.replace(R.id.view_content_2, timetableDetailFragmentDay2);
                    fragmentTransaction.replace(R.id.view_content_3, timetableDetailFragmentDay3);
                    fragmentTransaction.replace(R.id.view_content_4, timetableDetailFragmentDay4);
                    fragmentTransaction.replace(R.id.view_content_5, timetableDetailFragmentDay5);

                    // All five replacements go in one commit, so they are applied together.
                    fragmentTransaction.commit();

                } else {

                    setContentView(R.layout.activity_pager_tabs);
                    // Lowers the action bar elevation here, while the tab strip gets its own
                    // elevation on Lollipop and later.
                    changeActionBarElevationDown();

                    // The adapter is created after timetable is assigned, which getItem depends
                    // on.
                    DaysPagerAdapter viewPagerAdapter = new DaysPagerAdapter(getSupportFragmentManager());
                    ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
                    viewPager.setAdapter(viewPagerAdapter);

                    SlidingTabLayout viewPagerTabs = (SlidingTabLayout) findViewById(R.id.view_pager_tabs);
                    viewPagerTabs.setViewPager(viewPager);
                    viewPagerTabs.setSelectedIndicatorColors(ContextCompat.getColor(TimetableDetailActivity.this, R.color.dbs_blue_40light));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        viewPagerTabs.setElevation(8);

                    // Opens the pager at the tab that Util.getSchoolDay returns; tabs 0 to 4 are
                    // Monday to Friday.
                    viewPager.setCurrentItem(Util.getSchoolDay());

                }
                // Runs in both branches, so the title only changes once loading finishes.
                getSupportActionBar().setTitle(className);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_timetable, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The parent intent carries FRAG_TIMETABLE under EXTRA_FRAGMENT, which tells
                // MainActivity which fragment to show when navigating up.
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                upIntent.putExtra(MainActivity.EXTRA_FRAGMENT, MainActivity.FRAG_TIMETABLE);
                // If the parent is not in this task, or this activity is the task root, a new back
                // stack is built from the parent chain. Otherwise navigateUpTo returns to the
                // existing parent.
                if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot()) {
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
                result = true;
                break;
            case R.id.menu_detail:
                // Shows the class name and the teacher stored by the load callback.
                new AlertDialog.Builder(TimetableDetailActivity.this)
                        .setTitle(className)
                        .setMessage("Class Teacher: " + classTeacher)
                        .show();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Backs the phone pager with five pages, one per weekday, built on demand from the loaded
     * timetable.
     */
    private class DaysPagerAdapter extends FragmentPagerAdapter {

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            // Positions 0 to 4 map to Monday to Friday; any other position leaves the title as the
            // empty string.
            switch (position) {
                case 0:
                    title = getString(R.string.monday);
                    break;
                case 1:
                    title = getString(R.string.tuesday);
                    break;
                case 2:
                    title = getString(R.string.wednesday);
                    break;
                case 3:
                    title = getString(R.string.thursday);
                    break;
                case 4:
                    title = getString(R.string.friday);
                    break;
            }
            return title;
        }

        DaysPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // Fixed at five to match the five weekday titles and the five day lists.
            return 5;
        }

        @Override
        public Fragment getItem(int position) {
            TimetableDetailFragment timetableDetailFragment = new TimetableDetailFragment();
            Bundle arguments = new Bundle();
            // Page i takes timetable.getList(i); for example, position 2 becomes the Wednesday
            // page.
            arguments.putStringArrayList(EXTRA_DETAIL, timetable.getList(position));
            timetableDetailFragment.setArguments(arguments);
            return timetableDetailFragment;
        }
    }
}
