/*
 * Signs a student in by writing stored preferences, then checks that the user's mail appears both
 * among Home's rows and on the drawer's E-mail page, newest first, and that tapping a row opens
 * MailDetailActivity on that mail. A helper fetches mail for a given sid and password directly
 * through NewMailJSONHandler and watches the shared Volley queue for the mail request to finish.
 * It is used to check password padding, a wrong password, and a password whose encrypted form
 * needs URL encoding. The last test checks that the refresh spinner stops when the server refuses
 * the login.
 */
package hk.edu.lorsatix.mail;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import hk.edu.lorsatix.Drawer;
import hk.edu.lorsatix.MainActivity;
import hk.edu.lorsatix.R;
import hk.edu.lorsatix.ServerTest;
import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.EncryptUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.home.HomeFragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The signed-in user's mail from the drawer's E-mail item and on Home, a mail's page, the encrypted password. */
@RunWith(RobolectricTestRunner.class)
public class MailTest extends ServerTest {
	/** Each row's title, bound as the list binds it. */
	@SuppressWarnings("unchecked")
	private static List<String> titles(RecyclerView rv) {
		// Binds a fresh holder for every position instead of reading on-screen holders, so rows
		// below the visible area are read too. The raw adapter cast is the reason for the
		// unchecked suppression.
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = rv.getAdapter();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			out.add(((TextView) holder.itemView.findViewById(android.R.id.text1)).getText().toString());
		}
		return out;
	}

	/** The subjects NewMailJSONHandler gets from the server for that login, or null when it gets none. */
	private static List<String> mails(String sid, String pw) throws Exception {
		final List<String> subjects = new ArrayList<>();
		// Set by the queue listener rather than the data callback, so the wait ends even when no
		// mail arrives.
		final AtomicBoolean finished = new AtomicBoolean();
		RequestQueue.RequestEventListener listener = (request, event) -> {
			if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && "mail_req".equals(request.getTag())) finished.set(true);
		};
		AppController.getInstance().getRequestQueue().addRequestEventListener(listener);
		// The callback only collects subjects; an empty list afterwards means the server returned
		// no mail.
		new NewMailJSONHandler(data -> {
			for (NewMail m : data) subjects.add(m.getSubject());
		}, sid, EncryptUtil.encryptAES256(pw).trim(), EncryptUtil.rightPadding(pw).length() - pw.length(), false, true);
		idleUntil(finished::get);
		// Removed so that later calls and tests do not leave listeners on the shared queue.
		AppController.getInstance().getRequestQueue().removeRequestEventListener(listener);
		// Returns null rather than an empty list, so a refused login can be checked with
		// assertNull.
		return subjects.isEmpty() ? null : subjects;
	}

	@Test
	public void mailOfTheSignedInUserOnHomeAndFromTheDrawerOpensItsPage() throws Exception {
		SharedPreferences.Editor e = SettingsUtil.getSharedPreference(RuntimeEnvironment.getApplication()).edit();
		// Marks the first-run screens and the agreement as done, and stores a student's sid,
		// class, encrypted password and pad: the state a login leaves.
		e.putBoolean("prefs_new_2", true).putBoolean("prefs_new_3", true).putBoolean("agreed", true).putString("eclass.sid", "dbs180001").putString("eclass.class", "G10D")
				.putBoolean("eclass.teacher", false).putString("eclass.pw", EncryptUtil.encryptAES256("student1").trim()).putInt("eclass.pw.pad", 8).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.view_content);
		// Waits for the last of the three titles to arrive before checking all of them.
		idleUntil(() -> titles(home.getRecyclerView()).contains("Mock exam seating"));
		assertTrue(titles(home.getRecyclerView()).containsAll(Arrays.asList("Practice moved", "Library books overdue", "Mock exam seating")));

		Drawer.pick(main, R.id.nav_drawer_email);
		final NewMailFragment mail = (NewMailFragment) main.getSupportFragmentManager().findFragmentById(R.id.view_content);
		idleUntil(() -> mail.getRecyclerAdapter().getItemCount() == 3);
		// newest first
		assertEquals(Arrays.asList("Practice moved", "Library books overdue", "Mock exam seating"), titles(mail.getRecyclerView()));

		// Row 1 is the second newest mail, and the detail pager must open on that same index.
		mail.getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		MailDetailActivity detail = Robolectric.buildActivity(MailDetailActivity.class, intent).setup().get();
		shadowOf(getMainLooper()).idle();
		// Only the page on screen has its menu visible, so only that page's title is compared.
		for (Fragment page : detail.getSupportFragmentManager().getFragments())
			if (page.isMenuVisible())
				assertEquals("Library books overdue", ((TextView) page.getView().findViewById(android.R.id.text1)).getText().toString());
		assertEquals(1, ((android.support.v4.view.ViewPager) detail.findViewById(R.id.view_pager)).getCurrentItem());
	}

	@Test
	public void passwordIsPaddedToWholeBlocksAndOnlyTheRightOneGetsMail() throws Exception {
		// Padding adds zeros up to whole 16-character blocks. A password that already fills a
		// whole block gains a full extra block, 16 becoming 32.
		assertEquals("abcde00000000000", EncryptUtil.rightPadding("abcde"));
		assertEquals("0123456789abcdef0000000000000000", EncryptUtil.rightPadding("0123456789abcdef"));
		assertEquals(Arrays.asList("Debate final"), mails("dbs180002", "student2"));
		// The same sid with a different password gets no mail.
		assertNull(mails("dbs180002", "student1"));
	}

	@Test
	public void passwordWhoseEncryptedFormHoldsAPlusGetsMail() throws Exception {
		// teacher1 encrypts to a text with a '+', which a query decodes as a space unless it is encoded
		assertEquals(Arrays.asList("Staff meeting"), mails("ltw", "teacher1"));
	}

	@Test
	public void refreshThatTheServerRefusesStopsTheSpinners() throws Exception {
		// The stored password is one the server refuses for this sid, as the wrong-password check
		// above shows.
		SettingsUtil.getSharedPreference(RuntimeEnvironment.getApplication()).edit().putBoolean("prefs_new_2", true).putBoolean("prefs_new_3", true).putBoolean("agreed", true)
				.putString("eclass.sid", "dbs180002").putBoolean("eclass.teacher", false).putString("eclass.pw", EncryptUtil.encryptAES256("student1").trim()).putInt("eclass.pw.pad", 8).commit();
		final NewMailFragment mail = (NewMailFragment) Drawer.pick(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.nav_drawer_email);
		// The refresh item's action view is its spinner. It must be cleared after the refusal, and
		// the list must stay visible.
		idleUntil(() -> ((MenuItem) ReflectionHelpers.getField(mail, "refreshMenu")).getActionView() == null);
		assertNull(((MenuItem) ReflectionHelpers.getField(mail, "refreshMenu")).getActionView());
		assertEquals(View.VISIBLE, mail.getRecyclerView().getVisibility());
	}
}
