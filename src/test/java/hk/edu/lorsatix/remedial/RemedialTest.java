/*
 * Exercises the remedial resources screen and its XML handler against the test server. The first
 * test marks the first run as done and opens the screen from the drawer. It then sets two spinners
 * and presses search. The three resulting rows must include a video, whose thumbnail loads and
 * whose tap opens no dialog, and a file, whose tap opens a dialog whose positive button queues a
 * download. The second test calls RemedialXMLHandler directly and checks how it sets link and
 * thumbnail for YouTube and file items.
 */
package hk.edu.lorsatix.remedial;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.ArrayList;
import java.util.List;

import hk.edu.lorsatix.Drawer;
import hk.edu.lorsatix.MainActivity;
import hk.edu.lorsatix.R;
import hk.edu.lorsatix.ServerTest;
import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.home.Feeds;
import hk.edu.lorsatix.tools.ListItemRecycler;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Remedial resources from the drawer, filtered by the three spinners. */
@RunWith(RobolectricTestRunner.class)
public class RemedialTest extends ServerTest {
	@Test
	public void filtersSearchListDownloadAndThumbnail() throws Exception {
		// "prefs_new_2" is set before MainActivity starts so the app opens past its first run.
		SettingsUtil.getSharedPreference(RuntimeEnvironment.getApplication()).edit().putBoolean("prefs_new_2", true).commit();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Drawer.pick(a, R.id.nav_drawer_remedial);
		RemedialFragment f = (RemedialFragment) a.getSupportFragmentManager().findFragmentById(R.id.view_content);
		// Grade 10, Mathematics, all levels.
		((Spinner) a.findViewById(R.id.spinner1)).setSelection(4);
		((Spinner) a.findViewById(R.id.spinner2)).setSelection(3);
		// Idling the main looper lets the spinner selections take effect before search is pressed.
		shadowOf(getMainLooper()).idle();
		a.findViewById(android.R.id.button1).performClick();
		final RecyclerView list = f.getRecyclerView();
		idleUntil(() -> list.getAdapter().getItemCount() > 0);
		// For these selections the server data yields exactly three rows.
		assertEquals(3, list.getAdapter().getItemCount());

		List<String> titles = new ArrayList<>();
		ListItemRecycler video = null, file = null;
		// Positions 0 to 2 are read as laid-out holders; the titles are gathered only to show in
		// the failure message.
		for (int i = 0; i < 3; i++) {
			ListItemRecycler h = (ListItemRecycler) list.findViewHolderForAdapterPosition(i);
			titles.add(h.getTitleText().getText().toString());
			if (h.getTitleText().getText().toString().equals("Quadratic equations")) video = h;
			if (h.getTitleText().getText().toString().equals("Logarithms challenge")) file = h;
		}
		assertTrue(titles.toString(), video != null && file != null);

		final ImageView thumb = video.getBackground();
		Feeds.idleForUntil(() -> thumb.getDrawable() instanceof BitmapDrawable);
		assertTrue(thumb.getDrawable() instanceof BitmapDrawable);
		// A video offers no download.
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		video.itemView.performClick();
		// The same latest dialog before and after the tap proves the video row created no dialog.
		assertSame(before, ShadowDialog.getLatestDialog());

		file.itemView.performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the download request reach the DownloadManager shadow before request 0 is
		// read.
		shadowOf(getMainLooper()).idle();
		ShadowDownloadManager dm = shadowOf((DownloadManager) a.getSystemService(android.content.Context.DOWNLOAD_SERVICE));
		// The queued URI is a full address, so the relative link seen in the second test is
		// resolved before download.
		assertEquals("http://cl.school.example/remedial/resources/math/F4_Logarithms.pdf",
				shadowOf(dm.getRequest(0)).getUri().toString());
	}

	@Test
	public void youtubeItemsKeepTheirIdAndThumbnail() throws Exception {
		final List<Remedial> got = new ArrayList<>();
		// The handler starts its request when constructed; the listener only collects the parsed
		// items.
		new RemedialXMLHandler(new XMLHandlerVolley.DoneListener<Remedial>() {
			public void xmlDoneHandling(ArrayList<Remedial> items) {
				got.addAll(items);
			}
		}, "10", "1", "math");
		idleUntil(() -> !got.isEmpty());
		assertEquals(2, got.size());
		// The two items may come in either order, so isYoutube picks which is the video and which
		// is the file.
		Remedial video = got.get(0).isYoutube() ? got.get(0) : got.get(1), file = got.get(0).isYoutube() ? got.get(1) : got.get(0);
		assertTrue(video.isYoutube() && !file.isYoutube());
		assertEquals("rQuadEqn0001", video.getLink());
		// A YouTube item keeps the bare id as its link and gets a thumbnail built from that id. A
		// file keeps a relative path and gets a shared PDF icon.
		assertEquals("http://i1.ytimg.com/vi/rQuadEqn0001/0.jpg", video.getThumbnail());
		assertEquals("math/F4_Quadratic_Exercise.pdf", file.getLink());
		assertEquals("http://cl.school.example/res/image/pdf.png", file.getThumbnail());
	}
}
