/*
 * Checks the rules screen without a server. The main screen's list has one row per entry of
 * rules_title. Tapping the third row opens RulesDetailActivity with its pager on page 2, showing
 * the matching rules_content entry. The same test then opens the zoom popup from the toolbar and
 * checks that full seek-bar progress doubles the page's text size.
 */
package hk.edu.lorsatix.rules;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import hk.edu.lorsatix.Drawer;
import hk.edu.lorsatix.MainActivity;
import hk.edu.lorsatix.R;
import hk.edu.lorsatix.app.TextFragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rule titles, a rule's text on its page, the zoom seek bar. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void ruleOpensOnItsPageWithZoom() {
		MainActivity main = Drawer.open(R.id.nav_drawer_rules);
		String[] titles = main.getResources().getStringArray(R.array.rules_title);
		RecyclerView list = main.findViewById(R.id.view_list);
		assertEquals(titles.length, list.getAdapter().getItemCount());
		// Position 2 is tapped, not 0, so a pager that ignored the chosen index would fail the
		// next checks.
		list.findViewHolderForAdapterPosition(2).itemView.performClick();

		Intent intent = shadowOf(main).getNextStartedActivity();
		RulesDetailActivity activity = Robolectric.buildActivity(RulesDetailActivity.class, intent).setup().get();
		ViewPager pager = activity.findViewById(R.id.view_pager);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(titles[2], pager.getAdapter().getPageTitle(2));
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so this
		// finds the fragment of page 2.
		Fragment page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":2");
		TextView text = page.getView().findViewById(android.R.id.text1);
		assertEquals(activity.getResources().getStringArray(R.array.rules_content)[2], text.getText().toString());

		// Zoom: the menu button drops down a seek bar; full progress doubles the text size.
		float size = text.getTextSize();
		MenuItem zoom = ((Toolbar) activity.findViewById(R.id.view_toolbar)).getMenu().getItem(0);
		zoom.getActionView().performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		SeekBar seekBar = (SeekBar) popup.getContentView();
		seekBar.setProgress(seekBar.getMax());
		// The main looper runs 300 ms ahead so any posted resize happens before the size is read.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
		// A tolerance of 1 allows rounding; a 14 px text must end between 27 and 29 px.
		assertEquals(2 * size, ((TextFragment) page).getTextView().getTextSize(), 1f);
		// The popup must stay open after the seek bar moves.
		assertTrue(popup.isShowing());
	}
}
