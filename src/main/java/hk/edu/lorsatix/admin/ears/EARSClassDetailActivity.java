/*
 * Hosts the student list for one class and one lesson. It copies the class name and lesson number
 * from the launching intent into the fragment's arguments and shows the fragment in the content
 * area. It also titles the screen with both values, hides the floating button, and sends the Up
 * button to the parent activity.
 */
package hk.edu.lorsatix.admin.ears;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.app.BaseActivity;

public class EARSClassDetailActivity extends BaseActivity
{
	public static String EXTRA_CLASS = "hk.edu.lorsatix.ears.class";
	public static String EXTRA_PERIOD = "hk.edu.lorsatix.ears.period";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frag);

		EARSClassDetailFragment detailFragment = new EARSClassDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_CLASS, getIntent().getStringExtra(EXTRA_CLASS));
		// A missing lesson number defaults to 1. The title below uses the same default, so the
		// title and the fetched list always name the same lesson.
		bundle.putInt(EXTRA_PERIOD, getIntent().getIntExtra(EXTRA_PERIOD, 1));
		detailFragment.setArguments(bundle);

		// Replace swaps out whatever fragment is already in view_content, so only one detail
		// fragment is shown at a time.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.view_content, detailFragment).commit();
		setTitle(String.format(
				getString(R.string.ears_class_detail_title),
				getIntent().getStringExtra(EXTRA_CLASS),
				getIntent().getIntExtra(EXTRA_PERIOD, 1)));
		findViewById(R.id.view_fab).setVisibility(View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId())
		{
		// The action bar's home button navigates up from this task instead of being passed on to
		// the base class.
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
}
