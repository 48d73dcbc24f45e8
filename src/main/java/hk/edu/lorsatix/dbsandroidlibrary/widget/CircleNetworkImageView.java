/*
 * Each bitmap NetworkImageView delivers to setImageBitmap passes through Util.getCroppedBitmap
 * before display.
 */
package hk.edu.lorsatix.dbsandroidlibrary.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.Util;

/**
 * A NetworkImageView that shows its loaded bitmap cut to a circle.
 */
public class CircleNetworkImageView extends NetworkImageView {

    public CircleNetworkImageView(Context context) {
        super(context);
    }

    public CircleNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm != null) {
            // The square side is the shorter edge, so a 400x300 bitmap becomes 300x300, centre
            // cropped into a 150-pixel-radius circle. A null bitmap, which clears the image, skips
            // the crop.
            int size = Math.min(bm.getWidth(), bm.getHeight());
            bm = Util.getCroppedBitmap(bm, size, size);
        }
        super.setImageBitmap(bm);
    }
}
