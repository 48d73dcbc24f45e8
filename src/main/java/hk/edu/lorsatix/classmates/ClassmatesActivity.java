/*
 * Hosts a ClassmatesFragment for one class. The class name comes from the launching intent's
 * "class" extra; it is copied into the fragment's arguments and also used as the screen title. The
 * floating action button is hidden, and the home button navigates up within the same task.
 */
package hk.edu.lorsatix.classmates;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.app.BaseActivity;

public class ClassmatesActivity extends BaseActivity {
	/**
	 * The same key is used for the intent extra and the fragment argument, and ClassmatesFragment
	 * reads it from its arguments.
	 */
	public static final String EXTRA_CLASS = "class";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frag);

		ClassmatesFragment fragment = new ClassmatesFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_CLASS, getIntent().getStringExtra(EXTRA_CLASS));
		fragment.setArguments(args);
		getSupportFragmentManager().beginTransaction().replace(R.id.view_content, fragment).commit();

		setTitle(getIntent().getStringExtra(EXTRA_CLASS));
		findViewById(R.id.view_fab).setVisibility(View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
