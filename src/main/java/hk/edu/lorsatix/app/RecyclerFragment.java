/*
 * Fragment that wraps a RecyclerView with a progress bar, header and footer, and switches between
 * showing the list and showing the progress bar. It starts with the progress bar shown and saves
 * the list's visibility across state saves. Its helpers forward adapter, layout manager, animator
 * and decoration calls to the RecyclerView, so they can only be used after onCreateView.
 * updateRecyclerAdapter turns an old and a new list into fine-grained adapter notifications and
 * makes the list visible.
 */
package hk.edu.lorsatix.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import hk.edu.lorsatix.MainActivity;
import hk.edu.lorsatix.R;

import java.util.ArrayList;

/**
 * An custom fragment which display the common recycler view inside a recycler fragment.
 */
public class RecyclerFragment extends Fragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayout headerView, footerView;

    /**
     * Does nothing before onCreateView, when no RecyclerView is set. Otherwise the progress bar
     * takes the list's place.
     */
    private void hideRecyclerView() {
        if(getRecyclerView() != null) {
            getRecyclerView().setVisibility(View.GONE);
            getProgressBar().setVisibility(View.VISIBLE);
        }
    }

    private void showRecyclerView() {
        if(getRecyclerView() != null) {
            getRecyclerView().setVisibility(View.VISIBLE);
            getProgressBar().setVisibility(View.GONE);
        }
    }

    /**
     * Adds to the padding already present, so calling it twice with true adds the padding twice.
     */
    public void addLeftRightPadding(boolean apply) {
        if(apply) {
            int padding = getResources().getDimensionPixelOffset(R.dimen.padding_xsmall);
            getRecyclerView().setPadding(getRecyclerView().getPaddingLeft() + padding, getRecyclerView().getPaddingTop(),
                    getRecyclerView().getPaddingRight() + padding, getRecyclerView().getPaddingBottom());
        }
    }

    public void addRecyclerItemDecoration(RecyclerView.ItemDecoration item) {
        getRecyclerView().addItemDecoration(item);
    }

    public LinearLayout getFooterView() {
        return footerView;
    }

    public LinearLayout getHeaderView() {
        return headerView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public RecyclerView.Adapter getRecyclerAdapter() {
        return getRecyclerView().getAdapter();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public boolean getRecyclerVisibility() {
        return getRecyclerView() != null && getRecyclerView().getVisibility() == View.VISIBLE;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null)
            setRecyclerVisibility(savedInstanceState.getBoolean("visible"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_recycler, container, false);

        setRecyclerView((RecyclerView) v.findViewById(R.id.view_list));
        // Resets the padding to zero, so the FAB padding below and addLeftRightPadding build on a
        // known value.
        getRecyclerView().setPadding(0, 0, 0, 0);
        setProgressBar((ProgressBar) v.findViewById(R.id.view_load));
        setHeaderView((LinearLayout) v.findViewById(R.id.view_header));
        setFooterView((LinearLayout) v.findViewById(R.id.view_footer));

        // Only a new fragment starts hidden; a restored one gets its visibility back in
        // onActivityCreated.
        if(savedInstanceState == null) {
            hideRecyclerView();
        }

        if(getActivity() instanceof MainActivity && v.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) v.getLayoutParams())
                    .setMargins(getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin), 0,
                            getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin), 0);
        }

        if(getActivity().findViewById(R.id.view_fab) != null && getActivity().findViewById(R.id.view_fab).getVisibility() != View.GONE) {
            // When the floating button's x lies within the list's horizontal span, bottom padding
            // is added and clipping is turned off. That lets the last rows scroll up past the
            // button while the padding area still shows content.
            if(getActivity().findViewById(R.id.view_fab).getX() <= getRecyclerView().getX() + getRecyclerView().getWidth()
                    && getActivity().findViewById(R.id.view_fab).getX() >= getRecyclerView().getX()) {
                getRecyclerView().setPadding(0, 0, 0,
                        getResources().getDimensionPixelOffset(R.dimen.list_padding_for_fab));
                getRecyclerView().setClipToPadding(false);
            }
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onActivityCreated.
        outState.putBoolean("visible", getRecyclerVisibility());
    }

    public void setFooterView(LinearLayout footerView) {
        this.footerView = footerView;
    }

    public void setHeaderView(LinearLayout headerView) {
        this.headerView = headerView;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setRecyclerAdapter(RecyclerView.Adapter adapter) {
        getRecyclerView().setAdapter(adapter);
    }

    public void setRecyclerItemAnimator(RecyclerView.ItemAnimator animator) {
        getRecyclerView().setItemAnimator(animator);
    }

    public void setRecyclerLayoutManager(RecyclerView.LayoutManager layout) {
        getRecyclerView().setLayoutManager(layout);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setRecyclerVisibility(boolean visibility) {
        if(visibility)
            showRecyclerView();
        else
            hideRecyclerView();
    }

    /**
     * An optimized method to update the recycler adapter. It can handle both large scale add/remove
     * by detecting if the the old ArrayList is subset of the new ArrayList.
     * @param oldList a ArrayList
     * @param newList a ArrayList
     * @param detectSimpleAddRemove set to true to notify single insertions or removals when the sizes differ, otherwise the whole data set is notified as changed.
     * @param scrollToTop set to true to scroll to position 0 smoothly
     */
    public void updateRecyclerAdapter(ArrayList oldList, ArrayList newList, boolean detectSimpleAddRemove, boolean scrollToTop) {
        // The adapter must already hold newList's data when this runs, because these calls only
        // report what changed.
        setRecyclerVisibility(true);

        // Empty lists are handled first as one whole-range insert or remove, e.g. old size 0 and
        // new size 5 reports items 0 to 4 as inserted.
        if(oldList.size() == 0) {
            getRecyclerAdapter().notifyItemRangeInserted(0, newList.size());
        } else if(newList.size() == 0) {
            getRecyclerAdapter().notifyItemRangeRemoved(0, oldList.size());
        } else if(oldList.size() < newList.size() && detectSimpleAddRemove) {
            // j counts insertions found so far, so i - j is the matching old index. Example: old
            // [A,C] and new [A,B,C,D]. B differs from C, so 1 is inserted and j becomes 1. C then
            // matches old[1], and D runs past the old list, so 3 is inserted.
            int j = 0;
            for(int i=0;i<newList.size(); i++) {
                // Detect add, so the old ArrayList should be subset of the new ArrayList
                if(i - j < oldList.size()) {
                    if (!(oldList.get(i - j).equals(newList.get(i)))) {
                        getRecyclerAdapter().notifyItemInserted(i);
                        j++;
                    }
                } else {
                    getRecyclerAdapter().notifyItemInserted(i);
                }
            }
        } else if(oldList.size() > newList.size() && detectSimpleAddRemove) {
            // Maps each surviving item to its old index, then reports each old index missing from
            // that map. Positions are shifted down by j because earlier removals already moved
            // later items. Example: old [A,B,C,D] and new [A,C] give [0,2]; removals are reported
            // at 1 and then at 3 - 1 = 2.
            ArrayList<Integer> list = new ArrayList<>();
            for(Object o : newList) {
                list.add(oldList.indexOf(o));
            }
            int j = 0;
            for(int i=0; i < oldList.size(); i++) {
                if (list.indexOf(i) == -1) {
                    getRecyclerAdapter().notifyItemRemoved(i - j);
                    j++;
                }
            }
        } else {
            // Equal sizes, or changed sizes without detectSimpleAddRemove, fall back to a full
            // refresh.
            getRecyclerAdapter().notifyDataSetChanged();
        }
        if(scrollToTop)
            getRecyclerView().smoothScrollToPosition(0);
    }
}
