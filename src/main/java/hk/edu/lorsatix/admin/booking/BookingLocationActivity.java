/*
 * Hosts BookingLocationFragment for one chosen day. It forwards the day value from the intent to
 * the fragment's arguments and leaves the activity's floating button hidden.
 */
package hk.edu.lorsatix.admin.booking;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.app.BaseActivity;

/**
 * Implementation of Admin Booking Location activity
 *
 * @see hk.edu.lorsatix.app.BaseActivity
 */
public class BookingLocationActivity extends BaseActivity {

    /**
     * Same key string as BookingDetailActivity.EXTRA_DATE, so the value moves between the two
     * activities under either constant.
     */
    public static String EXTRA_DATE = "hk.edu.lorsatix.booking.date";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frag);

        setTitle(R.string.booking_choose_room);

        // Only on first creation; after recreation the fragment manager restores the fragment and
        // its arguments.
        if (savedInstanceState == null) {
            BookingLocationFragment frag = new BookingLocationFragment();
            Bundle b = new Bundle();
            // Forwarded unchanged, still offset by 2; a missing extra becomes -1.
            b.putInt(EXTRA_DATE, getIntent().getIntExtra(EXTRA_DATE, -1));
            frag.setArguments(b);

            getSupportFragmentManager().beginTransaction().replace(R.id.view_content, frag).commit();
        }

        // The shared layout's floating button is not used on this screen.
        findViewById(R.id.view_fab).setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // Up returns to the parent activity declared for this one.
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
