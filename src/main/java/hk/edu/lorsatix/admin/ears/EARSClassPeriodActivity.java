/*
 * Hosts the lesson picker for one class. It copies the class name from the launching intent into
 * the fragment's arguments, shows the fragment, titles the screen with the name, hides the
 * floating button, and handles Up navigation.
 */
package hk.edu.lorsatix.admin.ears;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.app.BaseActivity;

public class EARSClassPeriodActivity extends BaseActivity
{
	public static String EXTRA_DATA = "hk.edu.lorsatix.ears.data";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frag);

		EARSClassPeriodFragment periodFragment = new EARSClassPeriodFragment();
		Bundle bundle = new Bundle();
		// The class name is passed on unchanged, and EARSClassPeriodFragment later forwards it to
		// the detail screen.
		bundle.putString(EXTRA_DATA, getIntent().getStringExtra(EXTRA_DATA));
		periodFragment.setArguments(bundle);

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.view_content, periodFragment).commit();
		setTitle(getIntent().getStringExtra(EXTRA_DATA));
		findViewById(R.id.view_fab).setVisibility(View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
		// The home button navigates up from this task; every other item goes to the base class.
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
