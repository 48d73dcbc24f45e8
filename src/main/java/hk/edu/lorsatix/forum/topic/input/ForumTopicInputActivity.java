/*
 * Hosts the new-topic form: the category id and category list from the launching intent become the
 * arguments of a ForumTopicInputFragment, which is shown as a dialog over an otherwise empty
 * layout. The fragment finishes this activity when it closes, and the toolbar's home action acts
 * like Back.
 */
package hk.edu.lorsatix.forum.topic.input;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.forum.cate.ForumCateFragment;

public class ForumTopicInputActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frag_no_toolbar);
		
		if (savedInstanceState == null) { // a recreated activity gets its dialog back from the fragment manager
			ForumTopicInputFragment fragTopicInput = new ForumTopicInputFragment();
			Bundle bundle = new Bundle();
			bundle.putString(ForumCateFragment.EXTRA_CATE_ID, getIntent().getStringExtra(ForumCateFragment.EXTRA_CATE_ID));
			bundle.putParcelableArrayList(ForumCateFragment.EXTRA_CATE_ARRAY, getIntent().getParcelableArrayListExtra(ForumCateFragment.EXTRA_CATE_ARRAY));
			fragTopicInput.setArguments(bundle);
			// The "dialog" tag is the name under which the fragment manager keeps the dialog
			// across recreation.
			fragTopicInput.show(getSupportFragmentManager(), "dialog");
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
