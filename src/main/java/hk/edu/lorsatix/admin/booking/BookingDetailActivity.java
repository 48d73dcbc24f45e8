/*
 * Shows the sessions of one room on one day. It builds a subtitle from the room name and a date
 * computed from the EXTRA_DATE offset. It then hosts a BookingDetailFragment that receives all of
 * the intent's extras.
 */
package hk.edu.lorsatix.admin.booking;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.app.BaseActivity;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Implementation of Admin Booking Detail activity
 *
 * @see hk.edu.lorsatix.app.BaseActivity
 */
public class BookingDetailActivity extends BaseActivity {

    /**
     * The value is a day offset plus 2, and the key string equals
     * BookingLocationActivity.EXTRA_DATE, so extras put under either constant are read here.
     */
    public static String EXTRA_DATE = "hk.edu.lorsatix.booking.date";
    public static String EXTRA_ROOM = "hk.edu.lorsatix.booking.room";
    public static String EXTRA_ROOM_POS = "hk.edu.lorsatix.booking.room_pos";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frag);

        DateFormat df = DateFormat.getDateInstance();
        Calendar cal = Calendar.getInstance();
        // Subtracting 2 undoes the offset added by BookingFragment: 2 gives today and 5 gives
        // three days ahead. A missing extra gives -1, which is three days back. The product is int
        // arithmetic, so it stays in range only for small offsets; the shown offsets of 0 to 6
        // days reach at most 518400000.
        cal.setTimeInMillis(cal.getTimeInMillis() + 86400000 * (getIntent().getIntExtra(EXTRA_DATE, -1) - 2));

        setTitle(R.string.booking_sessions);
        // booking_sessions_info takes the room name first and the formatted date second.
        getSupportActionBar().setSubtitle(String.format(getString(R.string.booking_sessions_info),
                getIntent().getStringExtra(EXTRA_ROOM), df.format(cal.getTime())));

        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            BookingDetailFragment frag = new BookingDetailFragment();
            Bundle b = new Bundle();
            // Copies date, room name and room index, which the fragment reads from its arguments.
            b.putAll(getIntent().getExtras());
            frag.setArguments(b);

            getSupportFragmentManager().beginTransaction().replace(R.id.view_content, frag).commit();
        }

        // The shared activity_frag layout has a floating button that this screen does not use.
        findViewById(R.id.view_fab).setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
