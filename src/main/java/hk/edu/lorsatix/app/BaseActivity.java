/*
 * Base activity that installs a layout's Toolbar as the support action bar with up navigation and
 * a raised elevation. Subclasses can lower or raise that elevation again; both calls do nothing
 * below Lollipop.
 */
package hk.edu.lorsatix.app;

import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import hk.edu.lorsatix.R;

public class BaseActivity extends AppCompatActivity {

    public static final float TOOLBAR_ELEVATION = 8f;

    public void changeActionBarElevationDown() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0f);
        }
    }

    public void changeActionBarElevationUp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(TOOLBAR_ELEVATION);
        }
    }

    /**
     * The layout passed in must contain view_toolbar, because the action bar is taken from it
     * before the up arrow and elevation are set.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.view_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        changeActionBarElevationUp();
    }
}
