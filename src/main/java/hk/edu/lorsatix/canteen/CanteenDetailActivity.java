/*
 * Shows the days from the launching intent as swipeable pages, one CanteenDetailFragment per Day
 * listing that day's foods. It opens at the requested position and takes the given canteen name as
 * its title. CanteenFragment.handleClick builds this intent with these extras when the device is
 * not a tablet.
 */
package hk.edu.lorsatix.canteen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.app.BaseActivity;

public class CanteenDetailActivity extends BaseActivity {
	public static final String EXTRA_DATA="hk.edu.lorsatix.canteen.data";
	public static final String EXTRA_LIST_DATA="hk.edu.lorsatix.canteen.list_data";
	public static final String EXTRA_POS="hk.edu.lorsatix.canteen.pos";
	public static final String EXTRA_TITLE="hk.edu.lorsatix.canteen.title";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager);
		ViewPager vp=(ViewPager)findViewById(R.id.view_pager);
		vp.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
		// Opens on the day that was tapped; a missing position falls back to the first page.
		vp.setCurrentItem(getIntent().getIntExtra(EXTRA_POS, 0));
		setTitle(getIntent().getStringExtra(EXTRA_TITLE));
	}

	private class SectionsPagerAdapter extends FragmentPagerAdapter{

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Re-reads the Day list from the intent on every call, so the launching intent must
			// carry EXTRA_DATA.
			return getIntent().getParcelableArrayListExtra(EXTRA_DATA).size();
		}

		@Override
		public Fragment getItem(int position) {
			CanteenDetailFragment cdf=new CanteenDetailFragment();
			Bundle b=new Bundle();
			// Each page receives only the food strings of its Day, under the key that
			// CanteenDetailFragment reads back.
			b.putStringArrayList(EXTRA_LIST_DATA, ((Day)getIntent().getParcelableArrayListExtra(EXTRA_DATA).get(position)).getFoods());
			cdf.setArguments(b);
			return cdf;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// Tab titles use the same title (subtitle) text as the list rows that led here.
			return ((Day)getIntent().getParcelableArrayListExtra(EXTRA_DATA).get(position)).getFullTitle();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled=false;
		
		switch(item.getItemId()){
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			handled=true;
			break;
		default:
			handled=super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
}
