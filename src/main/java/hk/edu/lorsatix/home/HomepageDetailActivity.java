/*
 * Opens one homepage item full screen. The item parcel from the launching intent becomes the
 * argument of a HomepageDetailFragment placed in view_content, and the action bar gets an Up arrow
 * that returns to the declared parent activity. On Lollipop and later the bar is flattened and the
 * window may paint the status bar, which the fragment recolors as the page scrolls.
 */
package hk.edu.lorsatix.home;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.WindowManager;

import hk.edu.lorsatix.R;

public class HomepageDetailActivity extends AppCompatActivity {
	
	/**
	 * Intent and argument key under which the HomepageItem parcel travels.
	 */
	public static String EXTRA_ITEM = "hk.edu.lorsatix.home.item";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frag_no_toolbar);
		
		HomepageDetailFragment detailFrag = new HomepageDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(EXTRA_ITEM, getIntent().getParcelableExtra(EXTRA_ITEM));
		detailFrag.setArguments(bundle);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.view_content, detailFrag)
				.commit();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getSupportActionBar().setElevation(0f);
			// Without this flag the window ignores the status bar color the fragment sets.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}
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
