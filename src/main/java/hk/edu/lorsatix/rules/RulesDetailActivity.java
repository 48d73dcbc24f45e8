package hk.edu.lorsatix.rules;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.app.BaseActivity;
import hk.edu.lorsatix.app.TextFragment;

/**
 * Pages through the school rules, opening on the one tapped. Each page is a TextFragment holding
 * the rule's text from R.array.rules_content, with its zoom seek bar.
 */
public class RulesDetailActivity extends BaseActivity {
	/**
	 * The rule titles (String[]), one a page, in the order of R.array.rules_content.
	 */
	public static final String EXTRA_TITLE_DATA = "hk.edu.lorsatix.rules.title_data";
	/**
	 * Index of the rule to open.
	 */
	public static final String EXTRA_POS = "hk.edu.lorsatix.rules.pos";

	private String[] titles;
	private String[] contents;

	private class RulesPagerAdapter extends FragmentPagerAdapter {
		RulesPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			TextFragment fragment = new TextFragment();
			Bundle arguments = new Bundle();
			arguments.putString(TextFragment.EXTRA_TEXT, contents[position]);
			arguments.putStringArray(EXTRA_TITLE_DATA, titles);
			arguments.putInt(EXTRA_POS, position);
			fragment.setArguments(arguments);
			return fragment;
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titles = getIntent().getStringArrayExtra(EXTRA_TITLE_DATA);
		contents = getResources().getStringArray(R.array.rules_content);

		setContentView(R.layout.activity_pager);
		ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
		viewPager.setAdapter(new RulesPagerAdapter(getSupportFragmentManager()));
		viewPager.setCurrentItem(getIntent().getIntExtra(EXTRA_POS, 0));
		setTitle(R.string.rules_detail_title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
