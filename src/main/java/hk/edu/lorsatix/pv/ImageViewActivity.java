/*
 * Builds its single image view in code inside the shared fragment-host layout and hides that
 * layout's floating button. Volley's NetworkImageView then fetches the URL through the app-wide
 * image loader. The up arrow just closes the screen.
 */
package hk.edu.lorsatix.pv;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.app.BaseActivity;
import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;

/**
 * Shows one photo, given by its URL in EXTRA_IMAGE_LINK, fitted to the screen.
 */
public class ImageViewActivity extends BaseActivity {
    public static final String EXTRA_IMAGE_LINK = "hk.edu.lorsatix.pv.temp.ImageViewActivity.IMAGE_LINK";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frag);
        findViewById(R.id.view_fab).setVisibility(View.GONE);

        NetworkImageView image = new NetworkImageView(this);
        image.setId(R.id.view_image);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ((ViewGroup) findViewById(R.id.view_content)).addView(image,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The view fetches and decodes the URL through the app-wide loader, whose LruBitmapCache
        // is shared with every other NetworkImageView in the app.
        image.setImageUrl(getIntent().getStringExtra(EXTRA_IMAGE_LINK), AppController.getInstance().getImageLoader());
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
