/*
 * Launches NFCActivity with a mock tag, as a card tap delivers it, and waits until the request
 * that looks the card up has finished, whether it succeeded or not. A known card stores its id and
 * the student's sid, toasts success, and starts MainActivity with the drawer signed in. An unknown
 * card, or a lookup that cannot reach the server, leaves no sid and finishes the activity.
 */
package hk.edu.lorsatix.nfc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import hk.edu.lorsatix.MainActivity;
import hk.edu.lorsatix.R;
import hk.edu.lorsatix.ServerTest;
import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A student card held to the phone signs its student in. */
@RunWith(RobolectricTestRunner.class)
public class NFCActivityTest extends ServerTest {
	private final SharedPreferences sp = SettingsUtil.getSharedPreference(RuntimeEnvironment.getApplication());

	@Before
	public void nfcOn() {
		// Makes the device report NFC as present and switched on before each test.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
		// Marks the first run as done, the same key Feeds.start sets, so that MainActivity can be
		// built from the intent later.
		sp.edit().putBoolean("prefs_new_2", true).commit();
	}

	/** Holds a card (its id as the reader gives the bytes) to the phone; returns the activity once the card list has come. */
	private static NFCActivity hold(byte... id) throws Exception {
		Tag tag = Tag.createMockTag(id, new int[]{ 1 }, new Bundle[]{ new Bundle() }, 0);
		final List<Object> cards = new ArrayList<>();
		// Records the card-to-id request when it finishes, so hold returns only after the lookup
		// has ended, with or without an answer.
		AppController.getInstance().getRequestQueue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
			public void onRequestFinished(Request<Object> request) {
				if ("card_to_id_req".equals(request.getTag())) cards.add(request);
			}
		});
		NFCActivity a = Robolectric.buildActivity(NFCActivity.class,
				new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)).setup().get();
		idleUntil(() -> !cards.isEmpty());
		return a;
	}

	@Test
	public void cardOfStudentSignsInAndOpensMain() throws Exception {
		final NFCActivity a = hold((byte) 0xc3, (byte) 0xb2, (byte) 0xa1, (byte) 0x04);
		idleUntil(() -> a.isFinishing());
		// The stored card id is the held bytes in reverse order, written as lower-case hex.
		assertEquals("04a1b2c3", sp.getString("eclass.stucard", ""));
		assertEquals("dbs180001", sp.getString("eclass.sid", ""));
		assertEquals(a.getString(R.string.nfc_done), ShadowToast.getTextOfLatestToast());
		Intent main = shadowOf(a).getNextStartedActivity();
		MainActivity m = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		NavigationView drawer = m.findViewById(R.id.main_drawer_list);
		// Being signed in shows the E-mail drawer item and puts the student's name and sid in the
		// header.
		assertTrue(drawer.getMenu().findItem(R.id.nav_drawer_email).isVisible());
		assertEquals("CHAN Tai Man (dbs180001)", ((TextView) drawer.getHeaderView(0).findViewById(android.R.id.text1)).getText().toString());
	}

	@Test
	public void unknownCardSignsNobodyIn() throws Exception {
		NFCActivity a = hold((byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04);
		// No sid is stored and nothing is started; the activity ends with the failure toast.
		assertFalse(sp.contains("eclass.sid"));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.nfc_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cardListThatFailsToLoadEndsTheLoading() throws Exception {
		String port = System.getProperty("https.proxyPort");
		// Binding to port 0 takes a free port, and closing the socket straight away leaves a port
		// nothing listens on.
		try (ServerSocket closed = new ServerSocket(0)) {
			// no network: the proxy to the stand-in points at a closed port
			System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			NFCActivity a = hold((byte) 0xc3, (byte) 0xb2, (byte) 0xa1, (byte) 0x04);
			assertTrue(a.isFinishing());
			assertFalse(sp.contains("eclass.sid"));
		} finally {
			// Restores the proxy port so that later tests reach the server again.
			System.setProperty("https.proxyPort", port);
		}
	}
}
