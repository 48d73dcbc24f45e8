/*
 * Puts RecyclerFragment's view inside a SwipeRefreshLayout so that pulling down on the list can
 * start a refresh. The custom layout starts the pull gesture only when the list is hidden or
 * already at its top. The remaining methods forward to that layout, so they need onCreateView to
 * have run first.
 */
package hk.edu.lorsatix.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SwipeRefreshFragment extends RecyclerFragment {

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private class RecyclerFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
        public RecyclerFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }
        @Override
        public boolean canChildScrollUp() {
            RecyclerView lv = getRecyclerView();
            // Returning false lets the pull start. That happens when the list is not visible or
            // cannot scroll further up, so a pull in the middle of the list scrolls it instead.
            return lv.getVisibility() == View.VISIBLE && ViewCompat.canScrollVertically(lv, -1);
        }
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    public boolean isRefreshing() {
        return mSwipeRefreshLayout.isRefreshing();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Uses the container's context, so container must not be null here.
        mSwipeRefreshLayout = new RecyclerFragmentSwipeRefreshLayout(container.getContext());
        mSwipeRefreshLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Overrides the progress bar that the parent's onCreateView shows for a new fragment. A
        // later setRecyclerVisibility(false) makes it visible again.
        getProgressBar().setVisibility(View.GONE);
        return mSwipeRefreshLayout;
    }

    public void setColorScheme(int resId) {
        mSwipeRefreshLayout.setColorScheme(resId);
    }

    public void setColorScheme(int resId1, int resId2, int resId3, int resId4) {
        mSwipeRefreshLayout.setColorScheme(resId1, resId2, resId3, resId4);
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mSwipeRefreshLayout.setOnRefreshListener(listener);
    }

    public void setRefreshing(boolean refreshing) {
        mSwipeRefreshLayout.setRefreshing(refreshing);
    }

}
