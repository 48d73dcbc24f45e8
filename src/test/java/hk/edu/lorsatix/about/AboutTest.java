/*
 * Opens the About screen from the drawer and checks its five tabs, each contact row's action, and
 * the hymn page's play and stop menu item. Contact rows either start an intent at once or show a
 * dialog first, and the phone row dials only after the dialog's positive button is pressed. The
 * hymn tests give Robolectric's media player the media info it needs, then reach the fragment's
 * private player by reflection to check its state, including that it is released when the user
 * leaves About.
 */
package hk.edu.lorsatix.about;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;


import hk.edu.lorsatix.Drawer;
import hk.edu.lorsatix.MainActivity;
import hk.edu.lorsatix.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The five pages, the contact page's actions and the hymn's play and stop. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	@Test
	public void contactActionsAndHymnPlayStop() {
		MainActivity main = Drawer.open(R.id.nav_drawer_about);
		// The tab layout is a horizontal scroll view with a single child, the strip, whose
		// children are the tabs.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.view_pager_tabs)).getChildAt(0);
		// One tab for each of the five pages, the fifth being the hymn.
		assertEquals(5, tabs.getChildCount());
		assertEquals("Hymn", ((TextView) tabs.getChildAt(4)).getText().toString());

		main.findViewById(R.id.contact_address).performClick();
		// The address row starts a geo: intent carrying map coordinates and a zoom level.
		assertEquals("geo:22.323604,114.174149?z=18", shadowOf(main).getNextStartedActivity().getDataString());
		main.findViewById(R.id.contact_phone_1).performClick();
		// The phone row starts nothing at first; it shows a dialog with the number, and only its
		// positive button dials.
		AlertDialog call = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("20000001", ((TextView) call.findViewById(android.R.id.message)).getText().toString());
		call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the work posted by the dialog click run before the started intent is read.
		shadowOf(getMainLooper()).idle();
		Intent dial = shadowOf(main).getNextStartedActivity();
		// Action and data are joined into one string, so a failure shows both.
		assertEquals(Intent.ACTION_DIAL + " tel:20000001", dial.getAction() + " " + dial.getDataString());
		main.findViewById(R.id.contact_enq).performClick();
		assertEquals("mailto:enquiry@school.example", shadowOf(main).getNextStartedActivity().getDataString());
		// The hours row shows its detail text in a dialog instead of starting an activity.
		main.findViewById(R.id.contact_hours).performClick();
		assertEquals(main.getString(R.string.about_gate_detail),
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

		// The hymn page's menu plays res/raw/hymn and stops it.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			// Robolectric's player needs media info for each data source; this gives every source
			// a 3000 ms length and no preparation delay.
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				return new ShadowMediaPlayer.MediaInfo(3000, 0);
			}
		});
		Menu menu = ((Toolbar) main.findViewById(R.id.view_toolbar)).getMenu();
		// On the first page the audio item is hidden.
		assertFalse(menu.findItem(R.id.menu_audio).isVisible());
		tabs.getChildAt(4).performClick();
		// Forces the menu to be rebuilt for the newly selected page; the idle after it lets that
		// rebuild and the page change run.
		main.invalidateOptionsMenu();
		shadowOf(getMainLooper()).idle();
		assertEquals(4, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
		assertTrue(menu.findItem(R.id.menu_audio).isVisible());
		menu.performIdentifierAction(R.id.menu_audio, 0);
		// The player is held in the fragment's private field "mp", so reflection reads it.
		MediaPlayer player = ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentById(R.id.view_content), "mp");
		// Playback loops, so the hymn keeps playing until stopped.
		assertTrue(player.isPlaying() && player.isLooping());
		assertEquals(main.getString(R.string.menu_stop), menu.findItem(R.id.menu_audio).getTitle().toString());
		menu.performIdentifierAction(R.id.menu_audio, 0);
		// END is the state a player reaches after release, so the second tap both stops and frees
		// it.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertEquals(main.getString(R.string.menu_play), menu.findItem(R.id.menu_audio).getTitle().toString());
	}

	@Test
	public void leavingAboutReleasesThePlayingHymn() {
		// The same media info as above, given as a lambda.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		MainActivity main = Drawer.open(R.id.nav_drawer_about);
		((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(4);
		shadowOf(getMainLooper()).idle();
		((Toolbar) main.findViewById(R.id.view_toolbar)).getMenu().performIdentifierAction(R.id.menu_audio, 0);
		MediaPlayer player = ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentById(R.id.view_content), "mp");
		assertTrue(player.isPlaying());
		// Switching to Home replaces the About fragment; the player must then be released although
		// it was still playing.
		Drawer.pick(main, R.id.nav_drawer_home);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}
}
