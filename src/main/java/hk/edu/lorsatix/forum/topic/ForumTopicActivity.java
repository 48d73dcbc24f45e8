package hk.edu.lorsatix.forum.topic;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.app.BaseActivity;
import hk.edu.lorsatix.forum.cate.ForumCateFragment;
import hk.edu.lorsatix.forum.topic.input.ForumTopicInputActivity;

/**
 * An activity showing the topics of a single forum category.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing more than
 * a {@link ForumTopicFragment}.
 */
public class ForumTopicActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set a custom layout for this activity.
        setContentView(R.layout.activity_multipane);

        // Show the forum cate name as the activity title.
        setTitle(getIntent().getStringExtra(ForumCateFragment.EXTRA_CATE_NAME));

        // Remove the old detail fragment.

        if (getSupportFragmentManager().findFragmentById(
                R.id.view_detail) != null) {
            // Any fragment left in the detail pane is removed on every creation, including after
            // recreation, so a restored detail view from an earlier selection is not shown beside
            // a fresh topic list.
            getSupportFragmentManager().beginTransaction()
                    .remove(getSupportFragmentManager().findFragmentById(R.id.view_detail))
                    .commit();
        }

        // Only on first creation. After recreation the fragment manager restores the existing
        // ForumTopicFragment, and replacing it here would create a second instance with an empty
        // list.
        if (savedInstanceState == null) {
            ForumTopicFragment fragment = new ForumTopicFragment();

            Bundle arguments = new Bundle();

            // Pass the category details on to the fragment.
            arguments.putString(ForumCateFragment.EXTRA_CATE_ID,
                    getIntent().getStringExtra(ForumCateFragment.EXTRA_CATE_ID));
            arguments.putString(ForumCateFragment.EXTRA_CATE_NAME,
                    getIntent().getStringExtra(ForumCateFragment.EXTRA_CATE_NAME));
            // Falls back to dbs_blue when the intent has no color, so the fragment always gets a
            // color to pass on when a topic is opened.
            arguments.putInt(ForumCateFragment.EXTRA_COLOR, getIntent()
                    .getIntExtra(ForumCateFragment.EXTRA_COLOR,
                            ContextCompat.getColor(this, R.color.dbs_blue)));

            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.view_content, fragment).commit();
        }

        // Change the color.
        if (getIntent().getExtras().containsKey(ForumCateFragment.EXTRA_COLOR)) {
            // The action bar is tinted only when the caller passed a color. Otherwise the theme
            // default stays.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(
                    getIntent().getIntExtra(ForumCateFragment.EXTRA_COLOR,
                            ContextCompat.getColor(this, R.color.dbs_blue))));

            // Change the status bar color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                // setStatusBarColor has no visible effect unless the window draws the system bar
                // backgrounds.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                float[] hsv = new float[3];
                Color.colorToHSV(getIntent().getIntExtra(ForumCateFragment.EXTRA_COLOR,
                        ContextCompat.getColor(this, R.color.dbs_blue)), hsv);
                // Darkens the status bar by scaling brightness to 60% while keeping hue and
                // saturation. For example, V 1.0 becomes 0.6 and V 0.5 becomes 0.3.
                hsv[2] *= 0.6f;

                window.setStatusBarColor(Color.HSVToColor(hsv));
            }
        }

        findViewById(R.id.view_fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwards the category id and category array from this activity's own intent
                // unchanged.
                startActivity(new Intent(ForumTopicActivity.this, ForumTopicInputActivity.class)
                        .putExtra(ForumCateFragment.EXTRA_CATE_ID,
                                getIntent().getStringExtra(ForumCateFragment.EXTRA_CATE_ID))
                        .putExtra(ForumCateFragment.EXTRA_CATE_ARRAY, getIntent()
                                .getParcelableArrayListExtra(ForumCateFragment.EXTRA_CATE_ARRAY)));
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
