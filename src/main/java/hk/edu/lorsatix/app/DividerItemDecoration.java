/*
 * Draws a divider between neighbouring items of a RecyclerView laid out by a LinearLayoutManager,
 * in either orientation. getItemOffsets reserves a gap the divider's thickness before every item
 * except the first, and onDrawOver paints the divider into each of those gaps. With a null
 * drawable it neither reserves space nor draws anything.
 */
package hk.edu.lorsatix.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable mDivider;

    public DividerItemDecoration(Context context) {
        // Reads the theme's listDivider drawable, which may be null if the theme does not set one,
        // and then recycles the TypedArray.
        final TypedArray styledAttributes = context.obtainStyledAttributes(new int[]{ android.R.attr.listDivider });
        mDivider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

    public DividerItemDecoration(Drawable divider) {
        mDivider = divider;
    }

    /**
     * Any other layout manager throws, since orientation is needed to decide which edge gets the
     * divider.
     */
    private int getOrientation(RecyclerView parent) {
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            return layoutManager.getOrientation();
        } else {
            throw new IllegalStateException("DividerItemDecoration can only be used with a LinearLayoutManager.");
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (mDivider == null) {
            return;
        } else if (parent.getChildPosition(view) < 1) {
            return;
        }

        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            // Vertical lists get space above each item, and horizontal lists get it to the left,
            // using the drawable's intrinsic size.
            outRect.top = mDivider.getIntrinsicHeight();
        } else {
            outRect.left = mDivider.getIntrinsicWidth();
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            super.onDrawOver(c, parent, state);
            return;
        }

        // Initialized so that every bound is definitely assigned
        int left = 0, right = 0, top = 0, bottom = 0, size;
        int orientation = getOrientation(parent);
        int childCount = parent.getChildCount();

        if (orientation == LinearLayoutManager.VERTICAL) {
            size = mDivider.getIntrinsicHeight();
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
        } else { //horizontal
            size = mDivider.getIntrinsicWidth();
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
        }

        // Starts at the second visible child, matching the offsets. The cross axis spans the
        // parent inside its padding. The main axis ends at the child's edge less its margin and
        // runs back for the divider's thickness, filling the gap reserved in getItemOffsets.
        for (int i = 1; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            if (orientation == LinearLayoutManager.VERTICAL) {
                bottom = child.getTop() - params.topMargin;
                top = bottom - size;
            } else { //horizontal
                right = child.getLeft() - params.leftMargin;
                left = right - size;
            }
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
