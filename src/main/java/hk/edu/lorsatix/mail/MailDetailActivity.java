/*
 * Shows mails one per page in a swipeable pager, starting at the tapped one.
 * NewMailFragment.handleClick opens it, passing the whole mail list and the start index as intent
 * extras. The adapter reads the list from the intent on each call and wraps the mail at a position
 * into a new MailDetailFragment's arguments.
 */
package hk.edu.lorsatix.mail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.app.BaseActivity;

public class MailDetailActivity extends BaseActivity {
    /**
     * EXTRA_DATA and EXTRA_POS are read from the launching intent; EXTRA_MAIL_DATA keys the single
     * mail in each page fragment's arguments.
     */
    public static final String EXTRA_DATA = "hk.edu.lorsatix.mail.data";
    public static final String EXTRA_POS = "hk.edu.lorsatix.mail.pos";
    public static final String EXTRA_MAIL_DATA = "hk.edu.lorsatix.mail.mail_data";

    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets a new fragment whose only input is its argument bundle; position is
            // always below getCount, which reads the same list.
            Fragment f = new MailDetailFragment();
            Bundle bun = new Bundle();
            bun.putParcelable(EXTRA_MAIL_DATA, getIntent().getParcelableArrayListExtra(EXTRA_DATA).get(position));
            f.setArguments(bun);
            return f;
        }

        @Override
        public int getCount() {
            return getIntent().getParcelableArrayListExtra(EXTRA_DATA).size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles stay empty because onCreate hides the pager strip that would show them.
            return "";
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager);
        findViewById(R.id.view_pager_strip).setVisibility(View.GONE);
        ViewPager mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        // Without EXTRA_POS the pager starts on the first mail.
        mViewPager.setCurrentItem(getIntent().getIntExtra(EXTRA_POS, 0));
        mViewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.padding_small));
        setTitle(R.string.app_email);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            case android.R.id.home:
                // The up arrow goes to this activity's declared parent rather than simply
                // finishing.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
