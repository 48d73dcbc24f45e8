/*
 * Hosts a ProfileFragment and forwards the background image resource from the launch intent under
 * EXTRA_BG_RES, falling back to bg_school_1 when the extra is absent. The action bar's home button
 * navigates up to the parent activity.
 */
package hk.edu.lorsatix.profile;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import hk.edu.lorsatix.R;

public class ProfileActivity extends AppCompatActivity {
  public static String EXTRA_BG_RES = "res";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_frag_no_toolbar);

    ProfileFragment frag = new ProfileFragment();
    Bundle arg = new Bundle();
    // Only this int extra is passed on. Its default matches the fallback ProfileFragment uses if
    // the argument is missing.
    arg.putInt(EXTRA_BG_RES, getIntent().getIntExtra(EXTRA_BG_RES, R.drawable.bg_school_1));
    frag.setArguments(arg);
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.view_content, frag)
        .commit();

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Up navigates to the parent activity within the same task, rather than simply finishing
        // this activity.
        NavUtils.navigateUpFromSameTask(this);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
