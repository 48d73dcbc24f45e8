/*
 * Hosts a five-tab pager for the About section and an options-menu audio toggle that works only on
 * the last tab. The adapter builds the page fragments on demand: tab 0 is the contact page, and
 * tabs 1 to 4 are TextFragments fed one string resource each. The audio item keeps its play/stop
 * state in its own title and starts or stops a looping MediaPlayer. mViewPager is shared by the
 * menu callbacks to check which tab is showing, so the menu callbacks need onCreateView to have
 * run first. The player is released when the fragment is destroyed.
 */
package hk.edu.lorsatix.about;

import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.app.BaseActivity;
import hk.edu.lorsatix.app.TextFragment;
import hk.edu.lorsatix.widget.SlidingTabLayout;

/**
 * Implementation of App About page
 *
 * @see android.support.v4.app.Fragment
 */
public class AboutFragment extends Fragment {

    /**
     * Set in onCreateView and read by both menu callbacks to check whether tab 4 is current.
     */
    private ViewPager mViewPager;

    /**
     * Only set once playback has been started from the menu. It is released on stop or when the
     * fragment is destroyed, and recreated on the next play.
     */
    private MediaPlayer mp;

    // 分頁 Adapter (標題來源 R.array.about_total)
    private class AboutPagerAdapter extends FragmentPagerAdapter {
        /** 創建物件  ***/
        public AboutPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /** 按照 position 取得頁面  ***/
        @Override
        public Fragment getItem(int position) {
            // A TextFragment is always created and gets the arguments even at position 0, where
            // the contact fragment is returned instead. For positions 1 to 4, result stays equal
            // to frag.
            TextFragment frag = new TextFragment();
            Fragment result = frag;
            Bundle b = new Bundle();
            switch (position) {
                case 0:
                    result = new AboutContactFragment();
                    break;
                case 1:
                    b.putString(TextFragment.EXTRA_TEXT, getResources().getString(R.string.about_v_detail));
                    break;
                case 2:
                    b.putString(TextFragment.EXTRA_TEXT, getResources().getString(R.string.about_m_detail));
                    break;
                case 3:
                    b.putString(TextFragment.EXTRA_TEXT, getResources().getString(R.string.about_h_detail));
                    break;
                case 4:
                    b.putString(TextFragment.EXTRA_TEXT, getResources().getString(R.string.about_hy_detail));
                    // Only tab 4 gets EXTRA_MIDDLE; it is also the only tab on which the audio
                    // menu acts.
                    b.putBoolean(TextFragment.EXTRA_MIDDLE, true);
                    break;
            }
            frag.setArguments(b);
            return result;
        }

        /** 傳回頁數  ***/
        @Override
        public int getCount() {
            // Must agree with the cases handled in getItem and with the length of
            // R.array.about_total, because getPageTitle indexes that array directly.
            return 5;
        }

        /** 按照 position 取得標題  ***/
        @Override
        public CharSequence getPageTitle(int position) {
            // The position is used as an array index, so an array shorter than five entries throws
            // here.
            return AboutFragment.this.getResources().getStringArray(R.array.about_total)[position];
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, the menu callbacks below are never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The inflated menu supplies R.id.menu_audio, which onPrepareOptionsMenu and
        // onOptionsItemSelected look up.
        inflater.inflate(R.menu.menu_hymn, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView;

        getActivity().setTitle(R.string.app_about);

        rootView = inflater.inflate(R.layout.frag_pager_tabs, container, false);

        // The child fragment manager makes this fragment the owner of the page fragments.
        AboutPagerAdapter pagerAdapter = new AboutPagerAdapter(getChildFragmentManager());

        mViewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        mViewPager.setAdapter(pagerAdapter);

        SlidingTabLayout indicator = (SlidingTabLayout) rootView.findViewById(R.id.view_pager_tabs);
        indicator.setViewPager(mViewPager);
        // Tabs are tied to the pager so that swiping and tab taps stay in sync, and titles come
        // from getPageTitle.
        indicator.setSelectedIndicatorColors(ContextCompat.getColor(getActivity(), R.color.dbs_blue_40light));

        // View.setElevation exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            indicator.setElevation(8.0f);
        }

        ((BaseActivity) getActivity()).changeActionBarElevationDown();

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Starts as true, so menu_audio is reported as handled even when the current tab is not 4
        // and nothing happens.
        boolean handled = true;

        switch(menuItem.getItemId()) {
            case R.id.menu_audio:
                if (mViewPager.getCurrentItem() == 4) {
                    // The title doubles as the toggle state. If it reads "play", a new looping
                    // player is created and started and the item switches to "stop". If it reads
                    // "stop", the player is stopped and released and the item switches back.
                    if (menuItem.getTitle().equals(getString(R.string.menu_play))) {
                        menuItem.setTitle(R.string.menu_stop);
                        menuItem.setIcon(R.drawable.ic_menu_stop);
                        mp = MediaPlayer.create(getActivity(), R.raw.hymn);
                        mp.start();
                        mp.setLooping(true);
                    } else if (menuItem.getTitle().equals(getString(R.string.menu_stop))) {
                        menuItem.setTitle(R.string.menu_play);
                        menuItem.setIcon(R.drawable.ic_menu_play);
                        mp.stop();
                        mp.release();
                    }
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The audio item is hidden whenever the menu is prepared while a tab other than 4 is
        // showing.
        if (mViewPager.getCurrentItem() != 4) {
            menu.findItem(R.id.menu_audio).setVisible(false);
        }
    }

    @Override
    public void onDestroy() {
        // Playback ends with the page; a player already stopped is released again harmlessly.
        if (mp != null) mp.release();
        super.onDestroy();
    }
}
