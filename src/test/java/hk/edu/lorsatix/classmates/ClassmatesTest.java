/*
 * Opens the class list and the per-class member screens through Robolectric, against the server
 * the tests reach through the JVM's proxy properties. members() builds a ClassmatesActivity for a
 * class and can first point the HTTPS proxy port at a closed port so requests fail. Each test that
 * does so saves the port and restores it in a finally block. The tests check that a class loaded
 * once is shown again offline, that a failed load still reveals the list, and that the member rows
 * carry their text, status and photo.
 */
package hk.edu.lorsatix.classmates;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;

import hk.edu.lorsatix.Drawer;
import hk.edu.lorsatix.MainActivity;
import hk.edu.lorsatix.R;
import hk.edu.lorsatix.ServerTest;
import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.Util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's Classmates item lists the classes; a class shows its members with status and photo. */
@RunWith(RobolectricTestRunner.class)
public class ClassmatesTest extends ServerTest {
	private static String text(RecyclerView.ViewHolder holder, int id) {
		return ((TextView) holder.itemView.findViewById(id)).getText().toString();
	}

	/** The members' screen of class cl, opened with the proxy to the stand-in at a closed port (no network) when offline. */
	private static ClassmatesFragment members(String cl, boolean offline) throws Exception {
		if (offline)
			try (ServerSocket closed = new ServerSocket(0)) {
				System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
			}
		ClassmatesActivity a = Robolectric.buildActivity(ClassmatesActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ClassmatesActivity.class).putExtra(ClassmatesActivity.EXTRA_CLASS, cl)).setup().get();
		return (ClassmatesFragment) a.getSupportFragmentManager().findFragmentById(R.id.view_content);
	}

	@Test
	public void classOpenedBeforeShowsItsMembersOffline() throws Exception {
		// the request queue exists before this screen, as the app's start makes it
		AppController.getInstance().getRequestQueue();
		// Loading the class online first fills the cache that the offline screen then reads; the
		// class has two members.
		final ClassmatesFragment online = members("G8P", false);
		idleUntil(() -> online.getRecyclerAdapter().getItemCount() == 2);
		// The current proxy port is saved so the finally block can restore it for later tests.
		String port = System.getProperty("https.proxyPort");
		try {
			final ClassmatesFragment offline = members("G8P", true);
			idleUntil(() -> offline.getRecyclerAdapter().getItemCount() == 2);
			assertEquals(2, offline.getRecyclerAdapter().getItemCount());
		} finally {
			System.setProperty("https.proxyPort", port);
		}
	}

	@Test
	public void classThatFailsToLoadStopsTheLoader() throws Exception {
		String port = System.getProperty("https.proxyPort");
		try {
			final ClassmatesFragment offline = members("G8P", true);
			// The list becomes visible once the failed load stops the loader.
			idleUntil(() -> offline.getRecyclerView().getVisibility() == View.VISIBLE);
			assertEquals(View.VISIBLE, offline.getRecyclerView().getVisibility());
		} finally {
			System.setProperty("https.proxyPort", port);
		}
	}

	@Test
	public void classListThenMembersWithStatusAndPhoto() throws Exception {
		// These preferences mark the user as a non-teacher student of a class, and commit() makes
		// them readable by the activity built next.
		SettingsUtil.getSharedPreference(RuntimeEnvironment.getApplication()).edit().putBoolean("prefs_new_2", true).putBoolean("agreed", true)
				.putString("eclass.sid", "dbs200104").putString("eclass.class", "G8P").putBoolean("eclass.teacher", false).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Drawer.pick(main, R.id.nav_drawer_classmates);
		SchoolmatesFragment classes = (SchoolmatesFragment) main.getSupportFragmentManager().findFragmentById(R.id.view_content);
		RecyclerView rv = classes.getRecyclerView();
		// The class list has one row for each entry in Util.CLASSES.
		assertEquals(Util.CLASSES.length, rv.getAdapter().getItemCount());
		int g10d = Arrays.asList(Util.CLASSES).indexOf("G10D");
		// The row is scrolled into view and laid out, because findViewHolderForAdapterPosition
		// returns null for rows that are not bound.
		rv.scrollToPosition(g10d);
		shadowOf(getMainLooper()).idle();
		RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(g10d);
		assertEquals("G10D", text(row, android.R.id.text1));
		row.itemView.performClick();

		Intent intent = shadowOf(main).getNextStartedActivity();
		ClassmatesActivity a = Robolectric.buildActivity(ClassmatesActivity.class, intent).setup().get();
		assertEquals("G10D", a.getTitle());
		final RecyclerView members = ((ClassmatesFragment) a.getSupportFragmentManager().findFragmentById(R.id.view_content)).getRecyclerView();
		// ImageLoader hands its photos over 100 ms later: let the clock run
		idleUntil(() -> {
			// Each poll moves the paused main-looper clock forward by 100 ms, so the photos that
			// are delivered later arrive within the wait.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			// The wait ends only when there are three members, the second row is bound, and its
			// photo view has a drawable.
			return members.getAdapter().getItemCount() == 3 && members.findViewHolderForAdapterPosition(1) != null
					&& ((ImageView) members.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.view_info)).getDrawable() != null;
		});
		RecyclerView.ViewHolder second = members.findViewHolderForAdapterPosition(1);
		assertEquals("WONG Siu Ming\n黃小明", text(second, android.R.id.text1));
		assertEquals("Debate practice today", text(second, android.R.id.text2));
		assertNotNull(((ImageView) second.itemView.findViewById(R.id.view_info)).getDrawable());
		second.itemView.performClick();
		// Tapping a member shows that member's status text in a dialog.
		assertEquals("Debate practice today", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
	}
}
